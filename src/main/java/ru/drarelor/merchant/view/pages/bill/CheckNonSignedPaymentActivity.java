/*
 * Looks up a non-signed payment through StatisticsService and sends it to the signing screen. When
 * no network is available at start, it registers a connectivity receiver and runs the lookup once
 * a broadcast reports an available network. The receiver is unregistered after a successful answer
 * and in onDestroy, and the listening flag keeps the second of those calls from unregistering
 * twice. A PaymentDetailResponse fills the intent with the id, auth code and amount before
 * signing. Any other successful response asks the user to check the payment history and returns to
 * the payment type menu.
 */
package ru.drarelor.merchant.view.pages.bill;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.util.Date;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetail;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetailResponse;
import ru.drarelor.merchant.business.services.StatisticsService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.pages.secure.HashStore;

public class CheckNonSignedPaymentActivity extends AAsyncActivity {

    /**
     * Reruns the lookup when the connectivity broadcast reports an available network and no lookup
     * is running; it stops listening once a lookup has answered.
     */
    private BroadcastReceiver wifiChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The extras come from the system CONNECTIVITY_CHANGE broadcast, where the
            // "networkInfo" key holds a NetworkInfo parcelable.
            Bundle extras = intent.getExtras();
            NetworkInfo info = (NetworkInfo) extras.getParcelable("networkInfo");
            if (info == null) {
                Logger.log("Отсутствуют данные о сети");
            }
            else if (info.isAvailable() && !isInProgress()) {
                Logger.log("Wi-fi connection established");
                execute();
            }
            else {
                Logger.log("Wi-fi connection lost");
                ((TextView) findViewById(R.id.infoView)).setText(getString(R.string.network_is_not_available));
            }
        }
    };

    @Override
    protected void create() {
        if(!Network.networkIsAvailable(getActivity())) {
            // реагируем на изменения сетевого статуса
            IntentFilter intentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            // listening is set right after registering so that stopListening knows there is a
            // receiver to remove. unregisterReceiver throws IllegalArgumentException for a
            // receiver that is not registered.
            registerReceiver(wifiChangeReceiver, intentFilter);
            listening = true;
            // сообщаем, что сеть недоступна
            ((TextView) findViewById(R.id.infoView)).setText(getString(R.string.network_is_not_available));
        }
        else {
            execute();
        }
    }

    /** True while wifiChangeReceiver is registered. */
    private boolean listening;

    /**
     * Called from both successResult and onDestroy; the flag makes whichever call comes second do
     * nothing.
     */
    private void stopListening() {
        if (listening) {
            unregisterReceiver(wifiChangeReceiver);
            listening = false;
        }
    }

    @Override
    protected void onDestroy() {
        stopListening();
        super.onDestroy();
    }

    @Override
    protected int getLayout() {
        return R.layout.notify_act;
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.search);
    }

    @Override
    public void errorResult(ResponseBase base) {
        // A network-unavailable error only updates the text and leaves any registered receiver in
        // place, so the next connectivity broadcast retries. Other errors get the base handling.
        if (APIResult.network_is_not_available.code == base.result.code) {
            ((TextView) findViewById(R.id.infoView)).setText(getString(R.string.network_is_not_available));
        }
        else {
            super.errorResult(base);
        }
    }

    @Override
    public void successResult(ResponseBase base) {
        // Listening ends on any successful answer, whether a payment was found or not.
        stopListening();
        if (base instanceof PaymentDetailResponse) {
            PaymentDetail paymentDetail = ((PaymentDetailResponse) base).paymentDetail;
            getIntent().putExtra(Extras.paymentId, paymentDetail.id);
            getIntent().putExtra(Extras.authCode, paymentDetail.authCode);
            getIntent().putExtra(Extras.sum, paymentDetail.amount);
            ViewLocator.goToSign(getActivity(), getIntent());
        }
        else {
            Alert.show(
                getString(R.string.attention),
                getString(R.string.check_payment_in_history),
                getString(R.string.ok),
                new Handler() {
                    @Override
                    public void handleMessage(Message m) {
                        ViewLocator.goToPaymentTypeMenu(getActivity());
                        finish();
                    }
                },
                getActivity()
            );
        }
    }

    @Override
    public ResponseBase sendToService(Object... args) {
        // Both bounds come from one reading of the clock, so the query covers the range that
        // SystemTools.getStartTime and getEndTime compute around the current moment.
        Date d = new Date();
        return new StatisticsService(getApplicationContext()).getNonSignedPayment(
            settings.getDeviceId(),
            HashStore.getHash(getActivity()),
            SystemTools.getStartTime(d.getTime()),
            SystemTools.getEndTime(d.getTime())
        );
    }

    /**
     * Leaves the info text as it is; the result handlers replace it or leave the screen.
     */
    @Override
    public void dismissProgress() {

    }

    /**
     * The info text doubles as the progress indicator.
     */
    @Override
    public void showProgress() {
        ((TextView) findViewById(R.id.infoView)).setText(getString(R.string.please_wait));
    }

    @Override
    protected Activity getActivity() {
        return this;
    }
}
