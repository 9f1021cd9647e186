/*
 * Decides, for Gson, which classes and fields are left out of serialization or deserialization. It
 * checks a modifier mask, Since/Until version annotations against a configured version, synthetic
 * fields, non-static member types, anonymous or local types, and user ExclusionStrategy lists kept
 * separately per direction. create() runs the class check once per direction and wraps the type in
 * an ExcludingTypeAdapter only if either direction is excluded. Returning null there lets Gson
 * fall through to later factories.
 */
package com.symevan;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.annotations.Since;
import com.google.gson.annotations.Until;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class Excluder implements TypeAdapterFactory, Cloneable {
	/**
	 * Shared instance holding the constructor defaults: no version filter, transient and static
	 * fields skipped, inner classes allowed, no strategies.
	 */
	public static final Excluder DEFAULT;
	/**
	 * -1.0 disables version filtering; any other value is compared with Since (inclusive) and
	 * Until (exclusive).
	 */
	private double version;
	/**
	 * Bitmask of java.lang.reflect.Modifier flags; a field carrying any one of them is excluded.
	 */
	private int modifiers;
	private boolean serializeInnerClasses;
	private List serializationStrategies;
	private List deserializationStrategies;

	static {
		DEFAULT = new Excluder();
	}

	public Excluder() {
		this.version = -1.0;
		this.modifiers = Modifier.TRANSIENT | Modifier.STATIC;
		this.serializeInnerClasses = true;
		this.serializationStrategies = Collections.emptyList();
		this.deserializationStrategies = Collections.emptyList();
	}

	@Override
	protected final Object clone() {
		return this.copy();
	}

	/**
	 * Object.clone gives a shallow copy, so both strategy lists are shared with the source.
	 * Cloneable is implemented, so the catch cannot run.
	 */
	private Excluder copy() {
		try {
			return (Excluder) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError();
		}
	}

	@Override
	public final TypeAdapter create(final Gson gson, final TypeToken typeToken) {
		final Class type = typeToken.getRawType();
		final boolean skipSerialize = this.shouldExcludeClass(type, true);
		final boolean skipDeserialize = this.shouldExcludeClass(type, false);
		if (skipSerialize || skipDeserialize) {
			// The flags go to the constructor as (deserialize, serialize), the reverse of the
			// order they are computed in above.
			return new ExcludingTypeAdapter(this, skipDeserialize, skipSerialize, gson, typeToken);
		}
		// Null means this factory does not handle the type, so Gson asks the next one.
		return null;
	}

	/**
	 * Checks run in a fixed order and the first match excludes the field. The cheap reflective
	 * tests come before any strategy is consulted.
	 */
	public final boolean shouldExcludeField(final Field field, final boolean serialize) {
		if ((this.modifiers & field.getModifiers()) != 0) {
			return true;
		}
		// With version 1.5, a field marked @Since(2.0) fails because 2.0 <= 1.5 is false, and
		// @Until(1.5) fails because 1.5 > 1.5 is false. Both are excluded.
		if (this.version != -1.0
				&& !this.isVersionMatch(field.getAnnotation(Since.class), field.getAnnotation(Until.class))) {
			return true;
		}
		if (field.isSynthetic()) {
			return true;
		}
		// This tests the field's declared type, not the class that declares the field.
		if (!this.serializeInnerClasses && this.isNonStaticMember(field.getType())) {
			return true;
		}
		if (isAnonymousOrLocal(field.getType())) {
			return true;
		}
		List list = serialize ? this.serializationStrategies : this.deserializationStrategies;
		if (!list.isEmpty()) {
			// FieldAttributes is built only when at least one strategy exists.
			final FieldAttributes attributes = new FieldAttributes(field);
			final Iterator<ExclusionStrategy> iterator = list.iterator();
			while (iterator.hasNext()) {
				if (iterator.next().shouldSkipField(attributes)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Unlike shouldExcludeField, there is no modifier-mask or synthetic test here.
	 */
	public final boolean shouldExcludeClass(final Class clazz, final boolean serialize) {
		if (this.version != -1.0 && !this.isVersionMatch((Since) clazz.getAnnotation(Since.class),
				(Until) clazz.getAnnotation(Until.class))) {
			return true;
		}
		if (!this.serializeInnerClasses && this.isNonStaticMember(clazz)) {
			return true;
		}
		if (isAnonymousOrLocal(clazz)) {
			return true;
		}
		List list = serialize ? this.serializationStrategies : this.deserializationStrategies;
		Iterator<ExclusionStrategy> iterator = list.iterator();
		while (iterator.hasNext()) {
			if (iterator.next().shouldSkipClass(clazz)) {
				return true;
			}
		}

		return false;
	}

	private static boolean isAnonymousOrLocal(final Class clazz) {
		// Enums are exempt because an enum constant with a body compiles to an anonymous class.
		return !Enum.class.isAssignableFrom(clazz) && (clazz.isAnonymousClass() || clazz.isLocalClass());
	}

	private boolean isNonStaticMember(final Class clazz) {
		return clazz.isMemberClass() && !this.isStatic(clazz);
	}

	private boolean isStatic(final Class clazz) {
		return (clazz.getModifiers() & Modifier.STATIC) != 0;
	}

	private boolean isVersionMatch(final Since since, final Until until) {
		return this.isValidSince(since) && this.isValidUntil(until);
	}

	private boolean isValidSince(final Since since) {
		return since == null || since.value() <= this.version;
	}

	private boolean isValidUntil(final Until until) {
		return until == null || until.value() > this.version;
	}
}
