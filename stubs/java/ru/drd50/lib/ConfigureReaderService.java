/*
 * Stand-in for the configuration service of the DRD50 Bluetooth reader library (registration,
 * configuration and key loading). There is no reader here: its key data is set by the run in the
 * static fields (its serial number and key versions in CardReaderService), and what the app
 * loads into it is kept in the static fields below.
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

import java.util.ArrayList;

import ru.drarelor.merchant.common.utils.Msg;

/**
 * Answers the app's messages: "init_reader" gives the reader's keys, "config_reader" gives
 * "registered", "config_chunks" gives "configured" and "key" gives "uploaded".
 */
public class ConfigureReaderService extends Service {

    public static String keyKek, encryptedAesKeyValue, reader;
    /** What the app loaded: the reset message, the configuration chunks and the key. */
    public static String resetConfig, key;
    public static ArrayList<String> chunks;

    private Messenger client;

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (data.containsKey("init_reader")) {
                send(Msg.get("keyKek", keyKek, "aesKey", CardReaderService.aesKeyVersion, "aesMsKey", CardReaderService.aesMsKeyVersion,
                        "encryptedAesKeyValue", encryptedAesKeyValue, "rsaKey", CardReaderService.rsaKeyVersion,
                        "serialNumber", CardReaderService.serialNumber, "reader", reader));
            } else if (data.containsKey("config_reader")) {
                resetConfig = data.getString("config_reader");
                send(Msg.get("registered", "registered"));
            } else if (data.containsKey("config_chunks")) {
                chunks = data.getStringArrayList("config_chunks");
                send(Msg.get("configured", "configured"));
            } else if (data.containsKey("key")) {
                key = data.getString("key");
                send(Msg.get("uploaded", "uploaded"));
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
