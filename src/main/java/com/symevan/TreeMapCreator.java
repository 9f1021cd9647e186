package com.symevan;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.util.TreeMap;

/**
 * Each construct() call returns a new empty TreeMap; the provider is ignored.
 */
final class TreeMapCreator implements ObjectConstructor {
	TreeMapCreator(ConstructorConstructor provider) {
	}

	@Override
	public final Object construct() {
		return new TreeMap();
	}
}
