/*
 * Loads the reader's audio settings from the private preferences file "symevan" when constructed,
 * lets callers change the public fields, and writes them all back in one save call; no change is
 * stored until save runs.
 */
package com.symevan;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The audio settings that work with the plugged reader, kept in preferences between runs.
 */
public class ReaderEnvironment {
	public SharedPreferences preferences;
	public int powerFrequency;
	public int powerChannel;
	public short defaultCommandSignal;
	public short otherCommandSignal;
	public int sampleRate;
	public short filterSignal;
	public boolean readable;
	public boolean writable;
	public String readerVersion;

	/**
	 * Every field is read once here, so the file's later changes are not seen until a new object
	 * is built.
	 */
	public ReaderEnvironment(Context context) {
		preferences = context.getSharedPreferences("symevan", Context.MODE_PRIVATE);
		// Missing numbers default to zero, except filterSignal, which starts at 600.
		powerFrequency = preferences.getInt("powerFrequency", 0);
		powerChannel = preferences.getInt("powerChannel", 0);
		// Preferences have no short type, so the shorts are stored as ints and narrowed back by
		// the cast.
		defaultCommandSignal = (short) preferences.getInt("defaultCommandSignal", 0);
		otherCommandSignal = (short) preferences.getInt("otherCommandSignal", 0);
		sampleRate = preferences.getInt("sampleRate", 0);
		filterSignal = (short) preferences.getInt("filterSignal", 600);
		readable = preferences.getBoolean("readable", false);
		writable = preferences.getBoolean("writable", false);
		readerVersion = preferences.getString("readerVersion", null);
	}

	public void save() {
		// commit writes the file before returning, so save blocks the calling thread.
		preferences.edit().putInt("powerFrequency", powerFrequency).putInt("powerChannel", powerChannel)
				.putInt("defaultCommandSignal", defaultCommandSignal).putInt("otherCommandSignal", otherCommandSignal)
				.putInt("sampleRate", sampleRate).putInt("filterSignal", filterSignal)
				.putBoolean("readable", readable).putBoolean("writable", writable)
				.putString("readerVersion", readerVersion).commit();
	}
}
