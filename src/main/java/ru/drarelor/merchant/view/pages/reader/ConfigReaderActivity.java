/*
 * Walks a reader through connect, register, configure and key loading by trading messages with a
 * bound service and calling ReaderService. Service replies arrive as Bundles in handler, which
 * picks the next step from the first key it recognises. Results of the ReaderService calls come
 * back through successResult and errorResult, and each step sends its next message through start
 * and sendMessageToService. Values that later steps need are kept as extras on the activity's own
 * Intent, and changeCurrentState maps each state to the images, bars and buttons shown. A 40
 * second watchdog warns when the service stays silent; the binding and headset-plug receiver are
 * set up in onPostResume and removed in onPause.
 */
package ru.drarelor.merchant.view.pages.reader;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.IApp;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.reader.ConfigResponse;
import ru.drarelor.merchant.business.domain.reader.RegisterResponse;
import ru.drarelor.merchant.business.services.ReaderService;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.common.utils.Msg;
import ru.drarelor.merchant.decoder.HeadsetStateReceiver;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.dialogs.WaitAlert;
import ru.drarelor.merchant.view.components.notify.Notify;
import ru.drarelor.merchant.view.pages.secure.HashStore;

public class ConfigReaderActivity extends AAsyncActivity implements ICardReader {

        /**
         * Null until the first transition or a restore; saved by enum name in onSaveInstanceState
         * and read back in onRestoreInstanceState.
         */
        protected State currentState;
        private HeadsetStateReceiver dongleListener;
        /**
         * Set when the binding connects and cleared on disconnect; while it is null, the send in
         * sendMessageToService throws and the error is only logged.
         */
        private Messenger messenger;
        /**
         * Holds only watchdog runnables, so stopWatchdog can clear it wholesale with a null token.
         */
        private Handler watchdogHandler = new Handler();
        /**
         * True only from onPostResume until onPause; the watchdog shows nothing while it is false.
         */
        private Boolean isActive = false;
        /**
         * Cleared by stopWatchdog, so a runnable that still fires afterwards returns at once.
         */
        private Boolean isWatchdogging = false;
        /**
         * The same instance is passed to bindService in up and unbindService in down, which is
         * what lets the unbind match the bind.
         */
        private final ServiceConnection conn = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName className, IBinder binder) {
                        // Wraps the service's binder so sendMessageToService can post to it.
                        messenger = new Messenger(binder);
                }

                @Override
                public void onServiceDisconnected(ComponentName className) {
                        // After a disconnect, sends fail and are logged until the binding connects
                        // again.
                        messenger = null;
                }
        };

        /**
         * Gets what=1 from setDongleReady(true) and 0 from false; a plug moves to
         * connectingToReader, an unplug to readerNotFound.
         */
        private Handler plugHandler = new Handler() {
                public void handleMessage(android.os.Message msg) {
                        if (msg.what == 1) {
                                if (!State.readerNotFound.equals(currentState)) {
                                        if (State.connectingToReader.equals(currentState)) {
                                                ;
                                        }
                                }
                                handler.postDelayed(new Runnable() {
                                        public void run() {
                                                changeCurrentState(State.connectingToReader);
                                        }
                                }, 0L);
                                changeCurrentState(State.connectingToReader);
                        } else {
                                // On unplug the pending timeout is dropped first and the service
                                // is told to stop; once keysLoaded is reached, changeCurrentState
                                // ignores readerNotFound, so the finished view stays.
                                stopWatchdog();
                                handler.postDelayed(new Runnable() {
                                        public void run() {
                                                sendMessageToService("stop", "stop");
                                        }
                                }, 0L);
                                changeCurrentState(State.readerNotFound);
                        }
                }
        };

        /**
         * Receives the service's replies, because up hands the service a Messenger wrapping this
         * handler. The keys are tested in this order and only the first match runs, so a Bundle
         * holding both registered and error is treated as registered. Every reply with data stops
         * the watchdog, including ones that match no key.
         */
        private final Handler handler = new Handler() {
                public void handleMessage(Message message) {
                        Bundle data = message.getData();
                        if (data != null) {
                                stopWatchdog();
                                Logger.log(bundle2string(data));
                                // Reply to init_reader. aesKey, rsaKey and reader are also stored
                                // on the Intent, because the registered branch needs them for the
                                // config call after this Bundle is gone.
                                if (data.containsKey("keyKek")) {
                                        String deviceId = settings
                                                        .getDeviceId();
                                        String hash = HashStore.getHash(
                                                        getActivity());
                                        String aesEmvKeyVersion = data
                                                        .getString("aesKey");
                                        getIntent().putExtra("aesKey", aesEmvKeyVersion);
                                        String aesKekKeyVersion = data
                                                        .getString("keyKek");
                                        String aesMsKeyVersion = data
                                                        .getString("aesMsKey");
                                        String encryptedAesKeyValue = data
                                                        .getString("encryptedAesKeyValue");
                                        String rsaKeyVersion = data
                                                        .getString("rsaKey");
                                        getIntent().putExtra("rsaKey", rsaKeyVersion);
                                        String serialNumber = data
                                                        .getString("serialNumber");
                                        String reader = data.getString("reader");
                                        getIntent().putExtra("reader", reader);
                                        // Nine arguments, in the same order that the register
                                        // branch of sendToService reads params[0] to params[8].
                                        execute(deviceId, hash,
                                                        aesEmvKeyVersion,
                                                        aesKekKeyVersion,
                                                        aesMsKeyVersion,
                                                        encryptedAesKeyValue,
                                                        reader, rsaKeyVersion,
                                                        serialNumber);
                                } else if (data.containsKey("registered")) {
                                        // Two transitions in a row: registered is only passed
                                        // through on the way to showing the configuration bar.
                                        changeCurrentState(State.registered);
                                        changeCurrentState(State.configLoading);
                                        String deviceId = settings
                                                        .getDeviceId();
                                        String hash = HashStore.getHash(
                                                        getActivity());
                                        String reader = getIntent()
                                                        .getStringExtra("reader");
                                        String rsaKeyVersion = getIntent()
                                                        .getStringExtra("rsaKey");
                                        String aesEmvKeyVersion = getIntent()
                                                        .getStringExtra("aesKey");
                                        // Five arguments select the config branch of
                                        // sendToService. reader, rsaKey and aesKey come from the
                                        // extras saved by the keyKek branch, so they are null if
                                        // that branch never ran for this Intent.
                                        execute(deviceId, hash, reader,
                                                        rsaKeyVersion,
                                                        aesEmvKeyVersion);
                                } else if (data.containsKey("configured")) {
                                        changeCurrentState(State.configLoaded);
                                        changeCurrentState(State.keysLoading);
                                        // Sends the key message with the emsrAesKeyData extra that
                                        // successResult stored from the register response.
                                        start("emsrAesKeyData");
                                } else if (data.containsKey("uploaded")) {
                                        // Final step: from here btnOk is shown, and plug events no
                                        // longer change the state.
                                        changeCurrentState(State.keysLoaded);
                                        Notify.showLong(getActivity(), getString(R.string.reader_registration_success));
                                } else if (data.containsKey("enc_error")) {
                                        Logger.log("got enc_error");
                                        Alert.show(getString(R.string.attention), getString(R.string.error_register_reader_contact_support), getString(R.string.ok), new Handler() {
                                                public void handleMessage(android.os.Message msg) {
                                                        finishActivity();
                                                }
                                        }, getActivity());
                                } else if (data.containsKey("error")) {
                                        Logger.log("got error");
                                        Notify.showLong(getActivity(),getString(R.string.error_register_reader_contact_support));
                                } else if (data.containsKey("battery_level")) {
                                        // For a battery_level of 15, the toast shows the
                                        // low-battery text, a space, then 15%.
                                        Notify.showLong(getActivity(),getString(R.string.battery_level_low) + " " + data.getString("battery_level") + "%");
                                }
                        }
                }
        };

        /**
         * Ignores a repeat of the current state, and once keysLoaded is reached it also ignores
         * readerNotFound and connectingToReader. Each branch shows an image for finished steps and
         * a bar for the running one, in screen order connect, register, config, keys. For example,
         * configLoading shows imgCon, imgReg and barConfig and hides the rest. That screen order
         * differs from the enum's declaration order. errorRead has no branch, so it is stored but
         * the views stay as they were.
         */
        protected void changeCurrentState(State newState) {
                if (currentState == newState) {
                        return;
                }
                if (State.keysLoaded.equals(currentState)) {
                        if (State.readerNotFound.equals(newState) || State.connectingToReader.equals(newState)) {
                                return;
                        }
                }
                Logger.log("Change state: " + newState);
                currentState = newState;
                // readerNotFound hides the wait dialog, every step view and btnInit; btnOk is left
                // as it was.
                if (State.readerNotFound.equals(currentState)) {
                        readerNotFound();
                        return;
                }
                // Of all the states, only this one shows btnInit, the button that starts
                // registration.
                if (State.connectingToReader.equals(currentState)) {
                        findViewById(R.id.imgCon).setVisibility(View.VISIBLE);
                        findViewById(R.id.barCon).setVisibility(View.GONE);
                        findViewById(R.id.imgReg).setVisibility(View.GONE);
                        findViewById(R.id.barReg).setVisibility(View.GONE);
                        findViewById(R.id.imgConfig).setVisibility(View.GONE);
                        findViewById(R.id.barConfig).setVisibility(View.GONE);
                        findViewById(R.id.imgLoadKeys).setVisibility(View.GONE);
                        findViewById(R.id.barLoadKeys).setVisibility(View.GONE);
                        findViewById(R.id.btnInit).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnOk).setVisibility(View.GONE);
                        return;
                }
                if (State.registering.equals(currentState)) {
                        findViewById(R.id.imgCon).setVisibility(View.VISIBLE);
                        findViewById(R.id.barCon).setVisibility(View.GONE);
                        findViewById(R.id.imgReg).setVisibility(View.GONE);
                        findViewById(R.id.barReg).setVisibility(View.VISIBLE);
                        findViewById(R.id.imgConfig).setVisibility(View.GONE);
                        findViewById(R.id.barConfig).setVisibility(View.GONE);
                        findViewById(R.id.imgLoadKeys).setVisibility(View.GONE);
                        findViewById(R.id.barLoadKeys).setVisibility(View.GONE);
                        findViewById(R.id.btnInit).setVisibility(View.GONE);
                        findViewById(R.id.btnOk).setVisibility(View.GONE);
                        return;
                }
                if (State.registered.equals(currentState)) {
                        findViewById(R.id.imgCon).setVisibility(View.VISIBLE);
                        findViewById(R.id.barCon).setVisibility(View.GONE);
                        findViewById(R.id.imgReg).setVisibility(View.VISIBLE);
                        findViewById(R.id.barReg).setVisibility(View.GONE);
                        findViewById(R.id.imgConfig).setVisibility(View.GONE);
                        findViewById(R.id.barConfig).setVisibility(View.GONE);
                        findViewById(R.id.imgLoadKeys).setVisibility(View.GONE);
                        findViewById(R.id.barLoadKeys).setVisibility(View.GONE);
                        findViewById(R.id.btnInit).setVisibility(View.GONE);
                        findViewById(R.id.btnOk).setVisibility(View.GONE);
                        return;
                }
                if (State.configLoading.equals(currentState)) {
                        findViewById(R.id.imgCon).setVisibility(View.VISIBLE);
                        findViewById(R.id.barCon).setVisibility(View.GONE);
                        findViewById(R.id.imgReg).setVisibility(View.VISIBLE);
                        findViewById(R.id.barReg).setVisibility(View.GONE);
                        findViewById(R.id.imgConfig).setVisibility(View.GONE);
                        findViewById(R.id.barConfig).setVisibility(View.VISIBLE);
                        findViewById(R.id.imgLoadKeys).setVisibility(View.GONE);
                        findViewById(R.id.barLoadKeys).setVisibility(View.GONE);
                        findViewById(R.id.btnInit).setVisibility(View.GONE);
                        findViewById(R.id.btnOk).setVisibility(View.GONE);
                        return;
                }
                if (State.configLoaded.equals(currentState)) {
                        findViewById(R.id.imgCon).setVisibility(View.VISIBLE);
                        findViewById(R.id.barCon).setVisibility(View.GONE);
                        findViewById(R.id.imgReg).setVisibility(View.VISIBLE);
                        findViewById(R.id.barReg).setVisibility(View.GONE);
                        findViewById(R.id.imgConfig).setVisibility(View.VISIBLE);
                        findViewById(R.id.barConfig).setVisibility(View.GONE);
                        findViewById(R.id.imgLoadKeys).setVisibility(View.GONE);
                        findViewById(R.id.barLoadKeys).setVisibility(View.GONE);
                        findViewById(R.id.btnInit).setVisibility(View.GONE);
                        findViewById(R.id.btnOk).setVisibility(View.GONE);
                        return;
                }
                if (State.keysLoading.equals(currentState)) {
                        findViewById(R.id.imgCon).setVisibility(View.VISIBLE);
                        findViewById(R.id.barCon).setVisibility(View.GONE);
                        findViewById(R.id.imgReg).setVisibility(View.VISIBLE);
                        findViewById(R.id.barReg).setVisibility(View.GONE);
                        findViewById(R.id.imgConfig).setVisibility(View.VISIBLE);
                        findViewById(R.id.barConfig).setVisibility(View.GONE);
                        findViewById(R.id.imgLoadKeys).setVisibility(View.GONE);
                        findViewById(R.id.barLoadKeys).setVisibility(View.VISIBLE);
                        findViewById(R.id.btnInit).setVisibility(View.GONE);
                        findViewById(R.id.btnOk).setVisibility(View.GONE);
                        return;
                }
                // The only state that shows btnOk, which returns the success result.
                if (State.keysLoaded.equals(currentState)) {
                        findViewById(R.id.imgCon).setVisibility(View.VISIBLE);
                        findViewById(R.id.barCon).setVisibility(View.GONE);
                        findViewById(R.id.imgReg).setVisibility(View.VISIBLE);
                        findViewById(R.id.barReg).setVisibility(View.GONE);
                        findViewById(R.id.imgConfig).setVisibility(View.VISIBLE);
                        findViewById(R.id.barConfig).setVisibility(View.GONE);
                        findViewById(R.id.imgLoadKeys).setVisibility(View.VISIBLE);
                        findViewById(R.id.barLoadKeys).setVisibility(View.GONE);
                        findViewById(R.id.btnInit).setVisibility(View.GONE);
                        findViewById(R.id.btnOk).setVisibility(View.VISIBLE);
                        return;
                }
        }

        private void readerNotFound() {
                WaitAlert.hide();
                findViewById(R.id.imgCon).setVisibility(View.GONE);
                findViewById(R.id.barCon).setVisibility(View.GONE);
                findViewById(R.id.imgReg).setVisibility(View.GONE);
                findViewById(R.id.barReg).setVisibility(View.GONE);
                findViewById(R.id.imgConfig).setVisibility(View.GONE);
                findViewById(R.id.barConfig).setVisibility(View.GONE);
                findViewById(R.id.imgLoadKeys).setVisibility(View.GONE);
                findViewById(R.id.barLoadKeys).setVisibility(View.GONE);
                findViewById(R.id.btnInit).setVisibility(View.GONE);
        }

        /**
         * Called from HeadsetStateReceiver, and passed to plugHandler as a message.
         */
        public void setDongleReady(boolean state) {
                plugHandler.sendEmptyMessage(state ? 1 : 0);
        }

        /**
         * Maps a step name to the message and payload sent. config_reader sends
         * resetConfigMessage, config_chunks sends the chunk list, and emsrAesKeyData sends key
         * with the stored key data. Any other name sends init_reader with its own name as the
         * value. Payloads are read from Intent extras, so successResult must store them before
         * calling this.
         */
        private void start(String extras) {
                String msg;
                Object value;
                if ("config_reader".equals(extras)) {
                        msg = "config_reader";
                        value = getIntent().getStringExtra("resetConfigMessage");
                } else if ("config_chunks".equals(extras)) {
                        msg = "config_chunks";
                        value = getIntent().getStringArrayListExtra("config_chunks");
                } else if ("emsrAesKeyData".equals(extras)) {
                        msg = "key";
                        value = getIntent().getStringExtra("emsrAesKeyData");
                } else {
                        msg = "init_reader";
                        value = msg;
                }
                sendMessageToService(msg, value);
        }

        /**
         * Arms the watchdog before each send, so every message gets a 40 second reply window. If
         * the binding is not up yet, the send fails, the error is only logged, and the watchdog
         * still runs.
         */
        private void sendMessageToService(String msg, Object value) {
                try {
                        startWatchdog();
                        messenger.send(Msg.get(msg, value));
                } catch (Exception e) {
                        Logger.log("cannot send message to ConfigureReaderService: " + e.getMessage());
                }
        }

        protected void create() {
                try {
                        Window window = getWindow();
                        // The turn-screen-on and keep-screen-on flags keep the display on while
                        // the steps run; a failure here is logged and the views are still set up
                        // below.
                        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
                        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } catch (Exception e) {
                        Logger.log(e.getMessage());
                }

                // Bars start hidden, so no step looks busy before the first state is drawn.
                findViewById(R.id.barCon).setVisibility(View.GONE);
                findViewById(R.id.barReg).setVisibility(View.GONE);
                findViewById(R.id.barLoadKeys).setVisibility(View.GONE);
                findViewById(R.id.barConfig).setVisibility(View.GONE);
                // btnInit starts the chain: registering, then init_reader to the service, whose
                // keyKek reply is handled in handler. While the state is readerNotFound, a tap
                // only shows an alert; a null state still proceeds.
                findViewById(R.id.btnInit).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                if (State.readerNotFound.equals(currentState)) {
                                        Alert.show(getString(R.string.attention), getString(R.string.enter_reader), getString(R.string.ok), null, getActivity());
                                } else {
                                        changeCurrentState(State.registering);
                                        start("init_reader");
                                }
                        }
                });
                findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                                // Hands the caller APIResult.success_config_reader's code; the
                                // button is visible only in keysLoaded.
                                setResult(APIResult.success_config_reader.code);
                                finish();
                        }
                });
        }

        protected void onPostCreate(Bundle savedInstanceState) {
                super.onPostCreate(savedInstanceState);
                // Shows the restored state. currentState is cleared first, or the call would
                // return at its equality check; with no state restored it does nothing.
                State restored = currentState;
                currentState = null;
                changeCurrentState(restored);
        }

        protected String getTopBarTitle() {
                return getString(R.string.init_reader);
        }

        protected int getLayout() {
                return R.layout.config_reader_act;
        }

        /**
         * Gives the anonymous handlers and runnables an Activity to pass to dialogs, notifications
         * and ReaderService.
         */
        protected Activity getActivity() {
                return this;
        }

        /**
         * Passing currentState hits the equality check in changeCurrentState, so the views stay as
         * the last transition set them.
         */
        public void showProgress() {
                changeCurrentState(currentState);
        }

        /**
         * Same as showProgress: the call returns at the equality check.
         */
        public void dismissProgress() {
                changeCurrentState(currentState);
        }

        /**
         * Picks the ReaderService call by argument count. Exactly five means config; any other
         * count is read as the nine register values, so fewer than nine throws
         * ArrayIndexOutOfBoundsException. config is given the application context, register the
         * activity.
         */
        public ResponseBase sendToService(Object... params) {
                ResponseBase base;
                if (params.length == 5) {
                        String device = (String) params[0];
                        String deviceHash = (String) params[1];
                        String reader = (String) params[2];
                        String rsaKeyVersion = (String) params[3];
                        String aesEmvKeyVersion = (String) params[4];
                        base = new ReaderService(getApplicationContext()).config(device, deviceHash, reader, rsaKeyVersion, aesEmvKeyVersion);
                } else {
                        String device = (String) params[0];
                        String deviceHash = (String) params[1];
                        String aesEmvKeyVersion = (String) params[2];
                        String aesKekKeyVersion = (String) params[3];
                        String aesMsKeyVersion = (String) params[4];
                        String encryptedAesKeyValue = (String) params[5];
                        String reader = (String) params[6];
                        String rsaKeyVersion = (String) params[7];
                        String serialNumber = (String) params[8];
                        base = new ReaderService(getActivity())
                                        .register(device, deviceHash, aesEmvKeyVersion, aesKekKeyVersion, aesMsKeyVersion, encryptedAesKeyValue, reader, rsaKeyVersion, serialNumber);
                }
                return base;
        }

        /**
         * Passes a handler that runs finishActivity when it receives a message.
         */
        public void errorResult(ResponseBase response) {
                errorResult(response, new Handler() {
                        public void handleMessage(android.os.Message msg) {
                                finishActivity();
                        }
                });
        }

        /**
         * A register response with configure set stores the key data and reset message on the
         * Intent and sends config_reader; the service's registered reply then starts the config
         * call. Without configure, btnInit is shown again and the alert ends the screen when
         * dismissed. A ConfigResponse stores its chunks and sends them, and the service's
         * configured reply then starts key loading.
         */
        public void successResult(ResponseBase response) {
                if (response instanceof RegisterResponse) {
                        RegisterResponse registerResponse = (RegisterResponse) response;
                        if (registerResponse.configure != null) {
                                getActivity().getIntent().putExtra("emsrAesKeyData", registerResponse.configure.emsrAesKeyData);
                                getActivity().getIntent().putExtra("resetConfigMessage", registerResponse.configure.resetConfigMessage);
                                start("config_reader");
                                return;
                        } else {
                                findViewById(R.id.btnInit).setVisibility(View.VISIBLE);
                                Alert.show(getString(R.string.attention), getString(R.string.error_register_reader), getString(R.string.ok), new Handler() {
                                        public void handleMessage(android.os.Message msg) {
                                                finishActivity();
                                        }
                                }, getActivity());
                                return;
                        }
                }
                if (response instanceof ConfigResponse) {
                        // start reads this back with getStringArrayListExtra.
                        getActivity().getIntent().putExtra("config_chunks", ((ConfigResponse) response).chunks.chunks);
                        start("config_chunks");
                }
        }

        protected void onPause() {
                // Marked inactive before down, so a watchdog that fires during teardown shows
                // nothing.
                isActive = false;
                down();
                Logger.log("ConfigReaderActivity onPause");
                super.onPause();
        }

        protected void onStop() {
                super.onStop();
        }

        protected void onDestroy() {
                super.onDestroy();
        }

        /**
         * A new HeadsetStateReceiver is made on each resume.
         */
        private void up() {
                // The Messenger wrapping handler travels in the bind Intent so the service has a
                // way to reply. BIND_AUTO_CREATE starts the service if it is not running.
                try {
                        Intent intent = new Intent(getActivity(),
                                        ((IApp) getApplication()).getIIntentCreator().getConfigReaderService());
                        Messenger messenger = new Messenger(handler);
                        intent.putExtra("MESSENGER", messenger);
                        bindService(intent, conn, Context.BIND_AUTO_CREATE);
                        // Listens for the system headset-plug broadcast; the receiver is
                        // registered here on each resume and unregistered in down.
                        IntentFilter intentFilter = new IntentFilter("android.intent.action.HEADSET_PLUG");
                        dongleListener = new HeadsetStateReceiver(this);
                        registerReceiver(dongleListener, intentFilter);
                } catch (Exception e) {
                        Logger.log(e);
                }
        }

        private void down() {
                try {
                        stopWatchdog();
                        // Both calls share one try, so an exception from unregisterReceiver also
                        // skips unbindService; any failure is only logged.
                        unregisterReceiver(dongleListener);
                        unbindService(conn);
                } catch (Exception e) {
                        Logger.log(e);
                }
        }

        protected void onResume() {
                super.onResume();
                Logger.log("ConfigReaderActivity onResume");
        }

        protected void onPostResume() {
                super.onPostResume();
                Logger.log("ConfigReaderActivity onPostResume");
                // up runs after onResume has completed, and isActive turns true only after binding
                // and receiver registration have been attempted.
                up();
                isActive = true;
        }

        /**
         * Builds a log line such as Bundle{ reader => X; rsaKey => 2; }Bundle, in keySet order; an
         * empty Bundle gives Bundle{ }Bundle.
         */
        public static String bundle2string(Bundle bundle) {
                String string = "Bundle{";
                for (String key : bundle.keySet()) {
                        string += " " + key + " => " + bundle.get(key) + ";";
                }
                return string + " }Bundle";
        }

        private void startWatchdog() {
                Logger.log("ConfigReaderActivity startWatchdog " + System.currentTimeMillis()/1000);
                // Each call posts another runnable without removing earlier ones; stopWatchdog
                // removes them all at once.
                isWatchdogging = true;
                // Warn the user if the reader has not answered within 40 seconds
                watchdogHandler.postDelayed(new Runnable() {
                        public void run() {
                                try {
                                        // Skips the alert when the screen has paused or a reply
                                        // has already stopped the watchdog.
                                        if (!isActive || !isWatchdogging) {
                                                return;
                                        }

                                        Logger.log("ConfigReaderActivity watchdogged " + System.currentTimeMillis()/1000);

                                        Activity a = getActivity();
                                        if (a != null) {
                                                // Only warns: the screen stays open, and a later
                                                // reply can still move the chain on.
                                                Alert.show(getString(R.string.attention), getString(R.string.reader_big_timeout_message), getString(R.string.ok), null, a);
                                        }
                                } catch(Exception e){
                                        Logger.log(e);
                                }
                        }
                }, 40000);
        }

        private void stopWatchdog() {
                Logger.log("ConfigReaderActivity stopWatchdog " + System.currentTimeMillis() / 1000);
                isWatchdogging = false;
                // A null token removes every callback and message queued on watchdogHandler.
                watchdogHandler.removeCallbacksAndMessages(null);
        }

        private void finishActivity() {
                stopWatchdog();
                // If the screen was started with a packageName extra, the caller gets
                // error_config_reader and the screen closes; otherwise goHome is called.
                if (getIntent().hasExtra("packageName")) {
                        setResult(APIResult.error_config_reader.code);
                        finish();
                } else {
                        goHome();
                }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
                if (currentState != null) {
                        // Stores the enum name, such as keysLoading, which fromString turns back
                        // into the constant.
                        outState.putString("state", currentState.toString());
                }
                super.onSaveInstanceState(outState);
        }

        @Override
        public void onRestoreInstanceState(Bundle savedInstanceState) {
                super.onRestoreInstanceState(savedInstanceState);
                // Android calls this before onPostCreate, which is where the restored state is
                // drawn.
                String state = savedInstanceState.getString("state");
                if (state != null) {
                        this.currentState = State.fromString(state);
                }
        }

        public boolean onKeyDown(int keyCode, KeyEvent event) {
                boolean handled = true;
                switch (keyCode) {
                        // Search is handled here with no action. Back is blocked when the canBack
                        // extra is false.
                        case KeyEvent.KEYCODE_SEARCH:
                                break;
                        case KeyEvent.KEYCODE_BACK:
                                // A missing canBack extra counts as true.
                                if (getIntent().getBooleanExtra("canBack", true)) {
                                        handled = super.onKeyDown(keyCode, event);
                                        break;
                                }
                                // Returning true without calling super consumes the back key, so
                                // the screen stays.
                                return true;
                        default:
                                handled = super.onKeyDown(keyCode, event);
                                break;
                }
                return handled;
        }

        /**
         * The code compares constants with equals and converts them by name, never by ordinal, so
         * the declaration order does not affect behaviour.
         */
        protected enum State {
                readerNotFound,
                connectingToReader,
                registering,
                registered,
                keysLoading,
                keysLoaded,
                configLoading,
                configLoaded,
                errorRead;

                /**
                 * Null, or a string that names no constant, falls back to readerNotFound.
                 */
                public static State fromString(String type) {
                        if (type != null) {
                                try {
                                        return valueOf(type);
                                } catch (IllegalArgumentException e) {
                                }
                        }
                        return readerNotFound;
                }
        }
}
