/*
 * An AAsyncActivity subclass whose hooks hold no behaviour. create, the progress callbacks and
 * successResult do nothing; the title is null, the layout id is 0, and both getActivity and
 * sendToService return null.
 */
package ru.drarelor.merchant.view.pages.external_api;

import android.app.Activity;

import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.view.async.AAsyncActivity;

public class ExternalSettlementActivity extends AAsyncActivity {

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
    public ResponseBase sendToService(Object... objects) {
        return null;
    }

    @Override
    public void successResult(ResponseBase responseBase) {

    }
}
