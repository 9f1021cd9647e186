package com.symevan;

import com.symevan.utils.AudioUtils;

/**
 * Gives the reader profile. There is one built-in profile; the power frequencies are whole
 * multiples of 10 Hz so the looped power tone stays seamless, and the sample rates are those
 * DataParser decodes.
 */
public final class ProfileProvider {
	/**
	 * The defaults are 8000 Hz, the left channel, the full-scale pair and 44100 Hz. Each pair is
	 * (low, high).
	 */
	private static final ReaderProfile PROFILE = new ReaderProfile(new int[] { 8000, 10000, 12000 },
			new int[] { AudioUtils.CHANNEL_LEFT, AudioUtils.CHANNEL_RIGHT },
			new short[][] { { -32768, 32767 }, { 32767, -32768 }, { -16384, 16383 }, { 16383, -16384 } },
			new int[] { 44100, 22050 });

	public static ReaderProfile getProfile() {
		return PROFILE;
	}

	/**
	 * False: no other profile is there to fall back on.
	 */
	public static boolean hasMoreProfiles() {
		// Callers that retry with another profile stop after the first one.
		return false;
	}
}
