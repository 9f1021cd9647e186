package com.symevan.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * Audio helpers for the reader: the stream volume while a reader is plugged, the power tone, and
 * routing a track to one stereo channel.
 */
public final class AudioUtils {
	public static final int CHANNEL_LEFT = 1;
	public static final int CHANNEL_RIGHT = 2;

	/**
	 * The stream volume the user had before a reader raised it; -1 when none is kept.
	 */
	private static int savedVolume = -1;

	/**
	 * Keeps the user's music volume so it can be given back.
	 */
	public static void register(Context context) {
		// This overwrites any kept volume. Called after enableStream, it keeps the maximum instead
		// of the user's level.
		savedVolume = manager(context).getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public static void unregister(Context context) {
		// The volume is restored before the kept value is cleared, because disableStream reads it.
		disableStream(context, AudioManager.STREAM_MUSIC);
		savedVolume = -1;
	}

	/**
	 * The reader is powered by the tone, so the stream plays at full volume.
	 */
	public static void enableStream(Context context, int streamType) {
		AudioManager manager = manager(context);
		// Flags 0 means no volume UI is shown.
		manager.setStreamVolume(streamType, manager.getStreamMaxVolume(streamType), 0);
	}

	public static void disableStream(Context context, int streamType) {
		// With nothing kept (-1), the volume is left as it is.
		if (savedVolume >= 0) {
			manager(context).setStreamVolume(streamType, savedVolume, 0);
		}
	}

	/**
	 * A sine of the given frequency lasting 0.2 s, interleaved on both channels when stereo.
	 */
	public static short[] generateTone(int frequency, int sampleRate, boolean stereo) {
		// 44100 / 5 = 8820 frames; 22050 gives 4410.
		int frames = sampleRate / 5;
		int step = stereo ? 2 : 1;
		short[] samples = new short[frames * step];
		for (int i = 0; i < frames; i++) {
			// Amplitude Short.MAX_VALUE keeps samples within ±32767.
			short v = (short) (Math.sin(2 * Math.PI * frequency * i / sampleRate) * Short.MAX_VALUE);
			samples[i * step] = v;
			// For mono, step is 1 and both writes hit the same slot. For stereo they fill left
			// then right.
			samples[i * step + step - 1] = v;
		}
		return samples;
	}

	/**
	 * Plays the track on the given channel only, silencing the other.
	 */
	public static void applyChannel(AudioTrack track, int channel) {
		float max = AudioTrack.getMaxVolume();
		if (channel == CHANNEL_LEFT) {
			track.setStereoVolume(max, 0);
		} else {
			track.setStereoVolume(0, max);
		}
	}

	private static AudioManager manager(Context context) {
		return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}
}
