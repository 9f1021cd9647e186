package com.symevan;

import com.google.gson.internal.ConstructorConstructor;

import java.util.TreeMap;

/**
 * Each create() call returns a new empty TreeMap; the provider is ignored.
 */
final class TreeMapCreator implements ObjectFactory {
	TreeMapCreator(ConstructorConstructor provider) {
	}

	@Override
	public final Object create() {
		return new TreeMap();
	}
}
