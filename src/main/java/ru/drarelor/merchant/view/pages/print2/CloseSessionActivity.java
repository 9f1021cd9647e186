/*
 * Closes the printer session as soon as the screen is created and reports on screen how it goes.
 * Progress messages from the printer are written into a text view found by name. success shows a
 * confirmation alert, and when the user dismisses it the activity sets a success result and
 * finishes. When the printer cannot be started, the error handling inherited from the base class
 * takes over instead.
 */
package ru.drarelor.merchant.view.pages.print2;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import ru.drarelor.api.APIResult;
import ru.drarelor.lib.print.IPrinterListener;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.components.dialogs.Alert;

public class CloseSessionActivity extends AEcrActivity implements IPrinterListener {

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.close_session);
    }

    @Override
    protected int getLayout() {
        return R.layout.close_session;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected void create() {
        super.create();
        // The printer manager stays null when the printer is unavailable; an error dialog is shown then
        if (printerManager != null) {
            printerManager.closeSession();
        }
    }

    @Override
    public void success(String message) {
        Logger.log("CloseSessionActivity === success");
        info("Смена закрыта");
        Alert.show(getString(R.string.attention), "Смена закрыта", getString(R.string.ok), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The caller receives APIResult.success.code together with this activity's own
                // intent.
                setResult(APIResult.success.code, getIntent());
                getActivity().finish();
            }
        }, getActivity());
        Logger.log("CloseSessionActivity success: " +  message);
    }

    @Override
    public void inProgress(String message) {
        Logger.log("CloseSessionActivity inProgress " + message);
        info(message);
    }

    private void info(String text) {
        // The view id is looked up by name at runtime. When the id is 0 or the view is not in the
        // layout, the text is silently not shown.
        int closeInfoTextId = getActivity().getResources().getIdentifier("closeInfoText", "id", getActivity().getPackageName());
        if (closeInfoTextId > 0 && findViewById(closeInfoTextId) != null) {
            TextView closeInfoText = (TextView) findViewById(closeInfoTextId);
            closeInfoText.setText(text);
        }
    }

    @Override
    public void showProgress() {}

    @Override
    public void dismissProgress() {}

    @Override
    public ResponseBase sendToService(Object... params) {
        return null;
    }

    @Override
    public void successResult(ResponseBase response) {}
}
