/*
 * Uploads stored emergency cash payments in the background and keeps retrying on a timer until
 * none are left. onStartCommand starts a CountDownTimer whose ticks each run a new PostMessageTask
 * with this service as its IAsync, and sendToService does the upload through BillService. The
 * result callbacks set the app mode from the count of payments still unsent. They stop the timer
 * and the service when that count is zero, on a fault, or when the network is gone.
 */
package ru.drarelor.merchant.utils.bg.bgpayment;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.AppBase;
import ru.drarelor.merchant.AppMode;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.UploadPayCashResponse;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.async.IAsync;
import ru.drarelor.merchant.view.async.PostMessageTask;

public class BgEmergencyPaymentService extends Service implements IAsync {

    // Интервал между попытками отправки
    private static final long liveTime = 120000;

    /**
     * Kept so stopScheduler can cancel it from stopService and onDestroy; it is set to null once
     * cancelled, so a second cancel is skipped.
     */
    private CountDownTimer scheduler;
    private PostMessageTask task;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("onStartCommand.BgEmergencyPaymentService:flags=" + flags);
        return startScheduler();
    }

    private int startScheduler() {
        Logger.log("BgEmergencyPaymentService started");

        // A 20-minute timer that ticks every 2 minutes gives about ten upload attempts per start;
        // onFinish stops the service, so the next start begins a new timer.
        scheduler = new CountDownTimer(20 * 60 * 1000, liveTime) {

            public void onTick(long millisUntilFinished) {
                Logger.log("CountDownTimer onTick ");

                execute();

                Logger.log("CountDownTimer onTick done");
            }

            public void onFinish() {
                Logger.log("CountDownTimer onFinish");
                stopService();
            }
        };
        scheduler.start();

        // Sends once right away; the timer's first onTick comes at once too, so two uploads start.
        execute();

        // START_REDELIVER_INTENT asks Android to restart the service after it is killed and hand
        // back the last intent, which starts a new timer.
        return Service.START_REDELIVER_INTENT;
    }

    private void stopScheduler() {
        if (scheduler != null) {
            scheduler.cancel();
            scheduler = null;
        }
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void dismissProgress() {

    }

    @Override
    public void execute(Object... objects) {
        // Each call replaces the field, so isInProgress reports only on the most recent task.
        task = new PostMessageTask(this, getApplicationContext(), (AppBase) getApplication());
        task.execute(objects);
    }

    @Override
    public boolean isInProgress() {
        return task != null && task.isInProgress();
    }

    @Override
    public ResponseBase sendToService(Object... objects) {
        BillService billService = new BillService(getApplicationContext());
        return billService.uploadCashPayments();
    }

    @Override
    public void successResult(ResponseBase result) {
        UploadPayCashResponse res = (UploadPayCashResponse) result;

        // Zero unsent payments means the upload cleared the queue, so the app goes back to
        // standard mode and the service stops. Otherwise the app stays in emergency mode and the
        // timer keeps running, so the next tick retries.
        if (res.errorSendCount == 0) {
            new Settings(getApplicationContext()).setAppMode(AppMode.standard);
            stopService();
        } else {
            new Settings(getApplicationContext()).setAppMode(AppMode.emergency);
            Logger.log("Need to send " + res.errorSendCount + " emergency payment(s)");
        }
    }

    @Override
    public void faultResult(ResponseBase result) {
        Logger.log("BgEmergencyPaymentService faultResult: " + (result != null ? result.toString() : "null"));
        stopService();
    }

    @Override
    public void errorResult(ResponseBase result) {
        Logger.log("BgEmergencyPaymentService errorResult: " + result.toString());

        // Only a missing network ends the service; any other error code leaves the timer to retry
        // on its next tick.
        if (APIResult.network_is_not_available.code == result.result.code) {
            stopService();
        }
    }

    @Override
    public boolean checkResult(ResponseBase result) {
        // The success_put_to_queue code is accepted alongside plain success.
        return APIResult.success.code == result.result.code
                || APIResult.success_put_to_queue.code == result.result.code;
    }

    private void stopService() {
        stopScheduler();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        Logger.log("BgEmergencyPaymentService onDestroy");
        stopScheduler();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log("BgEmergencyPaymentService onBind");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log("BgEmergencyPaymentService onUnbind");
        return super.onUnbind(intent);
    }
}
