/*
 * Polls the server for this device's OFD registration status on a CountDownTimer and stops itself
 * once the answer is anything but NOT_REGISTERED. Each tick calls execute, which runs the request
 * through a PostMessageTask that calls sendToService and reports back through the IAsync
 * callbacks. The period is 30 seconds while the stored status is REGISTERED_UNDEFINED and 10
 * minutes otherwise. The first NOT_REGISTERED reply in the fast mode restarts the timer at the
 * slow period. The timer callbacks and the result callbacks share afterInit, skipOne and
 * checkTimer.
 */
package ru.drarelor.merchant.utils.bg.ofd;

import android.app.Service;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.IBinder;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.AppBase;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.secure.OFDRegStatusResponse;
import ru.drarelor.merchant.business.services.SecureServices;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.async.IAsync;
import ru.drarelor.merchant.view.async.PostMessageTask;

public class OFDRegStatusService extends Service implements IAsync {
    protected PostMessageTask task;
    private CountDownTimer checkTimer;
    private static final long liveTime = 10 * 60 * 1000; //10m - период запроса
    private static final long liveTimeAfterInit = 30 * 1000;//в случае первого включения!
    private String merchantId;
    private String device;
    private String hash;
    /**
     * Set just before a restart, so that the tick CountDownTimer fires at once on start is skipped
     * and the next request waits a full period.
     */
    private boolean skipOne = false;
    /**
     * True while polling at the 30-second period, and cleared after the first NOT_REGISTERED
     * reply.
     */
    private boolean afterInit;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("onStartCommand.OFDRegStatusService:flags=" + flags);
        merchantId = new Settings(getApplicationContext()).getMerchantId();
        device = new Settings(getApplicationContext()).getDeviceId();
        hash = intent.getStringExtra("hash");
        final OFDStatus _ofdStatus = new Settings(getApplicationContext()).getOFDRegStatus();
        // A stored REGISTERED_UNDEFINED selects the 30-second period, and any other stored status
        // polls every 10 minutes.
        afterInit = _ofdStatus == OFDStatus.REGISTERED_UNDEFINED;
        start();

        // If the process is killed, the system restarts the service with this same intent, so the
        // hash extra is read again.
        return START_REDELIVER_INTENT;
    }

    private synchronized void start() {
        final long t = afterInit ? liveTimeAfterInit : liveTime;
        Logger.log("OFDRegStatusService started with request period " + t + "мс");
        // Cancelling a running timer keeps a repeated start command from leaving two timers
        // polling at once.
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
        // The timer lasts 15 × 10 min = 150 minutes whatever t is, so polling ends then even
        // without a final status, because onFinish only logs. With t = 30 000 ms that allows up to
        // about 300 ticks.
        checkTimer = new CountDownTimer(15 * liveTime, t) {
            @Override
            public void onTick(long l) {
                Logger.log("OFDRegStatusService CountDownTimer onTick ");
                if (skipOne) {
                    skipOne = false;
                } else {
                    OFDRegStatusService.this.execute();
                }
                Logger.log("OFDRegStatusService CountDownTimer onTick done");
            }

            @Override
            public void onFinish() {
                Logger.log("OFDRegStatusService CountDownTimer onFinish");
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
        Logger.log("OFDRegStatusService onBind");
        return null;
    }

    @Override
    public void showProgress() {
    }

    public void dismissProgress() {
    }

    @Override
    public void execute(Object... param) {
        // A new task is built for each tick, so isInProgress reflects only the latest request.
        task = new PostMessageTask(this, getApplicationContext(), (AppBase) getApplication());
        task.execute(param);
    }

    @Override
    public boolean isInProgress() {
        return null != task && task.isInProgress();
    }

    @Override
    public ResponseBase sendToService(Object... param) {
        return new SecureServices(getApplicationContext()).getOFDRegStatus(merchantId, device, hash);
    }

    @Override
    public void successResult(ResponseBase responseBase) {
        // The cast relies on sendToService returning the response of getOFDRegStatus.
        OFDRegStatusResponse ofdRegStatusResponse = (OFDRegStatusResponse) responseBase;
        final OFDStatus _ofdStatus = ofdRegStatusResponse.ofd.status;
        Logger.log("OFD Status is " + _ofdStatus);
        // REGISTERED, NOT_REQUIRED and REGISTERED_UNDEFINED all end polling, and only
        // NOT_REGISTERED keeps it going.
        if (OFDStatus.NOT_REGISTERED != _ofdStatus) {
            OFDRegStatusService.this.stop();
            OFDRegStatusService.this.stopSelf();
            return;
        }

        //После первой проверки переходим на обычный период запроса, пропуская ближайший тик
        if (afterInit) {
            afterInit = false;
            OFDRegStatusService.this.stop();
            skipOne = true;
            OFDRegStatusService.this.start();
        }
    }

    @Override
    public void faultResult(ResponseBase responseBase) {
        // Failures are only logged, so the timer keeps running and the next tick retries.
        Logger.log("faultResult: " + (null != responseBase ? responseBase.toString() : "null"));
    }

    @Override
    public void errorResult(ResponseBase responseBase) {
        Logger.log("errorResult: " + responseBase.toString());
    }

    @Override
    public boolean checkResult(ResponseBase responseBase) {
        return (APIResult.success.code == responseBase.result.code || APIResult.success_put_to_queue.code == responseBase.result.code);
    }

    @Override
    public void onDestroy() {
        Logger.log("OFDRegStatusService onDestroy");
        // Cancelling here keeps pending ticks from calling into a destroyed service.
        stop();
        super.onDestroy();
    }


    @Override
    public boolean onUnbind(Intent intent) {
        Logger.log("OFDRegStatusService onUnbind");
        return super.onUnbind(intent);
    }
}
