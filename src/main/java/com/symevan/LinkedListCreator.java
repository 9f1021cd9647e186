package com.symevan;

import com.google.gson.internal.ConstructorConstructor;

import java.util.LinkedList;

/**
 * Each create() call returns a new empty LinkedList; the provider is ignored.
 */
final class LinkedListCreator implements ObjectFactory {
	LinkedListCreator(ConstructorConstructor provider) {
	}

	@Override
	public final Object create() {
		return new LinkedList();
	}
}
