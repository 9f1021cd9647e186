package com.symevan;

import android.os.Process;

/**
 * Plays the tone until playing is cleared, then stops the track and sets finished for pollers.
 */
public final class TonePlaybackTask2 implements Runnable {
	
	private ToneGenerator2 generator;
	
	public TonePlaybackTask2(ToneGenerator2 ToneGenerator2) {
		generator = ToneGenerator2;
	}
	
	@Override
	public final void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		generator.track.play();
		
		while( generator.playing ) {
			try { Thread.sleep(50); } catch (Exception e) {}
		}
		
		try {
			if( generator.track != null ) {
				generator.track.stop();
			}
		} catch(Exception e) {}
		generator.finished = true;
	}
}
