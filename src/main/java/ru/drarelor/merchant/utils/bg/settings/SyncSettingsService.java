/*
 * Requests the application feature settings from SettingsService every 10 minutes, passing the
 * hash from the start intent, and stops itself after the first accepted response. Each timer tick
 * calls execute, which runs the request through a PostMessageTask that calls sendToService and
 * reports back through the IAsync callbacks. Faults and errors are only logged. Polling therefore
 * goes on until a success, until the service is destroyed or until the timer runs out.
 */
package ru.drarelor.merchant.utils.bg.settings;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.AppBase;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.services.SettingsService;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.async.IAsync;
import ru.drarelor.merchant.view.async.PostMessageTask;

public class SyncSettingsService extends Service implements IAsync {
    private CountDownTimer checkTimer;
    private static final long liveTime = 10 * 60 * 1000; //10m - период запроса
    private String hash;
    private PostMessageTask task;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("onStartCommand.SyncSettingsService:flags=" + flags);
        hash = intent.getStringExtra("hash");
        start();
        // If the process is killed, the system restarts the service with the same intent, so hash
        // is restored.
        return START_REDELIVER_INTENT;
    }

    private synchronized void start() {
        // Cancelling an existing timer keeps a repeated start command from running two polling
        // timers.
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
        // The timer runs 15 × 10 = 150 minutes. The first onTick comes right after start, so one
        // request goes out at once and then one every 10 minutes. After the timer ends, onFinish
        // only logs and no more requests are sent.
        checkTimer = new CountDownTimer(15 * liveTime, liveTime) {
            @Override
            public void onTick(long l) {
                Logger.log("SyncSettingsService CountDownTimer onTick ");
                SyncSettingsService.this.execute();
                Logger.log("SyncSettingsService CountDownTimer onTick done");
            }

            @Override
            public void onFinish() {
                Logger.log("SyncSettingsService CountDownTimer onFinish");
            }
        };
        checkTimer.start();
    }

    private synchronized void stop() {
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Logger.log("SyncSettingsService onBind");
        return null;
    }

    @Override
    public void showProgress() {
    }

    public void dismissProgress() {
    }

    @Override
    public void execute(Object... param) {
        task = new PostMessageTask(this, getApplicationContext(), (AppBase) getApplication());
        task.execute(param);
    }

    @Override
    public boolean isInProgress() {
        return null != task && task.isInProgress();
    }

    @Override
    public ResponseBase sendToService(Object... param) {
        return new SettingsService(getApplicationContext()).applicationFeatures(getApplicationContext(), hash);
    }

    @Override
    public void successResult(ResponseBase responseBase) {
        // The first accepted response ends the service, and its content is not read here.
        SyncSettingsService.this.stop();
        SyncSettingsService.this.stopSelf();
    }

    @Override
    public void faultResult(ResponseBase responseBase) {
        Logger.log("faultResult: " + (null != responseBase ? responseBase.toString() : "null"));
    }

    @Override
    public void errorResult(ResponseBase responseBase) {
        Logger.log("errorResult: " + responseBase.toString());
    }

    @Override
    public boolean checkResult(ResponseBase responseBase) {
        // A plain success and success_put_to_queue both count as accepted.
        return (APIResult.success.code == responseBase.result.code || APIResult.success_put_to_queue.code == responseBase.result.code);
    }

    @Override
    public void onDestroy() {
        Logger.log("SyncSettingsService onDestroy");
        // Cancelling the timer here keeps ticks from calling into a destroyed service.
        stop();
        super.onDestroy();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log("SyncSettingsService onUnbind");
        return super.onUnbind(intent);
    }
}
