/*
 * Receives SwipeHandler events: connection changes, device start and stop, raw read data and
 * parsed responses.
 */
package com.symevan;

public interface SwipeListener {
	void onConnected(
			SwipeEvent event);

	void onDisconnected(
			SwipeEvent event);

	void onStarted(
			SwipeEvent event);

	void onStopped(
			SwipeEvent event);

	void onReadData(
			SwipeEvent event);

	void onParseData(
			SwipeEvent event);
}
