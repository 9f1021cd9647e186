/*
 * Base screen for work done through an IPrinterManager. create() makes the handler and then calls
 * startPrinterManager. That method builds the manager from the configured class name only when ECR
 * use is enabled and a class is set. Each failure posts an error to the handler, so error() runs
 * after create() has returned and printerManager is left null, which subclasses must check.
 * error() releases the manager and shows one alert that leads home. configurePrinter offers the
 * ECR config screen or cancellation through nextStep. Between onStart and onStop a Bluetooth
 * broadcast receiver is registered that only logs what it gets.
 */
package ru.drarelor.merchant.view.pages.print2;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import ru.drarelor.lib.print.CommonPrinterErrors;
import ru.drarelor.lib.print.IPrinterListener;
import ru.drarelor.lib.print.IPrinterManager;
import ru.drarelor.lib.print.PrinterManagerFabric;
import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.dialogs.ConfirmAlert;

public abstract class AEcrActivity extends AAsyncActivity implements IPrinterListener {

    /**
     * Non-null only between a successful startPrinterManager and the next stopPrinterManager.
     */
    protected IPrinterManager printerManager = null;
    private Handler handler;
    /**
     * Shared by configurePrinter and error(), so while one dialog is showing neither opens
     * another.
     */
    private Dialog dialog = null;

    private boolean isEcrEnabled = false;

    // Logs Bluetooth adapter state changes
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log("DeviceListBox - received " + action);

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // -999 marks an extra that was missing, so the log still shows a value.
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, -999);
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -999);
                Logger.log("from " + prevState + " to " + state);
            } else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
                int prevState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, -999);
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -999);
                Logger.log("from " + prevState + " to " + state);
            }
        }
    };

    @Override
    protected void create() {
        Logger.log("AEcrActivity - create");
        // The handler must exist before startPrinterManager, because every failure branch there
        // posts to it.
        handler = new Handler();
        startPrinterManager();
    }

    @Override
    public ResponseBase sendToService(Object... params) {
        // No service call is made at this level, and the result is null.
        return null;
    }

    @Override
    public void successResult(ResponseBase response) {}

    @Override
    public void inProgress(String message) {
        Logger.log("AEcrActivity inProgress " + message);
    }

    protected void configurePrinter(String message) {
        if (dialog == null || !dialog.isShowing()) {
            dialog = ConfirmAlert.show(getString(R.string.error), message, getString(R.string.turn), getString(R.string.cancel), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ViewLocator.goToConfigECR(getActivity(), getActivity().getIntent());
                    Logger.log("printer configured -- gonna run something...");
                }
            }, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Cancelling moves on through nextStep, whatever the subclass defines it to
                    // do.
                    cancelPrint();
                }
            }, getActivity());
        }
    }

    protected void cancelPrint() {
        nextStep();
    }

    @Override
    public void error(int code, String message) {
        Logger.log("AEcrActivity - error: " + code + " " + message);
        // The manager is released before the alert appears. Any later printing needs a fresh
        // startPrinterManager call.
        stopPrinterManager();
        if (dialog == null || !dialog.isShowing()) {
            dialog = Alert.show(getString(R.string.error), message, getString(R.string.return_msg), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    goHome();
                }
            }, getActivity());
        }
    }

    @Override
    public void showProgress() {}

    @Override
    public void dismissProgress() {}

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_SEARCH:
                consumed = true;
                break;
            default:
                consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Register for broadcasts when a device is discovered
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver is registered three times with separate filters. Found-device and
        // discovery-finished broadcasts reach onReceive but only hit the first log line.
        registerReceiver(mReceiver, filter);

        filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);

        // Register for broadcasts when discovery has finished
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(mReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        // A single unregister removes the receiver for all the filters registered in onStart.
        unregisterReceiver(mReceiver);
    }

    @Override
    protected void onDestroy() {
        // The printer manager is released before the activity is torn down.
        stopPrinterManager();
        super.onDestroy();
    }

    protected void startPrinterManager() {
        // Does nothing if a manager already exists, so calling it again does not replace a live
        // one.
        if (printerManager == null) {

            isEcrEnabled = DefaultValue.isEcrEnabled(getApplicationContext());
            if (!isEcrEnabled) {
                // Posting delays error() until the current call chain, including a subclass's
                // create(), has finished. That subclass therefore sees printerManager still null.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        error(CommonPrinterErrors.EC_DISABLED, "Работа с принтером в приложении невозможна");
                    }
                });

            } else {
                String pmClass = settings.getPrinterManagerClass();
                if (pmClass == null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            error(CommonPrinterErrors.EC_NEED_CONFIGURATION, "Необходимо настроить принтер");
                        }
                    });
                } else {
                    // The factory can return null, e.g. for a class name it cannot use. That case
                    // is reported the same way as a missing class name.
                    printerManager = PrinterManagerFabric.createPrinterManager(pmClass, this, getApplicationContext());
                    if (printerManager == null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                error(CommonPrinterErrors.EC_NEED_CONFIGURATION, "Необходимо настроить принтер");
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Synchronized and null-checked, so a manager is destroyed at most once even when error() and
     * onDestroy both call this.
     */
    protected synchronized void stopPrinterManager() {
        if (printerManager != null) {
            printerManager.destroy();
            printerManager = null;
        }
    }
}
