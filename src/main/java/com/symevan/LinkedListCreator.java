package com.symevan;

import java.util.LinkedList;

/**
 * Each create() call returns a new empty LinkedList; the provider is ignored.
 */
final class LinkedListCreator implements ObjectFactory {
	LinkedListCreator(ConstructorProvider provider) {
	}

	@Override
	public final Object create() {
		return new LinkedList();
	}
}
