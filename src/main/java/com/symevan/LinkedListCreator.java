package com.symevan;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.util.LinkedList;

/**
 * Each construct() call returns a new empty LinkedList; the provider is ignored.
 */
final class LinkedListCreator implements ObjectConstructor {
	LinkedListCreator(ConstructorConstructor provider) {
	}

	@Override
	public final Object construct() {
		return new LinkedList();
	}
}
