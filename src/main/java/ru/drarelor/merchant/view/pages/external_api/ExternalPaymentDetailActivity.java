/*
 * Provides empty bodies for every abstract hook of AAsyncActivity, with a null title and activity
 * and a layout id of 0. Because create is empty, no payment details are fetched or shown by this
 * class.
 */
package ru.drarelor.merchant.view.pages.external_api;

import android.app.Activity;

import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.view.async.AAsyncActivity;

public class ExternalPaymentDetailActivity extends AAsyncActivity {
    @Override
    protected void create() {

    }

    @Override
    protected String getTopBarTitle() {
        return null;
    }

    @Override
    protected int getLayout() {
        return 0;
    }

    @Override
    protected Activity getActivity() {
        return null;
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void dismissProgress() {

    }

    @Override
    public ResponseBase sendToService(Object... params) {
        return null;
    }

    @Override
    public void successResult(ResponseBase response) {

    }
}
