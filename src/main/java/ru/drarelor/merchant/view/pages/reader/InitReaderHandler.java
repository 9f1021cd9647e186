/*
 * Reacts to reader attach/detach messages by scheduling a start or stop command to the reader
 * service on icrBase's handler and switching the screen state at once, so the state changes before
 * the delayed command is sent.
 */
package ru.drarelor.merchant.view.pages.reader;

import android.os.Handler;
import android.os.Message;

/**
 * Plug handler for readers without the symeVan test flow: what 1 starts the service, any other
 * value stops it.
 */
public class InitReaderHandler extends Handler {

    private final ICRBase icrBase;

    public InitReaderHandler(ICRBase icrBase) {
        this.icrBase = icrBase;
    }

    @Override
    @SuppressWarnings("ConstantConditions")
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            // Start waits 2000 ms while stop waits only 500 ms; both run later on icrBase's
            // handler, after the changeCurrentState call below has already run.
            icrBase.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    icrBase.sendMessageToService("start", "start");
                }
            }, 2000);
            icrBase.changeCurrentState(CardReaderActivityState.connectingToReader);
        } else {
            icrBase.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    icrBase.sendMessageToService("stop", "stop");
                }
            }, 500);
            icrBase.changeCurrentState(CardReaderActivityState.readerNotFound);
        }
    }

}
