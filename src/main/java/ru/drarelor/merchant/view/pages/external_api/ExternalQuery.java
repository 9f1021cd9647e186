/*
 * Handles calls from other apps that arrive with one of three actions. It checks activation, the
 * caller's package name and any passed PIN. It then routes the call to a payment, history or
 * receipt screen and turns that screen's result into an API result for the caller. Control runs
 * from onCreate into start, or through activation first. It comes back through onActivityResult,
 * which calls start again once activation or PIN entry yields a PIN, now stored as the "Pin"
 * extra. The count of wrong passed PINs is kept in the app's shared preferences across calls.
 */
package ru.drarelor.merchant.view.pages.external_api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.IApp;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.Def;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.print.Receipt4Print;
import ru.drarelor.merchant.business.domain_external.Payment;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.PaymentTypeConverter;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.SecureBoundActivity;
import ru.drarelor.merchant.view.pages.secure.HashStore;

/**
 * Обрабатывает запросы внешних приложений
 */
public class ExternalQuery extends SecureBoundActivity {

    /**
     * Intent action strings that start compares against to choose a flow. For any other action,
     * start neither routes nor finishes, so the unknown_error result set in onCreate stays in
     * place.
     */
    public class Actions {
        public static final String PAYMENT_1_0 = "ru.drarelor.CALL_FOR_PAYMENT";
        public static final String HISTORY_1_0 = "ru.drarelor.CALL_FOR_HISTORY";
        public static final String GET_RECEIPT = "ru.drarelor.CALL_GET_RECEIPT";
    }

    /** Wrong PINs from calling apps in a row after which no passed PIN is checked. */
    private static final int PIN_TRIES = 5;
    /**
     * Key in the package-named SharedPreferences that holds the count of wrong passed PINs in a
     * row. The count outlives this activity and resetPinTries removes it.
     */
    private static final String PIN_TRIES_KEY = "externalPinTries";

    /**
     * Set to true only once a payment is routed. It is saved in onSaveInstanceState, and when
     * onCreate reads it back as true, start is not called again.
     */
    private boolean inProgress = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.log("EQ - onCreate");

        if (null != savedInstanceState) {
            Logger.log(bundle2string(savedInstanceState));
            inProgress = savedInstanceState.getBoolean("inProgress", inProgress);
        }

        // Unknown_error is the default, so a finish without a later setResult reports that code to
        // the caller.
        setResult(APIResult.unknown_error.code);
        ((IApp) getApplication()).kill(null);

