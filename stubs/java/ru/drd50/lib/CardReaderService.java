/*
 * Stand-in for the card reader service of the DRD50 Bluetooth reader library. There is no
 * reader here: the reader's identity and the card it "reads" (a swiped track, or the data of an
 * inserted chip card) are set by the run in the static fields before the app sends "start".
 */
package ru.drd50.lib;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.utils.Msg;

/**
 * Answers the app's messages: "start" and "waitForCard" present the card (the swipe first, then
 * the chip); each command for the chip gets the chip's answer; the issuer's answer is confirmed.
 */
public class CardReaderService extends Service {

    public static String serialNumber, aesKeyVersion, rsaKeyVersion, aesMsKeyVersion;
    /** Track data of the next swipe; it is used up when sent. */
    public static String track;
    /** Data the inserted chip card answers with; null when no card is inserted. */
    public static String chip;

    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data.containsKey("start") || data.containsKey("waitForCard")) {
                if (track != null) {
                    send(Msg.get(Extras.track, track, "aesMsKeyVersion", aesMsKeyVersion, "serialNumber", serialNumber));
                    track = null;
                } else if (chip != null) {
                    send(Msg.get("aesKeyVersion", aesKeyVersion, "rsaKeyVersion", rsaKeyVersion, "serialNumber", serialNumber));
                }
            } else if (data.containsKey("command")) {
                send(Msg.get("response", chip));
            } else if (data.containsKey("selectApp")) {
                send(Msg.get("responseSelectApp", chip));
            } else if (data.containsKey("authEmvResponse")) {
                send(Msg.get("confirm", data.getString("authEmvResponse")));
            } else if (data.containsKey("refundEmvResponse")) {
                send(Msg.get(Extras.confirmRefund, data.getString("refundEmvResponse")));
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
