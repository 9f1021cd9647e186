/*
 * Schedules the reader service's start or stop like the plain reader handler, with an extra step
 * on what 1 in the readerNotFound or connectingToReader state. There it checks whether this app's
 * symeVan version was already tested and sends an analytics event if not. For a configured symeVan
 * reader it then shows a wait dialog whose handler leads to an error alert that closes the
 * activity. The stop path is a 500 ms delayed stop and the readerNotFound state.
 */
package ru.drarelor.merchant.view.pages.reader;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.ga.Analytics;
import ru.drarelor.merchant.utils.ga.GAActions;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.dialogs.WaitTimeoutAlert;

@SuppressWarnings({"CanBeFinal", "ConstantConditions"})
public class InitSymeVanHandler extends Handler {

    private final Activity activity;
    private final ICRBase icrBase;

    public InitSymeVanHandler(ICRBase icrBase, Activity activity) {
        this.icrBase = icrBase;
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == 1) {
            // Only these two states trigger the tested check and the dialog; from any other state
            // what 1 just schedules the start.
            if (CardReaderActivityState.readerNotFound.equals(icrBase.getCurrentState()) ||
                    CardReaderActivityState.connectingToReader.equals(icrBase.getCurrentState())) {
                int versionId = activity.getResources().getIdentifier("version_symevan", "string", activity.getPackageName());
                boolean wasTested = true;
                // getIdentifier returns 0 when no "version_symevan" string resource exists;
                // wasTested then stays true, so no analytics event and no test prompt.
                if (versionId != 0) {
                    wasTested = new Settings(activity).isTestedMagPay(activity.getString(versionId));
                }
                if (!wasTested) {
                    Analytics.getInstance(activity.getApplicationContext()).send(GAActions.READER_STARTING);
                }
                // The wait dialog is shown only for a configured symeVan reader whose version
                // resource exists; otherwise the screen jumps straight to readCard.
                if (versionId > 0 && icrBase.getSettings().getReaderType() == ReaderType.symeVan.value()) {
                    // The title is please_wait; an untested version gets the testing_reader text
                    // and 30 as the third argument, a tested one gets reader_power_on and 0.
                    WaitTimeoutAlert.show(activity.getString(R.string.please_wait), wasTested ? activity.getString(R.string.reader_power_on) : activity.getString(R.string.testing_reader), wasTested ? 0 : 30,
                            new Handler() {
                                @Override
                                public void handleMessage(Message msg) {
                                    Alert.show(activity.getString(R.string.attention), activity.getString(R.string.cannot_connect_to_reader)
                                            , activity.getString(R.string.ok), new Handler() {
                                                @Override
                                                public void handleMessage(Message msg) {
                                                    activity.setResult(Activity.RESULT_OK);
                                                    activity.finish();
                                                }
                                            }, activity);
                                }
                            }, activity);
                } else {
                    icrBase.changeCurrentState(CardReaderActivityState.readCard);
                }
            }
            // Runs whether or not the state check above matched, so every what 1 message schedules
            // a start 2000 ms later.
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
