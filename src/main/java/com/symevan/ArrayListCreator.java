package com.symevan;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.util.ArrayList;

/**
 * Each construct() call returns a new empty ArrayList; the provider is ignored.
 */
final class ArrayListCreator implements ObjectConstructor {
	ArrayListCreator(ConstructorConstructor provider) {
	}

	@Override
	public final Object construct() {
		return new ArrayList();
	}
}
