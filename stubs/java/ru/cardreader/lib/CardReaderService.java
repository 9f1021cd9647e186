/*
 * Stand-in for the audio-jack card reader service of the ru.cardreader library (symeVan and
 * kmReader readers). There is no reader here: the track it "reads" is set by the run in the
 * static field track before the app sends "start".
 */
package ru.cardreader.lib;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.utils.Msg;

/**
 * Answers the app's messages: "start" gives "started" and then the swiped track, if one was
 * given. "stop" needs no answer.
 */
public class CardReaderService extends Service {

    /** The card's track data for the next swipe; it is used up when sent. */
    public static String track;

    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData().containsKey("start")) {
                send(Msg.get("started", "started"));
                if (track != null) {
                    send(Msg.get(Extras.track, track));
                    track = null;
                }
            }
        }
    });

    private void send(Message msg) {
        try {
            client.send(msg);
        } catch (Exception e) {
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        client = intent.getParcelableExtra("MESSENGER");
        return messenger.getBinder();
    }
}
