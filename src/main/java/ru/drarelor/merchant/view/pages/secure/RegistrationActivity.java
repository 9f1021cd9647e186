/*
 * Reads four trimmed fields and passes them to the async base class, which calls sendToService
 * with them in the same order and shows a wait dialog meanwhile. No field is checked on the device
 * before the request.
 */
package ru.drarelor.merchant.view.pages.secure;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.services.SecureServices;
import ru.drarelor.merchant.utils.ga.Analytics;
import ru.drarelor.merchant.utils.ga.GAActions;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.dialogs.WaitAlert;

/**
 * Registration of a new merchant by e-mail, phone, password and client id; on success the user
 * is told and goes back to the activation screen.
 */
public class RegistrationActivity extends AAsyncActivity {

    @Override
    protected void create() {
        findViewById(R.id.btnRun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The argument order email, phone, password, client id must match the indexes read
                // in sendToService.
                execute(text(R.id.regEmail), text(R.id.regPhone), text(R.id.regPassword), text(R.id.regClientId));
            }
        });
    }

    /**
     * Trimming means a field holding only spaces is sent as an empty string.
     */
    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    @Override
    public ResponseBase sendToService(Object... params) {
        // The casts expect four String params; an execute call with fewer or other types would
        // fail here.
        return new SecureServices(getApplicationContext()).registration((String) params[0], (String) params[1],
                (String) params[2], (String) params[3]);
    }

    @Override
    public void successResult(ResponseBase response) {
        Analytics.getInstance(getApplicationContext()).send(GAActions.REGISTRATION);
        // finish runs only from the dialog's handler, so the screen stays until the user answers.
        Alert.show(getString(R.string.registration_title), getString(R.string.registration_done), getString(R.string.ok),
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        finish();
                    }
                }, getActivity());
    }

    @Override
    public void showProgress() {
        // The wait dialog is the app-wide WaitAlert, so showing it closes any other WaitAlert
        // still up.
        WaitAlert.show(null, getString(R.string.please_wait), getActivity());
    }

    @Override
    public void dismissProgress() {
        WaitAlert.hide();
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    protected int getLayout() {
        return R.layout.registration_act;
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.registration_title);
    }
}
