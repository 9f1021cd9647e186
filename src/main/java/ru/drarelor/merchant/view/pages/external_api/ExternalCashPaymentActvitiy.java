/*
 * Takes a cash payment requested by another app through intent extras and returns only an activity
 * result code. create reads the device id, hash, amount, description and optional VAT rate into
 * fields, then calls execute with no arguments. sendToService passes those fields to
 * ExternalService, and each outcome hook sets a result code and finishes. No progress is shown.
 */
package ru.drarelor.merchant.view.pages.external_api;

import android.app.Activity;
import android.os.Bundle;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.services.ExternalService;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.pages.secure.HashStore;

public class ExternalCashPaymentActvitiy extends AAsyncActivity {
    /**
     * These fields are filled in create and read later in sendToService, so create must finish
     * parsing before execute is called.
     */
    String deviceId;
    String hash;
    double amount;
    String description;
    /**
     * The rate is an Integer so that null can mean no rate given, as distinct from a rate of 0.
     */
    Integer vat;
    @Override
    protected void create() {
        Settings settings = new Settings(this);
        deviceId = settings.getDeviceId();
        hash = HashStore.getHash(this);

        try {
            Bundle extras = getIntent().getExtras();
            // Amount is read as an integer in hundredths, so 12345 becomes 123.45. A missing or
            // non-integer amount throws and ends with error_not_enough_parameters below.
            amount = (Integer) extras.get("Amount")/100.0;
            description = extras.getString("Description");
            // hasExtra is checked because getInt returns 0 for a missing key, which would look
            // like a real zero rate.
            if (getIntent().hasExtra("ValueAddedTaxRate"))
                vat = extras.getInt("ValueAddedTaxRate");
            else vat = null;
        } catch (Exception e){
            setResult(APIResult.error_not_enough_parameters.code);
            finish();
            return;
        }

        // No arguments are passed because sendToService ignores params and uses the fields set
        // above.
        execute();
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.cash_payment);
    }

    @Override
    protected int getLayout() {
        return R.layout.external;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void dismissProgress() {
    }

    @Override
    public ResponseBase sendToService(Object... params) {
        return new ExternalService(getApplicationContext()).
                externalCashPayment(deviceId, hash, amount, description, vat);
    }

    @Override
    public void successResult(ResponseBase response) {
        Logger.log(response.getClass().getName());
        // Whatever response arrives here, the caller gets the plain success code; the response's
        // class name is only logged.
        setResult(APIResult.success.code);
        finish();
    }

    @Override
    public void faultResult(ResponseBase response) {
        // The base handling runs first, then the caller always gets server_error, whatever the
        // response holds.
        super.faultResult(response);
        Logger.log(response.getClass().getName());
        setResult(APIResult.server_error.code);
        finish();
    }

    @Override
    public void errorResult(ResponseBase response) {
        super.errorResult(response);
        Logger.log(response.getClass().getName());
        // The caller receives the response's own result code instead of a fixed one.
        setResult(response.result.code);
        finish();
    }
}
