/*
 * Runs a card payment or refund against a background card-reader service and turns its replies
 * into screen states. The configured reader type picks a pair of handlers. bindService passes a
 * Messenger that wraps the service handler, so the service can reply. conn keeps a Messenger to
 * the service that sendMessageToService uses to send commands. changeCurrentState is the single
 * place that moves the screen between CardReaderActivityState values. It saves each accepted state
 * in the intent and calls subclass hooks. The service is bound and the headset-plug receiver
 * registered in onResume, and both are undone in onPause. Error replies are matched to known
 * results and then end in an alert, a navigation, or a result returned to a calling app.
 */
package ru.drarelor.merchant.view.pages.reader;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.IApp;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.Def;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.common.utils.Msg;
import ru.drarelor.merchant.decoder.HeadsetStateReceiver;
import ru.drarelor.merchant.geo.LocationService;
import ru.drarelor.merchant.utils.ServiceTools;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.ga.Analytics;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.dialogs.WaitTimeoutAlert;
import ru.drarelor.merchant.view.pages.statistic.StatisticType;

public abstract class CardReaderBaseActivity extends AAsyncActivity implements ICardReader, ICRBase {

    /**
     * Null until the first changeCurrentState, which create() makes readerNotFound.
     */
    protected CardReaderActivityState currentState;
    /**
     * Registered again in every onResume and unregistered in onPause.
     */
    private HeadsetStateReceiver dongleListener;
    /**
     * Stays null when the reader type matches none of the three known types.
     */
    private IServiceHandler handler;

    /**
     * Set when the service connects and cleared when it disconnects; until then, sends fail and
     * trigger a rebind.
     */
    Messenger messenger = null;
    /**
     * Receives dongle-ready messages from setDongleReady.
     */
    private Handler initHandler;


    @Override
    public CardReaderActivityState getCurrentState() {
        return currentState;
    }

    @Override
    public Settings getSettings() {
        return settings;
    }

    @Override
    public Handler getHandler() {
        // The cast requires every IServiceHandler created in createHandlers() to be a Handler,
        // since bindService wraps it in a Messenger. A reader chosen after create() gets its
        // handlers here.
        if (handler == null) createHandlers();
        return (Handler) handler;
    }

    @Override
    public Def getDef() {
        return def;
    }

    @Override
    public boolean isRefund() {
        return getIntent().hasExtra(Extras.paymentId);
    }

