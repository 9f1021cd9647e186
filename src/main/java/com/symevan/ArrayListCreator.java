package com.symevan;

import com.google.gson.internal.ConstructorConstructor;

import java.util.ArrayList;

/**
 * Each create() call returns a new empty ArrayList; the provider is ignored.
 */
final class ArrayListCreator implements ObjectFactory {
	ArrayListCreator(ConstructorConstructor provider) {
	}

	@Override
	public final Object create() {
		return new ArrayList();
	}
}
