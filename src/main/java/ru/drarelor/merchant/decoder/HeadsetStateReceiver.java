package ru.drarelor.merchant.decoder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.pages.reader.ICardReader;

/**
 * Tells the reader screen when the audio-jack reader is plugged in or pulled out
 * (ACTION_HEADSET_PLUG, extra "state" 1 or 0). The DRD50 reader is on Bluetooth, not the jack:
 * with it chosen every plug event, the sticky one included, reports the reader ready.
 */
public class HeadsetStateReceiver extends BroadcastReceiver {

    private final ICardReader reader;

    public HeadsetStateReceiver(ICardReader reader) {
        this.reader = reader;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
            // A missing "state" extra counts as 0, unplugged. The reader type is read from
            // Settings on every event, so a change takes effect at the next plug broadcast.
            reader.setDongleReady(intent.getIntExtra("state", 0) == 1
                    || new Settings(context).getReaderType() == ReaderType.drd50.value());
        }
    }
}