    @Override
    public void changeCurrentState(CardReaderActivityState state) {
        // A repeated state is ignored, so its hook does not run twice.
        if (currentState == state) {
            return;
        }
        // This runs before the guard below, so every new state except errorRead and plugCard calls
        // updateTouchTime, even one that is then refused.
        if (!CardReaderActivityState.errorRead.equals(state)
                && !CardReaderActivityState.plugCard.equals(state)) {
            ((IApp) getApplication()).updateTouchTime();
        }
        // Confirm is final: no later state is accepted. An errorRead that arrives while still in
        // readerNotFound is dropped, so readerNotFound then errorRead stays on readerNotFound,
        // while readerNotFound then readCard proceeds.
        if (CardReaderActivityState.confirm.equals(currentState)
                || (CardReaderActivityState.readerNotFound.equals(currentState)
                && CardReaderActivityState.errorRead.equals(state))) {
            return;
        }
        Logger.log("Change state: " + state);
        // Saving the state in the intent carries it along with the intent to later screens.
        getIntent().putExtra("state", state);
        currentState = state;

        if (CardReaderActivityState.readerNotFound.equals(currentState)) {
            readerNotFound();
        } else if (CardReaderActivityState.readCard.equals(currentState)) {
            readCard();

        } else if (CardReaderActivityState.connectingToReader.equals(currentState)) {

            // A DRD50 reader skips the "connecting" loader and goes straight to the card prompt.
            if (settings.getReaderType() == ReaderType.drd50.value()) {
                readCard();
            } else {
                showLoader(getString(R.string.connecting_to_reader));
            }
        } else if (CardReaderActivityState.inProcess.equals(currentState)) {
            prepareToConfirm();

        } else if (CardReaderActivityState.confirm.equals(currentState)) {
            showResult();

        } else if (CardReaderActivityState.plugCard.equals(currentState)) {
            // A DRD50 reader must be told to wait for a card before the prompt is shown.
            if (settings.getReaderType() == ReaderType.drd50.value()) {
                sendMessageToService("waitForCard", "waitForCard");
            }
            readCard();

        } else if (CardReaderActivityState.errorRead.equals(currentState)
                || CardReaderActivityState.aborted.equals(currentState)) {
            // After a read error or an abort, a DRD50 reader is restarted with "start" before the
            // prompt returns.
            if (settings.getReaderType() == ReaderType.drd50.value()) {
                sendMessageToService("start", "start");
            }
            readCard();

        } else if (CardReaderActivityState.errorConnected.equals(currentState)) {
            String msg = getString(R.string.cannot_connect_to_reader_try_again);
            // Pressing OK calls start(), which sends "start" to the service for a new attempt.
            Alert.show(getString(R.string.attention), msg, getString(R.string.ok), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    start();
                }
            }, getActivity());

        } else if (CardReaderActivityState.auth.equals(currentState)) {
            // A refund needs no signature, so it shows a wait loader; a sale asks the customer to
            // sign.
            if (isRefund()) {
                showLoader(getString(R.string.refund_please_wait));
                ((TextView) findViewById(R.id.authInfo)).setText(R.string.refund_please_wait);
            } else {
                TextView textView = findViewById(R.id.authInfo);
                textView.setText(R.string.need_to_sign);
            }
        }
    }

    @Override
    public void start() {
        sendMessageToService("start", "start");
    }

    protected abstract void initReaderActivity();

    protected abstract void initPage();

    @Override
    protected void restore() {
        // After the base restore, the screen always leaves through goHome.
        super.restore();
        goHome();
    }

    @Override
    protected void create() {
        Logger.log("Create CardReaderBaseActivity");
        try {
            // Wakes the screen and keeps it on while waiting for a card; a failure here is only
            // logged.
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } catch (Exception ex) {
            Logger.log(ex.getMessage());
        }

        // Settings must exist before createHandlers and the subclass init, since both read the
        // reader type.
        settings = new Settings(getActivity());
        createHandlers();

        // The order matters: views must be bound before initPage fills the header and before
        // readerNotFound changes their visibility.
        initReaderActivity();
        initPage();
        changeCurrentState(CardReaderActivityState.readerNotFound);

    }

    /**
     * The reader type is compared with ordinal() here but with value() elsewhere, and the two
     * must agree. No reader chosen yet (-1) leaves handler and initHandler null until the chooser
     * is answered.
     */
    private void createHandlers() {
        // Leaves both handlers untouched when the type matches nothing, so getHandler may return
        // null.
        int readerType = settings.getReaderType();
        if (ReaderType.symeVan.ordinal() == readerType) {
            initHandler = new InitSymeVanHandler(this, getActivity());
            handler = new ServiceSymeVanHandler(this, getActivity());
        } else if (ReaderType.drd50.ordinal() == readerType) {
            initHandler = new InitReaderHandler(this);
            handler = new ServiceDRD50Handler(this, getActivity());
        } else if (ReaderType.kmReader.ordinal() == readerType) {
            initHandler = new InitReaderHandler(this);
            handler = new ServiceKorundMHandler(this, getActivity());
        }
    }

    @Override
    protected void successSetupReaderType() {
        bindService();
    }

    @Override
    protected String getTopBarTitle() {
        // Demo wins over refund; for example a demo refund still shows the demo title. getExtras()
        // must not be null here.
        return getIntent().getExtras().containsKey(Extras.demo) ? getString(R.string.demo_payment_title) : isRefund() ? getString(R.string.refund_caption) : getString(R.string.payment_title);
    }

    @Override
    protected int getLayout() {
        return ((IApp) getApplication()).getILayoutMapper().getCardReader(getActivity());
    }

    @Override
    public void setDongleReady(boolean state) {
        if (initHandler != null) {
            // The message code is 1 for ready and 0 for not ready; nothing is sent before
            // initHandler exists.
            Message msg = initHandler.obtainMessage(state ? 1 : 0);
            initHandler.sendMessage(msg);
        }
    }

    protected void prepareToConfirm() {
        // Hides any wait-timeout alert and shows the "reading, please wait" loader.
        WaitTimeoutAlert.hide();
        showLoader(getString(R.string.reading_please_wait));
    }

    protected boolean readCard() {
        WaitTimeoutAlert.hide();
        // Subclasses call this first and change no views when it returns false.
        return !getIntent().getBooleanExtra("isStopped", false);
    }

    protected void readerNotFound() {
        WaitTimeoutAlert.hide();
    }

    protected void showResult() {
    }

    @Override
    protected void onPause() {
        // An exception from either call is logged and the pause still goes on.
        try {
            unregisterReceiver(dongleListener);
            unbindService(conn);
        } catch (Exception ex) {
            Logger.log(ex);
        }
        Logger.log("CardReaderBaseActivity onPause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        Logger.log("CardReaderBaseActivity onResume");
        super.onResume();

        // Binds again on every resume, matching the unbind in onPause.
        bindService();

        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        dongleListener = new HeadsetStateReceiver((ICardReader) getActivity());
        registerReceiver(dongleListener, filter);
    }

    private void bindService() {
        // With no handler there is nothing for the service to reply to, so the bind is skipped.
        if (getHandler() == null) return;
        Intent intent = new Intent(getActivity(), ((IApp) getApplication()).getIIntentCreator().getCardReaderService(getActivity()));
        Messenger messenger = new Messenger(getHandler());
        // The service reads the "MESSENGER" extra to find where to send its replies.
        intent.putExtra("MESSENGER", messenger);
        bindService(intent, conn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void dismissProgress() {
    }

    @Override
    public ResponseBase sendToService(Object... data) {
        ServiceTools.startStopService(getApplicationContext(), false, ServiceTools.LOCATION_SERVICE_ACTION(getActivity()), LocationService.class);
        // The reply comes from the reader-specific handler, so this needs handler to be non-null.
        return handler.sendToService(data);
    }

    @Override
    public void faultResult(ResponseBase res) {
        // Clearing the track and isStopped lets the next readCard show its prompt again.
        getIntent().putExtra(Extras.track, (String) null);
        getIntent().putExtra("isStopped", false);
        Settings settings = new Settings(getActivity());
        // A fresh Settings is read here. DRD50 goes to aborted, which restarts the service; other
        // readers go back to readCard.
        if (settings.getReaderType() == ReaderType.drd50.value()) {
            changeCurrentState(CardReaderActivityState.aborted);
        } else {
            changeCurrentState(CardReaderActivityState.readCard);
        }
        super.faultResult(res);
    }

    @Override
    public void errorResult(final ResponseBase res) {
        getIntent().putExtra(Extras.track, (String) null);
        getIntent().putExtra("isStopped", false);
        // For codes 0 and 20 a result whose text matches a known one is replaced by that constant,
        // so the equals checks below match. For example, code 0 with the card_blocked text becomes
        // card_blocked.
        if (res.result.code == 0
                || res.result.code == 20) {
            if (APIResult.card_blocked.text.equals(res.result.text)) {
                res.result = APIResult.card_blocked;
            } else if (APIResult.payment_limited.text.equals(res.result.text)) {
                res.result = APIResult.payment_limited;
            } else if (APIResult.payment_cannot_processing.equals(res.result)) {
                res.result = APIResult.payment_cannot_processing;
            } else if (APIResult.payment_month_limited.text.equals(res.result.text)) {
                res.result = APIResult.payment_month_limited;
            } else if (APIResult.reader_not_identify.text.equals(res.result.text)) {
                res.result = APIResult.reader_not_identify;
            }
        }
        // The API3 entry point gets the short path unless error correction inside the app is
        // enabled.
        if (def.entryPoint == EntryPoint.API3 && !DefaultValue.isErrorCorrectonInApp(getApplicationContext())) {
            errorResultAPI3(res);
        } else {
            errorResultCommon(res);
        }
    }

    private void errorResultAPI3(ResponseBase res) {
        // In API3 only a timeout during a sale's signature step is checked as an unsigned payment;
        // every other error ends the screen.
        if (res.result.code == APIResult.connection_timeout.code && CardReaderActivityState.auth.equals(currentState) && !isRefund()) {
            errorAfterAuth();
        } else {
            finishActivity(res.result);
        }
    }

    private void errorResultCommon(final ResponseBase res) {
        Logger.log("errorResultCommon " + res);
        if (APIResult.reader_not_init.equals(res.result)) {
            Alert.show(getString(R.string.attention), getString(R.string.reader_not_init), getString(R.string.ok), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ViewLocator.goToConfigReader(getActivity(), true);
                }
            }, getActivity());

        } else if (APIResult.need_reactivation.equals(res.result)) {
            Alert.show(getString(R.string.attention), res.result.text, getString(R.string.ok), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // When another app started this screen (a "packageName" extra), it gets the
                    // result back; otherwise the user is sent to activation.
                    if (getIntent().hasExtra("packageName")) {
                        finishActivity(res.result);
                    } else {
                        ViewLocator.goToActivation(getActivity(), false);
                    }
                }
            }, getActivity());

        } else if (APIResult.reader_not_identify.equals(res.result)
                || APIResult.wrong_payment_status.equals(res.result)
                || APIResult.cannot_make_refund.equals(res.result)) {
            Alert.show(getString(R.string.attention), res.result.text, getString(R.string.ok), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    finishActivity(res.result);
                }
            }, getActivity());

        } else if (APIResult.payment_repeated_see_in_history.equals(res.result)) {
            Alert.show(getString(R.string.attention), res.result.text, getString(R.string.ok), new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    ViewLocator.goToPaymentTypeMenu(getActivity());
                }
            }, getActivity());

        } else if (res.result.code == APIResult.connection_timeout.code
                && CardReaderActivityState.auth.equals(currentState)) {
            if (!isRefund()) {
                errorAfterAuth();
            } else {
                errorAfterRefund();
            }
        } else {
            // DRD50 shows the error first. Card, limit and merchant-lock results end the screen;
            // any other result aborts and restarts reading. Other readers go back to readCard and
            // let the base show the error.
            if (settings.getReaderType() == ReaderType.drd50.value()) {
                Alert.show(getString(R.string.attention), res.result.text, getString(R.string.ok), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        if (APIResult.transaction_aborted_by_card.equals(res.result)
                                || APIResult.card_blocked.equals(res.result)
                                || APIResult.payment_limited.equals(res.result)
                                || APIResult.payment_cannot_processing.equals(res.result)
                                || APIResult.payment_month_limited.equals(res.result)
                                || APIResult.merchant_payment_locked.equals(res.result)) {
                            finishActivity(res.result);
                        } else {
                            changeCurrentState(CardReaderActivityState.aborted);
                        }
                    }
                }, getActivity());
            } else {
                changeCurrentState(CardReaderActivityState.readCard);
                super.errorResult(res);
            }
        }
    }

    @Override
    public void errorAfterAuth() {
        ViewLocator.goToCheckNonSignedPayment(getActivity());
    }

    @Override
    public void errorAfterRefund() {
        Alert.show(getString(R.string.attention), getString(R.string.check_refund_in_history), getString(R.string.ok), new Handler() {
            @Override
            public void handleMessage(Message msg) {
                ViewLocator.goToPayments(getActivity(), StatisticType.refunds);
            }
        }, getActivity());
    }

    @Override
    public void successResult(ResponseBase res) {
        // Success replies are handled wholly by the reader-specific handler.
        handler.successResult(res);
    }

    @Override
    public void sendMessageToService(String code, String msg) {
        Logger.log("sendMessageToService " + code + " " + msg);
        try {
            // Before connection messenger is null; the exception is logged, this message is
            // dropped and the service is bound again.
            messenger.send(Msg.get(code, msg));
        } catch (Exception ex) {
            Logger.log("cannot send message to CardReaderService: " + ex.getMessage());
            bindService();
        }
    }

    // ServiceConnection
    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            messenger = new Messenger(service);
            Logger.log("onServiceConnected");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            messenger = null;
            Logger.log("onServiceDisconnected");
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Logger.log("PayActivity onKeyDown " + keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                Logger.log("PayActivity onKeyDown BACK");
                // When launched by another app, Back returns cancel_operation, except during auth
                // or inProcess, where the key is consumed and nothing happens.
                if (getIntent().hasExtra("packageName")) {
                    if (!CardReaderActivityState.auth.equals(currentState)
                            && !CardReaderActivityState.inProcess.equals(currentState)) {
                        setResult(APIResult.cancel_operation.code, getIntent());
                        finish();
                    }
                } else if (CardReaderActivityState.auth.equals(currentState)) {
                    String msg = isRefund() ? getString(R.string.complete_refund) : getString(R.string.complete_payment);
                    Alert.show(getString(R.string.attention), msg, getString(R.string.ok), null, getActivity());
                } else {
                    return super.onKeyDown(keyCode, event);
                }
                break;
            case KeyEvent.KEYCODE_SEARCH:
                // The search key is consumed and ignored.
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    @Override
    public void sendCardReadersErrorStatistic() {
        Analytics analytics = Analytics.getInstance(this);
        int readerType = settings.getReaderType();
        // The reader type number is turned into its enum for both the Analytics event and the log
        // line.
        analytics.send("Read error: " + ReaderType.valueOf(readerType));
        Log.e("Read error", "" + ReaderType.valueOf(readerType));
    }


    @Override
    public void finishActivity(APIResult result) {
        // A calling app gets the result code and the "errorResult" extra on the base class's
        // intent field; the app's own flow returns home instead.
        if (getIntent().hasExtra("packageName")) {
            intent.putExtra("errorResult", result.getAER());
            setResult(result.code, intent);
            finish();
        } else {
            goHome();
        }
    }
}
