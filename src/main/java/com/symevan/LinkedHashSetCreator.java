package com.symevan;

import com.google.gson.internal.ConstructorConstructor;
import com.google.gson.internal.ObjectConstructor;

import java.util.LinkedHashSet;

/**
 * Each construct() call returns a new empty LinkedHashSet; the provider is ignored.
 */
final class LinkedHashSetCreator implements ObjectConstructor {
	LinkedHashSetCreator(ConstructorConstructor provider) {
	}

	@Override
	public final Object construct() {
		return new LinkedHashSet();
	}
}
