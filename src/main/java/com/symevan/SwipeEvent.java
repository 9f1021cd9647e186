package com.symevan;

import java.util.EventObject;

/**
 * An event raised by SwipeHandler: its type and the text it carries (a message, or the data read).
 */
public class SwipeEvent extends EventObject {
	/**
	 * The type codes start at 1.
	 */
	public static final int TYPE_STARTED = 1;
	public static final int TYPE_CONNECTED = 2;
	public static final int TYPE_DISCONNECTED = 3;
	public static final int TYPE_READDATA = 4;
	public static final int TYPE_PARSEDATA = 5;

	private int type;
	private String value;

	/**
	 * value holds a message or the data read, depending on type.
	 */
	public SwipeEvent(Object source, int type, String value) {
		super(source);
		this.type = type;
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
