/*
 * Base class for the card authorization screen on the async activity framework. It fixes the
 * layout and title, supplies a default auth request built from positional arguments, and handles
 * the three outcomes. Success stores the payment id and auth code in the intent and moves to
 * signing. A fault asks the user to retry and hands try_payment_again to the caller. An error
 * either reports its result code back or returns home. Back is answered with a warning, and a
 * restored instance goes home.
 */
package ru.drarelor.merchant.view.pages.bill;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.AuthResponse;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.notify.Notify;

public abstract class AuthActivityBase extends AAsyncActivity {

    @Override
    public void showProgress() {

    }

    @Override
    public void dismissProgress() {

    }

    @Override
    protected String getTopBarTitle() {
        // The title marks a demo payment whenever the demo extra is present, whatever its value.
        return getIntent().getExtras().containsKey(Extras.demo) ? getString(R.string.demo_payment) : getString(R.string.payment);
    }

    @Override
    protected int getLayout() {
        return R.layout.auth_act;
    }

    @Override
    public ResponseBase sendToService(Object... args) {
        // The nine args must come in this order and with these types: device id, token, card, sum,
        // description, latitude, longitude, demo flag and reader type value, which is the order
        // AuthActivity uses for this auth overload. Otherwise the casts throw ClassCastException,
        // or the indexing throws ArrayIndexOutOfBoundsException. The vat value is read from the
        // intent.
        return new BillService(getApplicationContext()).auth(
                (String) args[0],
                (String) args[1],
                (String) args[2],
                (Double) args[3],
                (String) args[4],
                (Double) args[5],
                (Double) args[6],
                (Boolean) args[7],
                (Integer) args[8],
                getIntent().getIntExtra("vat", DefaultValue.getValueAddedTaxRate(getActivity()))
        );
    }

    @Override
    public void successResult(ResponseBase base) {

        Notify.show(this, getString(R.string.operation_success));

        Bundle bundle = getIntent().getExtras();

        // Without extras, the outcome is only logged and the screen stays where it is.
        if (bundle != null) {
            // The cast assumes an AuthResponse; AuthActivity overrides this method to handle cash
            // uploads as well.
            getIntent().putExtra(Extras.paymentId, ((AuthResponse) base).auth.id);
            getIntent().putExtra(Extras.authCode, ((AuthResponse) base).auth.authCode);
            ViewLocator.goToSign(getActivity(), getIntent());
        }
        else {
            Logger.log("AuthActivityBase bundle is null");
        }
    }

    @Override
    public void faultResult(ResponseBase base) {
        // Closing the alert returns try_payment_again with the current intent and finishes the
        // screen.
        Alert.show(
            getString(R.string.attention),
            getString(R.string.replay_payment),
            getString(R.string.ok),
            new Handler() {
                @Override
                public void handleMessage(Message m) {
                    setResult(APIResult.try_payment_again.code, getIntent());
                    finish();
                }
            },
            getActivity(),
            true
        );
    }

    @Override
    public void errorResult(final ResponseBase response) {
        errorResult(response, new Handler() {
            @Override
            public void handleMessage(Message m) {
                // plug_card_by_chip is always returned to the caller, with or without a
                // packageName extra, and its AER string is put in the errorResult extra.
                if (APIResult.plug_card_by_chip.equals(response.result)) {
                    intent.putExtra("errorResult", response.result.getAER());
                    setResult(APIResult.plug_card_by_chip.code, getIntent());
                    finish();
                }
                // вызов из внешнего приложения -- возвращаем ему результат,
                // иначе -- возврат на главный экран
                else if (getIntent().hasExtra("packageName")) {
                    intent.putExtra("errorResult", response.result.getAER());
                    setResult(response.result.code, getIntent());
                    finish();
                }
                else {
                    goHome();
                }
            }
        });
    }

    /**
     * A restored instance does not resume the payment; after the base restore it goes home.
     */
    @Override
    protected void restore() {
        super.restore();
        goHome();
    }

    /**
     * Back shows a warning to complete the payment and is consumed, so the screen stays. Search is
     * swallowed, and other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Alert.show(
                    getString(R.string.attention),
                    getString(R.string.complete_payment),
                    getString(R.string.ok),
                    null,
                    getActivity()
                );
                result = true;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
}
