package com.symevan;

import com.google.gson.internal.ConstructorConstructor;

import java.util.LinkedHashSet;

/**
 * Each create() call returns a new empty LinkedHashSet; the provider is ignored.
 */
final class LinkedHashSetCreator implements ObjectFactory {
	LinkedHashSetCreator(ConstructorConstructor provider) {
	}

	@Override
	public final Object create() {
		return new LinkedHashSet();
	}
}
