/*
 * Uploads stored signatures in the background, one attempt per start. onStartCommand runs a single
 * PostMessageTask with this service as its IAsync, sendToService calls BillService.uploadSign, and
 * each of the success, fault and error callbacks stops the service. Further attempts come only
 * when BgSignTools.start starts it again.
 */
package ru.drarelor.merchant.utils.bg.bgsign;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.AppBase;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.async.IAsync;
import ru.drarelor.merchant.view.async.PostMessageTask;

public class BgSignService extends Service implements IAsync {

    private PostMessageTask task;


    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logger.log("BgSignService onStart");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent's action is read for the log only; it does not change what the service does.
        Logger.log("BgSignService onStartCommand flags=" + flags + ". action " + intent.getAction());

        return start();
    }

    private int start() {
        Logger.log("BgSignService started");

        execute();

        // START_REDELIVER_INTENT asks Android to restart the service after it is killed and
        // redeliver the last intent, so the upload is run again.
        return Service.START_REDELIVER_INTENT;
    }

    @Override
    public void showProgress() {

    }

    @Override
    public void dismissProgress() {

    }

    @Override
    public void execute(Object... objects) {
        // A new task is made on each call; the field holds only the latest one, for isInProgress.
        task = new PostMessageTask(this, getApplicationContext(), (AppBase) getApplication());
        task.execute(objects);
    }

    @Override
    public boolean isInProgress() {
        return task != null && task.isInProgress();
    }

    @Override
    public ResponseBase sendToService(Object... objects) {
        Logger.log("Upload sing start");

        BillService billService = new BillService(getApplicationContext());
        return billService.uploadSign();
    }

    @Override
    public void successResult(ResponseBase result) {
        // There is no timer here, so stopping on every outcome leaves no retry running.
        stopSelf();
    }

    @Override
    public void faultResult(ResponseBase result) {
        Logger.log("faultResult: " + (result != null ? result.toString() : "null"));
        stopSelf();
    }

    @Override
    public void errorResult(ResponseBase result) {
        Logger.log("errorResult: " + result.toString());
        stopSelf();
    }

    @Override
    public boolean checkResult(ResponseBase result) {
        // Both plain success and success_put_to_queue count as accepted.
        return APIResult.success.code == result.result.code
                || APIResult.success_put_to_queue.code == result.result.code;
    }

    @Override
    public void onDestroy() {
        Logger.log("BgSignService onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log("BgSignService onBind");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log("BgSignService onUnbind");
        return super.onUnbind(intent);
    }
}
