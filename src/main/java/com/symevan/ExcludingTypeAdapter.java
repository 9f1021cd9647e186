package com.symevan;

import java.io.IOException;
import java.util.Iterator;

/**
 * Writes null for a type excluded from serialization, and skips the JSON value as null when
 * excluded from deserialization. Otherwise it passes through to the next adapter.
 */
final class ExcludingTypeAdapter extends TypeAdapter {
	private TypeAdapter delegate;
	private Excluder excluder;
	private boolean skipDeserialize;
	private boolean skipSerialize;
	private JsonMapper2 gson;
	private TypeToken fieldType;

	ExcludingTypeAdapter(final Excluder excluder, final boolean skipDeserialize, final boolean skipSerialize,
						 final JsonMapper2 gson, final TypeToken fieldType) {
		super();
		this.excluder = excluder;
		this.skipDeserialize = skipDeserialize;
		this.skipSerialize = skipSerialize;
		this.gson = gson;
		this.fieldType = fieldType;
	}

	@Override
	public final Object read(final JsonReader jsonReader) throws IOException {
		Object read;
		if (skipDeserialize) {
			jsonReader.skipValue();
			read = null;
		} else {
			read = resolveDelegate().read(jsonReader);
		}

		return read;
	}

	@Override
	public final void write(final JsonWriter jsonWriter, final Object o)
			throws IOException {
		if (skipSerialize) {
			jsonWriter.nullValue();
			return;
		}

		resolveDelegate().write(jsonWriter, o);
	}

	/**
	 * Searches only the factories registered after this excluder, so the excluder cannot return
	 * this adapter again. The first non-null adapter is cached. Throws if no later factory handles
	 * the type.
	 */
	private TypeAdapter resolveDelegate() {
		final TypeAdapter delegate = this.delegate;
		if (delegate == null) {
			final JsonMapper2 gson = this.gson;
			final Excluder excluder = this.excluder;
			final TypeToken fieldType = this.fieldType;
			boolean skipPast = false;
			Iterator<?> iterator = gson.factories.iterator();
			while (iterator.hasNext()) {
				final TypeAdapterFactory factory = (TypeAdapterFactory) iterator.next();
				if (!skipPast) {
					if (factory == excluder) {
						skipPast = true;
					}
				} else {
					final TypeAdapter create = factory.create(gson, fieldType);
					if (create != null) {
						TypeAdapter delegate2;
						this.delegate = (delegate2 = create);
						return delegate2;
					}
				}
			}
			throw new IllegalArgumentException("GSON cannot serialize " + fieldType);
		}

		return delegate;
	}
}
