package com.symevan;

/**
 * Callbacks run synchronously on the thread that raised the event inside SwipeHandler.
 */
public interface SwipeListener {
	void onConnected(
			SwipeEvent paramSwipeEvent);

	void onDisconnected(
			SwipeEvent paramSwipeEvent);

	void onStarted(
			SwipeEvent paramSwipeEvent);

	void onStopped(
			SwipeEvent paramSwipeEvent);

	void onReadData(
			SwipeEvent paramSwipeEvent);

	void onParseData(
			SwipeEvent paramSwipeEvent);
}
