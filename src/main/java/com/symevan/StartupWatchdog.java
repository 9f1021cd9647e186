package com.symevan;

import android.media.AudioTrack;

/**
 * Checks a second after a start that the power tone is playing; if it is not, the start failed
 * and the reader is powered off, so listeners get onStopped.
 */
public class StartupWatchdog extends Thread {
	private SwipeHandler handler;
	private PowerToneGenerator power;

	public StartupWatchdog(SwipeHandler handler, PowerToneGenerator power) {
		this.handler = handler;
		this.power = power;
	}

	@Override
	public void run() {
		try {
			// An interrupt only ends the wait early; the check still runs.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
		// A generator no longer playing was stopped on purpose, and the reader may be another start's.
		if (power != null && !power.playing) {
			return;
		}
		// With no generator the track counts as not playing. A reader that is connected and
		// powered on is then powered off.
		AudioTrack track = power == null ? null : power.track;
		if (handler.isConnected() && handler.isPowerOn()
				&& (track == null || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)) {
			handler.powerOff();
		}
	}
}
