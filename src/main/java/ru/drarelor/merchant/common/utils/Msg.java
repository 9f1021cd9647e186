/*
 * Builds an android.os.Message whose data Bundle carries the given keys and values, ready to be
 * handed to a Handler. The string overloads take one, three, four, five or seven name/value pairs
 * and store them in the order given. The int and string-list overloads store one typed entry, and
 * the Object overload chooses between the string and list forms at run time. Each call makes a new
 * Message and Bundle, and nothing is shared between calls.
 */
package ru.drarelor.merchant.common.utils;

import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;

public class Msg {

	public static Message get(String nameValue, String dataValue) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(nameValue, dataValue);
		msg.setData(bundle);
		return msg;
	}

	/**
	 * Pairs are stored in order, so a repeated name keeps the later value: names "a","a","b" with
	 * values "1","2","3" leave a=2 and b=3.
	 */
	public static Message get(String name1, String value1, String name2, String value2, String name3, String value3) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(name1, value1);
		bundle.putString(name2, value2);
		bundle.putString(name3, value3);
		msg.setData(bundle);
		return msg;
	}

	public static Message get(String name1, String value1, String name2, String value2, String name3, String value3,
			String name4, String value4) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(name1, value1);
		bundle.putString(name2, value2);
		bundle.putString(name3, value3);
		bundle.putString(name4, value4);
		msg.setData(bundle);
		return msg;
	}

	public static Message get(String name1, String value1, String name2, String value2, String name3, String value3,
			String name4, String value4, String name5, String value5) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(name1, value1);
		bundle.putString(name2, value2);
		bundle.putString(name3, value3);
		bundle.putString(name4, value4);
		bundle.putString(name5, value5);
		msg.setData(bundle);
		return msg;
	}

    public static Message get(String name1, String value1, String name2, String value2, String name3, String value3,
                              String name4, String value4, String name5, String value5, String name6, String value6,
                              String name7, String value7) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString(name1, value1);
		bundle.putString(name2, value2);
		bundle.putString(name3, value3);
		bundle.putString(name4, value4);
        bundle.putString(name5, value5);
        bundle.putString(name6, value6);
        bundle.putString(name7, value7);
		msg.setData(bundle);
		return msg;
	}

	public static Message get(String name, Object value) {
		// Any ArrayList is stored as a string list without checking its elements; anything else is
		// cast to String, so a null value stores a null string and an Integer fails with
		// ClassCastException.
		return (value instanceof ArrayList<?>) ? get(name, (ArrayList<String>) value) : get(name, (String) value);
	}

	public static Message get(String nameValue, int dataValue) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putInt(nameValue, dataValue);
		msg.setData(bundle);
		return msg;
	}

	public static Message get(String nameValue, ArrayList<String> dataValue) {
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putStringArrayList(nameValue, dataValue);
		msg.setData(bundle);
		return msg;
	}
}
