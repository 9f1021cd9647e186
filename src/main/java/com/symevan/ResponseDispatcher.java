package com.symevan;

/**
 * Hands one decoded response to the parser's SwipeHandler, off the decoding thread.
 */
public final class ResponseDispatcher implements Runnable {
	private DataParser parser;
	private String response;

	/**
	 * response is fixed now. handler is read only when run executes.
	 */
	public ResponseDispatcher(DataParser parser, String response) {
		this.parser = parser;
		this.response = response;
	}

	@Override
	public final void run() {
		// This runs on whatever thread the dispatcher is posted to.
		parser.handler.onParseData(response);
	}
}
