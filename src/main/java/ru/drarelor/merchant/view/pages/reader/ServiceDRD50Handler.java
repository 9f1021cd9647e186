/*
 * Drives a card payment or refund on this reader by relaying between reader-service messages and
 * server calls. handleMessage reacts to whichever key the service's bundle holds, stores reader
 * data in the activity's intent and starts numbered server commands through icrBase.execute.
 * sendToService maps each number to a BillService or PaymentService call built from those intent
 * extras. successResult turns each server response into the next service command, screen state or
 * navigation, so the activity's intent is the shared state that carries serial, key versions and
 * paymentId between steps.
 */
package ru.drarelor.merchant.view.pages.reader;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.Def;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.AppListResponse;
import ru.drarelor.merchant.business.domain.bill.AuthEMVResponse;
import ru.drarelor.merchant.business.domain.bill.AuthTransaction;
import ru.drarelor.merchant.business.domain.bill.ConfirmAuthEMVResponse;
import ru.drarelor.merchant.business.domain.bill.ConfirmCardResponse;
import ru.drarelor.merchant.business.domain.bill.EmvInitResponse;
import ru.drarelor.merchant.business.domain.bill.RefundEmvResponse;
import ru.drarelor.merchant.business.domain.bill.SelectAppResponse;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.business.services.PaymentService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.geo.Loc;
import ru.drarelor.merchant.geo.LocationUtils;
import ru.drarelor.merchant.utils.IntentExtras;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.dialogs.RBChooser;
import ru.drarelor.merchant.view.components.notify.Notify;
import ru.drarelor.merchant.view.pages.secure.HashStore;

@SuppressWarnings({ "CanBeFinal", "ConstantConditions", "WeakerAccess" })
public class ServiceDRD50Handler extends Handler implements IServiceHandler {

    // Its intent is the shared store: handleMessage and successResult write reader and payment
    // extras into it, and sendToService reads them back for each server call.
    private final Activity activity;
    private final ICRBase icrBase;
    // Read once from the launch intent; its entryPoint, compared with API3, becomes the last
    // argument of every server call in sendToService.
    private final Def def;

    public ServiceDRD50Handler(ICRBase icrBase, Activity activity) {
        this.icrBase = icrBase;
        this.activity = activity;
        Logger.log("ServiceDRD50Handler created");
        def = getIntent().getParcelableExtra("def");
        assert def != null;
    }

