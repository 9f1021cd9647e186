/*
 * Reads the account number and activation code, checks both are 1 to 9 digits, and runs the async
 * activation with them as integers. The background call sends them with the IMEI, device model,
 * Android version and Android ID while a wait dialog is shown. On success an analytics event is
 * sent and the PIN setup screen opens. The screen also links to registration and asks CheckUpdate
 * about updates.
 */
package ru.drarelor.merchant.view.pages.secure;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings.Secure;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.services.SecureServices;
import ru.drarelor.merchant.utils.ga.Analytics;
import ru.drarelor.merchant.utils.ga.GAActions;
import ru.drarelor.merchant.utils.updateapp.CheckUpdate;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.dialogs.WaitAlert;
import ru.drarelor.merchant.view.components.notify.Notify;

/**
 * Activation by account number and activation code. The server's answer is stored by
 * SecureServices, then the PIN is set up; the PIN screen's result comes back here and is passed
 * on to whoever started the activation.
 */
public class ActivationActivity extends AAsyncActivity {

    @Override
    protected void create() {
        findViewById(R.id.btnRun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String account = ((EditText) findViewById(R.id.editAccount)).getText().toString().trim();
                String code = ((EditText) findViewById(R.id.editCode)).getText().toString().trim();
                // At most 9 digits keeps Integer.parseInt from overflowing: 999999999 fits in an
                // int, while 9999999999 would throw; empty or non-digit text is rejected here too.
                if (!account.matches("\\d{1,9}") || !code.matches("\\d{1,9}")) {
                    Notify.show(getActivity(), getString(R.string.enter_account_and_code));
                    return;
                }
                execute(Integer.parseInt(account), Integer.parseInt(code));
            }
        });
        findViewById(R.id.btnRegistration).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ViewLocator.goToRegistration(getActivity());
            }
        });
        CheckUpdate.needUpdate(this);
    }

    @Override
    public ResponseBase sendToService(Object... params) {
        // The params come in the order given to execute, account first and code second, both boxed
        // Integers.
        return new SecureServices(getApplicationContext()).activate((Integer) params[0], (Integer) params[1],
                getImei(), Build.MODEL, Build.VERSION.RELEASE,
                Secure.getString(getContentResolver(), Secure.ANDROID_ID));
    }

    /**
     * The IMEI, or an empty string when the system does not give it.
     */
    private String getImei() {
        // getDeviceId can throw, for example without the phone permission, so any exception falls
        // back to the empty string and the request is still sent.
        try {
            String imei = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return imei != null ? imei : "";
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void successResult(ResponseBase response) {
        Analytics.getInstance(getApplicationContext()).send(GAActions.ACTIVATION);
        ViewLocator.goToSetupPin(this);
    }

    @Override
    public void showProgress() {
        // A null title gives a dialog with the please-wait text only; WaitAlert closes any earlier
        // dialog first.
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
        return R.layout.activation_act;
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.activation_title);
    }
}
