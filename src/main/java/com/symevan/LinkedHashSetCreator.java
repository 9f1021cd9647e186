package com.symevan;

import java.util.LinkedHashSet;

/**
 * Each create() call returns a new empty LinkedHashSet; the provider is ignored.
 */
final class LinkedHashSetCreator implements ObjectFactory {
	LinkedHashSetCreator(ConstructorProvider provider) {
	}

	@Override
	public final Object create() {
		return new LinkedHashSet();
	}
}
