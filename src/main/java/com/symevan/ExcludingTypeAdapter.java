package com.symevan;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Writes null for a type excluded from serialization, and skips the JSON value as null when
 * excluded from deserialization. Otherwise it passes through to the next adapter.
 */
final class ExcludingTypeAdapter extends TypeAdapter {
	private TypeAdapter delegate;
	private Excluder excluder;
	private boolean skipDeserialize;
	private boolean skipSerialize;
	private Gson gson;
	private TypeToken fieldType;

	ExcludingTypeAdapter(final Excluder excluder, final boolean skipDeserialize, final boolean skipSerialize,
						 final Gson gson, final TypeToken fieldType) {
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
	 * Asks Gson for the adapter of the first factory registered after this excluder, so the
	 * excluder cannot return this adapter again. The adapter is cached. Gson throws if no later
	 * factory handles the type.
	 */
	private TypeAdapter resolveDelegate() {
		final TypeAdapter delegate = this.delegate;
		if (delegate == null) {
			return this.delegate = gson.getDelegateAdapter(excluder, fieldType);
		}

		return delegate;
	}
}
