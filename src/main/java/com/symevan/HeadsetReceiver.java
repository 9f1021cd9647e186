package com.symevan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Tells the SwipeHandler when a reader is plugged into or pulled out of the headset jack.
 */
public class HeadsetReceiver extends BroadcastReceiver {
	private SwipeHandler handler;

	public HeadsetReceiver(SwipeHandler handler) {
		this.handler = handler;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Only state 1 means plugged. A missing state counts as 0, so it is handled as a
		// disconnect.
		if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction()) && intent.getIntExtra("state", 0) == 1) {
			handler.handleConnected();
		} else if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())
				|| AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
			// An unplug or becoming-noisy broadcast may arrive when no reader was connected.
			handler.handleDisconnected();
		}
	}
}
