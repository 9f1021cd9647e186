/*
 * Plays the generator's track on its own thread at audio priority, polls playing every 50 ms, then
 * stops the track and sets finished so the caller can see that playback ended.
 */
package com.symevan;

import android.os.Process;

public final class PowerToneTask implements Runnable {
	
	private PowerToneGenerator generator;
	
	public PowerToneTask(PowerToneGenerator generator) {
		this.generator = generator;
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