    @Override
    public void handleMessage(Message msg) {
        // Each service message is told apart by which key its bundle holds; the branches are
        // tested in order and only the first match runs.
        Bundle bundle = msg.getData();
        if (bundle == null){
            return;
        }

        // Both key versions present marks the reader's key report: serial and key versions are
        // saved to the intent for the later calls, and code 0 is executed, the code sendToService
        // answers with emvInit.
        if (bundle.containsKey("aesKeyVersion") && bundle.containsKey("rsaKeyVersion")) {
            getIntent().putExtra("serialNumber", bundle.getString("serialNumber"));
            getIntent().putExtra("aesKeyVersion", bundle.getString("aesKeyVersion"));
            getIntent().putExtra("rsaKeyVersion", bundle.getString("rsaKeyVersion"));
            icrBase.showLoader(activity.getString(R.string.connecting_to_server));
            icrBase.execute(0);
        } else if (bundle.containsKey(Extras.track)) {
            getIntent().putExtra(Extras.track, bundle.getString(Extras.track));
            getIntent().putExtra("aesMsKeyVersion", bundle.getString("aesMsKeyVersion"));
            getIntent().putExtra("serialNumber", bundle.getString("serialNumber"));
            getIntent().putExtra("isStopped", true);
            icrBase.changeCurrentState(CardReaderActivityState.inProcess);
            icrBase.execute(2, bundle.getString(Extras.track));
        } else if (bundle.containsKey("aesKeyVersion")) {
            getIntent().putExtra(Extras.track, bundle.getString(Extras.track));
            getIntent().putExtra("aesKeyVersion", bundle.getString("aesKeyVersion"));
            getIntent().putExtra("rsaKeyVersion", bundle.getString("rsaKeyVersion"));
            getIntent().putExtra("serialNumber", bundle.getString("serialNumber"));
            ViewLocator.goToAuth(getActivity(), getIntent());
        } else if (bundle.containsKey("card_not_found")) {
            icrBase.changeCurrentState(CardReaderActivityState.plugCard);
        } else if (bundle.containsKey("aborted")) {
            icrBase.changeCurrentState(CardReaderActivityState.aborted);
        } else if (bundle.containsKey("errorRead")) {
            icrBase.sendCardReadersErrorStatistic();
            icrBase.changeCurrentState(CardReaderActivityState.errorRead);
        } else if (bundle.containsKey("response")) {
            icrBase.showLoader(getString(R.string.reading_card_please_wait));
            icrBase.execute(3, bundle.getString("response"));
        } else if (bundle.containsKey("responseAppList")) {
            icrBase.showLoader(getString(R.string.reading_card_please_wait));
            icrBase.execute(3, bundle.getString("responseAppList"));
        } else if (bundle.containsKey("responseSelectApp")) {
            icrBase.changeCurrentState(CardReaderActivityState.auth);
            if (icrBase.isRefund()) {
                icrBase.showLoader(getString(R.string.refund_please_wait));
                icrBase.execute(6, bundle.getString("responseSelectApp"));
            } else {
                icrBase.execute(5, bundle.getString("responseSelectApp"));
            }
        } else if (bundle.containsKey(Extras.confirmRefund)) {
            if (DefaultValue.doPrinting(getActivity(), icrBase.getDef())) {
                PaymentType paymentType = (PaymentType) getIntent().getSerializableExtra(Extras.paymentType);
                ReceiptType receiptType = PaymentType.cash.equals(paymentType) ? ReceiptType.refundCash : ReceiptType.refundCard;
                ViewLocator.goToPrintOrSendReceipt(getActivity(), getIntent(), true, DefaultValue.doPrinting(getActivity(), icrBase.getDef()), receiptType, null);
            } else {
                Alert.show(getString(R.string.attention), getString(R.string.refund_success), getString(R.string.ok), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        icrBase.finishActivity(APIResult.success);
                    }
                }, getActivity());
            }

        } else if (bundle.containsKey("confirm")) {
            // Code 1 reaches confirmAuthEmv, which also reads the paymentId saved when the
            // AuthEMVResponse arrived.
            icrBase.execute(1, bundle.getString("confirm"), true);
        } else if (bundle.containsKey("errorConfirm")) {
            icrBase.errorAfterAuth();
        }
        else if (bundle.containsKey("battery_level")) {
            // Builds text such as the low-battery string followed by " 15%" when the service sends
            // 15.
            Notify.showLong(getActivity(), getString(R.string.battery_level_low) + " " + bundle.getString("battery_level") + "%");
        }
    }

    String getString(int id) {
        return activity.getString(id);
    }

    // Returns the activity's current intent, so extras put through it are seen by later reads in
    // this class.
    Intent getIntent() {
        return activity.getIntent();
    }

    Activity getActivity() {
        return activity;
    }

    @Override
    public ResponseBase sendToService(Object... params) {
        ResponseBase responseBase = null;
        int command = (int) params[0];

        Logger.log("sendToService command " + command);

        Settings settings = icrBase.getSettings();

        switch (command) {
            // Opens the EMV session with the amount (0 when the sum extra is missing), the
            // description and the serial and key versions saved from the key-report message.
            case 0:
                responseBase = new BillService(getActivity().getApplicationContext()).
                        emvInit(settings.getDeviceId(),
                                HashStore.getHash(getActivity()),
                                getIntent().getDoubleExtra(Extras.sum, 0),
                                IntentExtras.getDescription(activity.getApplicationContext(), getIntent()),
                                getIntent().getStringExtra("serialNumber"),
                                getIntent().getStringExtra("aesKeyVersion"),
                                getIntent().getStringExtra("rsaKeyVersion"),
                                def.entryPoint == EntryPoint.API3);

                break;
            case 1:
                responseBase = new BillService(getActivity().getApplicationContext()).
                        confirmAuthEmv(settings.getDeviceId(),
                                HashStore.getHash(getActivity()),
                                (String) params[1],
                                getIntent().getStringExtra(Extras.paymentId),
                                getIntent().getStringExtra("serialNumber"),
                                getIntent().getStringExtra("aesKeyVersion"),
                                getIntent().getStringExtra("rsaKeyVersion"),
                                def.entryPoint == EntryPoint.API3);
                break;
            // Magnetic-stripe confirmation: uses aesMsKeyVersion rather than the AES/RSA pair,
            // plus the demo flag (false when absent) and the configured reader type.
            case 2:
                responseBase = new BillService(getActivity().getApplicationContext()).
                        confirmCard(settings.getDeviceId(),
                                HashStore.getHash(getActivity()),
                                (String) params[1],
                                getIntent().getBooleanExtra(Extras.demo, false),
                                settings.getReaderType(),
                                getIntent().getStringExtra("serialNumber"),
                                getIntent().getStringExtra("aesMsKeyVersion"),
                                def.entryPoint == EntryPoint.API3);
                break;
            case 3:
                responseBase = new BillService(getActivity().getApplicationContext()).
                        appList(settings.getDeviceId(),
                                HashStore.getHash(getActivity()),
                                (String) params[1],
                                getIntent().getStringExtra("serialNumber"),
                                getIntent().getStringExtra("aesKeyVersion"),
                                getIntent().getStringExtra("rsaKeyVersion"),
                                def.entryPoint == EntryPoint.API3);
                break;
            // params[1] is the application index chosen in successResult's chooser, unboxed as
            // Integer.
            case 4:
                responseBase = new BillService(getActivity().getApplicationContext()).
                        selectApp(settings.getDeviceId(),
                                HashStore.getHash(getActivity()),
                                (Integer) params[1],
                                getIntent().getStringExtra("serialNumber"),
                                getIntent().getStringExtra("aesKeyVersion"),
                                getIntent().getStringExtra("rsaKeyVersion"),
                                def.entryPoint == EntryPoint.API3);
                break;
            case 5:
                // The current location's lat and lon go into the authorization request with the
                // amount and description; the vat extra is used when present, else DefaultValue's
                // rate.
                Loc loc = LocationUtils.getCurrentLocation(getActivity().getApplicationContext());

                responseBase = new BillService(getActivity().getApplicationContext()).
                        authEmvData(settings.getDeviceId(),
                                HashStore.getHash(getActivity()),
                                (String) params[1],
                                getIntent().getStringExtra("serialNumber"),
                                getIntent().getStringExtra("aesKeyVersion"),
                                getIntent().getStringExtra("rsaKeyVersion"),
                                getIntent().getDoubleExtra(Extras.sum, 0),
                                IntentExtras.getDescription(activity.getApplicationContext(), getIntent()),
                                loc.lat,
                                loc.lon,
                                2,
                                getIntent().getIntExtra("vat", DefaultValue.getValueAddedTaxRate(getActivity())),
                                def.entryPoint == EntryPoint.API3);
                break;
            case 6:
                // Refund goes through PaymentService, using the paymentId already in the intent
                // and the reader's data in params[1].
                responseBase = new PaymentService(getActivity().getApplicationContext()).
                        refundWithCardEmv(
                                getIntent().getStringExtra(Extras.paymentId),
                                settings.getDeviceId(),
                                HashStore.getHash(getActivity()),
                                getIntent().getDoubleExtra(Extras.sum, 0),
                                IntentExtras.getDescription(activity.getApplicationContext(), getIntent()),
                                (String) params[1],
                                getIntent().getStringExtra("serialNumber"),
                                getIntent().getStringExtra("aesKeyVersion"),
                                getIntent().getStringExtra("rsaKeyVersion"),
                                2,
                                def.entryPoint == EntryPoint.API3
                        );
                break;
            default:
                break;
        }

        return responseBase;
    }

    @Override
    public void successResult(ResponseBase response) {
        if (response instanceof ConfirmCardResponse) {
            icrBase.changeCurrentState(CardReaderActivityState.confirm);
            icrBase.confirmCardNumber(((ConfirmCardResponse) response).card.cardType, ((ConfirmCardResponse) response).card.lastFourDigits);
        } else if (response instanceof EmvInitResponse) {
            icrBase.changeCurrentState(CardReaderActivityState.inProcess);
            icrBase.showLoader(getString(R.string.reading_card_please_wait));
            Logger.log("got EmvInitResponse");
            icrBase.sendMessageToService("command", ((EmvInitResponse) response).command);
        } else if (response instanceof AuthEMVResponse) {
            Logger.log("got AuthEMVResponse");
            getIntent().putExtra(Extras.paymentId, ((AuthEMVResponse) response).authEmv.id);
            getIntent().putExtra(Extras.authCode, ((AuthEMVResponse) response).authEmv.authCode);
            icrBase.sendMessageToService("authEmvResponse", ((AuthEMVResponse) response).authEmv.emv);
        } else if (response instanceof AppListResponse) {
            Logger.log("got AppListResponse");
            final AppListResponse appListResponse = (AppListResponse) response;
            // With one or more applications the user picks one: the chosen index runs code 4
            // (selectApp), and cancel goes back to the make-payment screen. A null or empty list
            // skips the chooser and sends the list's own command straight to authorization or
            // refund.
            if (appListResponse.appCard != null && appListResponse.appCard.size() > 0) {
                RBChooser.show(getActivity(), appListResponse.appCard, getString(R.string.reader_select_card_app), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        int index = msg.getData().getInt("index");
                        Logger.log("selected " + index);
                        icrBase.execute(4, index);
                    }
                }, new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        ViewLocator.goToMakePayment(getActivity());
                    }
                }, getString(R.string.continue_cap), getString(R.string.cancel_transaction), false);
            } else {
                icrBase.changeCurrentState(CardReaderActivityState.auth);
                if (icrBase.isRefund()) {
                    icrBase.showLoader(getString(R.string.refund_please_wait));
                    icrBase.execute(6, appListResponse.command);
                } else {
                    icrBase.execute(5, appListResponse.command);
                }
            }
        } else if (response instanceof SelectAppResponse) {
            Logger.log("got SelectAppResponse");
            SelectAppResponse selectAppResponse = (SelectAppResponse) response;
            icrBase.sendMessageToService("selectApp", selectAppResponse.command);
        } else if (response instanceof ConfirmAuthEMVResponse) {
            Logger.log("got ConfirmAuthEMVResponse");
            ConfirmAuthEMVResponse confirmAuthEMVResponse = (ConfirmAuthEMVResponse) response;
            // sign opens the signature screen and receipt the receipt screen with
            // ReceiptType.card; any other value, null included, shows a not-approved alert that
            // finishes with payment_not_confirmed.
            if (confirmAuthEMVResponse.authEmv == AuthTransaction.sign) {
                ViewLocator.goToSign(getActivity(), getIntent());
            } else if (confirmAuthEMVResponse.authEmv == AuthTransaction.receipt) {
                ViewLocator.goToPrintOrSendReceipt(getActivity(), getIntent(), true, DefaultValue.doPrinting(getActivity(), icrBase.getDef()), ReceiptType.card, null);
            } else {
                Alert.show(getString(R.string.attention), getString(R.string.payment_dont_aprooved), getString(R.string.ok), new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        icrBase.finishActivity(APIResult.payment_not_confirmed);
                    }
                }, getActivity());
            }
        } else if (response instanceof RefundEmvResponse) {
            // The refund's EMV data is passed back to the reader service under the
            // refundEmvResponse key.
            icrBase.sendMessageToService("refundEmvResponse", ((RefundEmvResponse) response).refundModel.emvData);
        }
    }
}
