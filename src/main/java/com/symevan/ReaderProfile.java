package com.symevan;

/**
 * The settings to try with a reader: power tone frequencies and channels, command signal pairs
 * (low level, high level) and sample rates; the first of each is the default.
 */
public class ReaderProfile {
	/**
	 * The getters return these arrays themselves, not copies. A caller that changes one changes
	 * the profile for everyone.
	 */
	private int[] frequencies;
	private int[] channels;
	private short[][] signals;
	private int[] sampleRates;

	public ReaderProfile(int[] frequencies, int[] channels, short[][] signals, int[] sampleRates) {
		this.frequencies = frequencies;
		this.channels = channels;
		this.signals = signals;
		this.sampleRates = sampleRates;
	}

	/**
	 * The first entry is the default.
	 */
	public int[] frequencies() {
		return frequencies;
	}

	public int[] channels() {
		return channels;
	}

	public short[][] signals() {
		return signals;
	}

	public int[] sampleRates() {
		return sampleRates;
	}
}