        if (!inProgress) {
            Logger.log("I gonna start this process...");
            Settings settings = new Settings(getApplicationContext());
            // Activation is needed when the stored Id or Hash is missing or no PIN is set up. The
            // activation screen gets the caller's extras, and its result returns under
            // activation_result_code.
            if (settings.getString(Settings.Key.Id) == null || settings.getString(Settings.Key.Hash) == null || !settings.isSetupPin()) {
                ViewLocator.goToActivation(this, getIntent().getExtras(), false);
            } else {
                this.start();
            }
        } else {
            Logger.log("I hate this process... ");
        }
    }

    private void start() {
        Logger.log(bundle2string(getIntent().getExtras()));
        // A packageName extra is required for every action. Without it the call ends with
        // enter_package_name and an intent carrying an empty bundle.
        if (!getIntent().hasExtra("packageName")) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            intent.putExtras(bundle);
            this.setResult(APIResult.enter_package_name.code, intent);
            finish();
            return;
        }

        // A PIN passed by the caller is checked here (see checkPin), otherwise the call ends with
        // pin_wrong.
        if (getIntent().hasExtra("Pin")) {
            // Each failed check raises the stored counter, so repeated wrong PINs from callers
            // eventually lock out passed PINs altogether.
            if (!checkPin(getApplicationContext(), getIntent().getStringExtra("Pin"))) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                this.setResult(APIResult.pin_wrong.code, intent);
                finish();
                return;
            }
        }

        // The payment type is worked out from the extras and stored again under Extras.paymentType
        // for the screens that follow. When no type is found, the extras are left unchanged.
        PaymentType paymentType = PaymentTypeConverter.get(getIntent().getExtras());
        if (paymentType != null) {
            getIntent().putExtra(Extras.paymentType, paymentType);
        }

        if (Actions.PAYMENT_1_0.equals(getIntent().getAction())) {
            // Cash payments are refused when settings disable cash. Other payment types skip this
            // check.
            if (paymentType != null && PaymentType.cash.equals(paymentType)) {
                Settings settings = new Settings(getApplicationContext());
                if (!settings.isCashAvailable()) {
                    Intent intent = new Intent();
                    Bundle bundle = new Bundle();
                    intent.putExtras(bundle);
                    this.setResult(APIResult.cash_payment_not_available.code, intent);
                    finish();
                    return;
                }
            }

            // The checks run in this order: cash availability, amount, then description. The first
            // one that fails decides the result code.
            if (!getIntent().hasExtra("amount")) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                this.setResult(APIResult.enter_amount.code, intent);
                finish();
                return;
            }

            if (!getIntent().hasExtra(Extras.desc)) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                intent.putExtras(bundle);
                this.setResult(APIResult.enter_desc.code, intent);
                finish();
                return;
            }

            // A PIN that start has just verified leads straight to the payment screen. Without
            // one, the PIN screen opens, and its result re-enters start through pin_result_code.
            inProgress = true;
            if (getIntent().hasExtra("Pin")) {
                ViewLocator.goToMakePayment(this);
            } else {
                ViewLocator.goToPin2(this);
            }

        } else if (Actions.HISTORY_1_0.equals(getIntent().getAction())) {
            // With a PIN, the payment menu opens and this activity finishes at once instead of
            // waiting for a result.
            if (getIntent().hasExtra("Pin")) {
                ViewLocator.goToPaymentMenu(this);
                finish();
            } else {
                ViewLocator.goToPin2(this);
            }

        } else if (Actions.GET_RECEIPT.equals(getIntent().getAction())) {
            // Receipt requests are always marked for local fiscalization.
            getIntent().putExtra(Extras.isLocalFiscalization, true);
            // The receipt screen returns the receipt to an API 1.0 caller only under EntryPoint.API2.
            Def def = ViewLocator.defaultDef(getApplicationContext());
            def.entryPoint = EntryPoint.API2;
            getIntent().putExtra("def", def);

            if (getIntent().hasExtra("Pin")) {
                ViewLocator.goToGetReceipt4Print(this);
            } else {
                ViewLocator.goToPin2(this);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Logger.log("EQ - onStart");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.log("EQ - onResume");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("EQ - onActivityResult");
        if (data != null) {
            Logger.log(bundle2string(data.getExtras()));
        } else {
            Logger.log("data null!");
        }
        switch (requestCode) {
            case ViewLocator.activation_result_code:
                // A successful activation returns a PIN, which is stored as the "Pin" extra so
                // that start takes the with-PIN path and checks it. RESULT_CANCELED maps to
                // cancel_activation, and any other code is passed through unchanged.
                if (resultCode == APIResult.success_activation.code && data != null) {
                    getIntent().putExtra("Pin", data.getStringExtra("Pin"));
                    this.start();
                } else if (resultCode == RESULT_CANCELED) {
                    setResult(APIResult.cancel_activation.code);
                    finish();
                } else {
                    setResult(resultCode);
                    finish();
                }
                break;
            case ViewLocator.payment_result_code:
                // The payment screen's resultCode goes to the caller as is. When data exists, the
                // bundle holds a Payment built from the returned paymentId, the payment type (card
                // if none is found) and the receipt. Without data, the bundle stays empty.
                Bundle bundle = new Bundle();
                Intent intent;
                if (data != null) {
                    Receipt4Print receipt4Print = data.getParcelableExtra("receipt4print");
                    PaymentType paymentType = PaymentTypeConverter.get(data.getExtras());
                    bundle.putParcelable(Extras.payment, new Payment(
                            data.getStringExtra(Extras.paymentId),
                            paymentType == null ? PaymentType.card : paymentType,
                            receipt4Print
                            )
                    );
                }
                intent = new Intent();
                intent.putExtras(bundle);
                setResult(resultCode, intent);
                finish();
                break;
            case ViewLocator.get_receipt_result_code:
                // Unlike the payment case, the paymentId here comes from the caller's own intent,
                // and the payment type may be null.
                bundle = new Bundle();
                if (data != null) {
                    Receipt4Print receipt4Print = data.getParcelableExtra("receipt4print");
                    PaymentType paymentType = PaymentTypeConverter.get(data.getExtras());
                    bundle.putParcelable(Extras.payment, new Payment(
                            this.getIntent().getStringExtra(Extras.paymentId),
                            paymentType,
                            receipt4Print
                            )
                    );
                }
                intent = new Intent();
                intent.putExtras(bundle);
                setResult(resultCode, intent);
                finish();
                break;

            case ViewLocator.pin_result_code:
                // Only pin_verified together with data re-enters start. Any other code is returned
                // with this activity's own intent, which still carries the caller's extras.
                if (APIResult.pin_verified.code == resultCode && data != null) {
                    getIntent().putExtra("Pin", data.getStringExtra("Pin"));
                    this.start();
                } else {
                    this.setResult(resultCode, getIntent());
                    finish();
                }
                break;
        }
    }

    /**
     * Checks a PIN passed by a calling app: it must be exactly four characters and match the stored
     * hash. Wrong PINs in a row are counted; once PIN_TRIES of them are counted, no passed PIN is
     * checked until the PIN is typed on the PIN screen again (AActivity.setUpPin).
     */
    static boolean checkPin(Context context, String pin) {
        // The counter is read first. Because && short-circuits, a null PIN, a PIN of the wrong
        // length or a count of 5 or more never reaches HashStore. Example: with 4 stored, a wrong
        // PIN writes 5; after that, even the right PIN fails and writes 6, 7 and so on until
        // resetPinTries runs. commit writes synchronously, so the new count is saved before the
        // result is returned.
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        int tries = preferences.getInt(PIN_TRIES_KEY, 0);
        boolean right = tries < PIN_TRIES && pin != null && pin.length() == 4 && HashStore.check(pin, new Settings(context).getEncryptHash());
        preferences.edit().putInt(PIN_TRIES_KEY, right ? 0 : tries + 1).commit();
        return right;
    }

    /**
     * Clears the count of wrong passed PINs, once the PIN has been typed right on the PIN screen.
     */
    public static void resetPinTries(Context context) {
        // Removing the key makes checkPin's getInt fall back to 0.
        context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().remove(PIN_TRIES_KEY).commit();
    }

    /**
     * Builds a one-line log text of every key and value, with the "Pin" value shown as ****. A
     * null bundle gives an empty marker. Example: amount=100 plus a Pin gives "Bundle{ amount =>
     * 100; Pin => ****; }Bundle", with keys in keySet order.
     */
    public static String bundle2string(Bundle bundle) {
        if (bundle == null) {
            return "Bundle{ }Bundle";
        }
        String string = "Bundle{";
        for (String key : bundle.keySet()) {
            Object value = "Pin".equals(key) ? "****" : bundle.get(key);
            string += " " + key + " => " + value + ";";
        }
        return string + " }Bundle";
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.log("EQ - onPause");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Logger.log("EQ - onStop");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.log("EQ - onDestroy");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.log("EQ - onSaveInstanceState");
        if (null != outState) {
            Logger.log(bundle2string(outState));
        }
        // The current time is saved under "foo" next to inProgress. Only inProgress is read back
        // in this class.
        long current = System.currentTimeMillis();
        Logger.log("current " + current);
        outState.putLong("foo", current);
        outState.putBoolean("inProgress", inProgress);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.log("EQ - onRestoreInstanceState");
        if (null != savedInstanceState) {
            Logger.log(bundle2string(savedInstanceState));
            // This runs after onCreate has already chosen whether to call start, so here it only
            // reads the same flag again.
            inProgress = savedInstanceState.getBoolean("inProgress", inProgress);
        }
    }
}
