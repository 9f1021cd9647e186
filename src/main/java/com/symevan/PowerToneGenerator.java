/*
 * Builds a static stereo 16-bit AudioTrack at 44100 Hz that loops a tone made by AudioUtils on the
 * given channel; PowerToneTask plays it and uses the public playing and finished flags.
 */
package com.symevan;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.symevan.utils.AudioUtils;

public final class PowerToneGenerator {
	public volatile boolean playing = false;
	public volatile boolean finished = false;
	private int frequency = 0;
	private int sampleRate = 0;
	private int channel = AudioUtils.CHANNEL_LEFT;
	public AudioTrack track;
	
	public PowerToneGenerator(int frequency, int rate, int channel) {
		this.frequency = frequency;
		this.sampleRate = 44100;
		this.channel = channel;
		
		track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
		                    AudioFormat.ENCODING_PCM_16BIT, 44100, AudioTrack.MODE_STATIC);
		                    
		short[] samples = AudioUtils.generateTone(frequency, sampleRate, true);

		track.write(samples, 0, samples.length);
		// A loop count of -1 repeats the range until the track is stopped; the end point is in
		// frames, and a stereo frame is two shorts.
		track.setLoopPoints(0, samples.length/4, -1);
		    
		AudioUtils.applyChannel(track, channel);
	}
}
