/*
 * Serves requests that other apps send as intents. It checks activation, the caller's package name
 * and the PIN, then branches on the intent action: payments open a payment screen, while view,
 * cancel, return and settlement call the server through execute() and sendToService(). Parameters,
 * open and close answer more directly. Answers come back in two ways: server answers reach
 * successResult or errorResult, which branch on the saved action, and screen answers reach
 * onActivityResult, which branches on the request code. The inProgress flag and the saved request
 * fields go into the instance state, so a recreated activity waits for its pending answer instead
 * of starting the request again.
 */
package ru.drarelor.merchant.view.pages.external_api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import ru.drarelor.api.APICancelPaymentResult;
import ru.drarelor.api.APIErrorResult;
import ru.drarelor.api.APIGetParametersResult;
import ru.drarelor.api.APIPaymentResult;
import ru.drarelor.api.APIResult;
import ru.drarelor.api.APIReturnPaymentResult;
import ru.drarelor.api.APISettlementResult;
import ru.drarelor.api.APIViewPaymentResult;
import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.IApp;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.RefundApi3;
import ru.drarelor.merchant.business.domain.bill.RefundResponseApi3;
import ru.drarelor.merchant.business.domain.bill.VoidResponse;
import ru.drarelor.merchant.business.domain.statistic.ApprovedResponseApi3;
import ru.drarelor.merchant.business.domain.statistic.Payment;
import ru.drarelor.merchant.business.domain.statistic.PaymentApi3;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetailApi3;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetailResponseApi3;
import ru.drarelor.merchant.business.domain.statistic.ReceiptTextApi3;
import ru.drarelor.merchant.business.domain.statistic.ReturnDetailApi3;
import ru.drarelor.merchant.business.domain.statistic.StatisticResponse;
import ru.drarelor.merchant.business.domain.statistic.StatisticsRefundsResponseApi3;
import ru.drarelor.merchant.business.services.PaymentService;
import ru.drarelor.merchant.business.services.StatisticsService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.bg.ofd.OFDRegStatusService;
import ru.drarelor.merchant.utils.bg.settings.SyncSettingsService;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.pages.secure.HashStore;
import ru.drarelor.merchant.view.pages.statistic.StatisticType;

/**
 * Entry point for the external "ru.drarelor.*" intent API. It checks activation and PIN, dispatches
 * on the intent action, and always ends by finishing with a result code plus a "result" extra.
 * Server calls go through execute()/sendToService(); screen flows are started with the API3_*
 * request codes and come back through onActivityResult().
 */
public class ExternalQueryProvider extends AAsyncActivity {

    /**
     * The REQ_* codes go in as the first execute() parameter, and sendToService reads them to
     * choose the server call. The API3_* codes are request codes handed to ViewLocator and matched
     * again in onActivityResult. The two groups share no values, so one integer never means two
     * things.
     */
    public static final int REQ_HISTORY_REFUNDS = 303;
    public static final int REQ_HISTORY_APPROVED = 302;
    public static final int REQ_VIEW_PAYMENT = 301;
    public static final int REQ_HISTORY_CASH_APPROVED = 304;
    public static final int REQ_HISTORY_CASH_REFUNDS = 305;
    public static final int API3_PAYMENT = 201;
    public static final int API3_CASH_PAYMENT = 202;
    public static final int API3_CANCEL_PAYMENT = 203;
    public static final int API3_RETURN_PAYMENT = 204;
    public static final int API3_OPEN = 205;
    public static final int REQ_CANCEL_PAYMENT = 306;
    public static final int REQ_RETURN_PAYMENT = 307;

    /**
     * Keys for the instance-state bundle written in onSaveInstanceState and read back in
     * onRestoreInstanceState. A renamed key must change in both places, or the restored field
     * falls back to the getter's default.
     */
    private final String inProgressExtra = "inProgress";
    private final String requestBundleExtra = "requestBundle";
    private final String actionExtra = "action";
    private final String packageNameExtra = "packageName";
    private static final String paymentIdExtra = "paymentId";
    private static final String doFiscalizationExtra = "doFiscalization";
    private static final String getPayInfoExtra = "getPayInfo";
    private static final String cancelPaymentResultExtra = "cancelPaymentResult";
    private static final String returnPaymentResultExtra = "returnPaymentResult";
    private static final String offlineSignatureExtra = "offlineSignature";
    /**
     * Set to true just before each asynchronous step begins, and back to false when a final result
     * is set. When it is true after recreation, onCreate leaves the pending flow alone. When it is
     * false, a late server callback ends with unknown_error.
     */
    private boolean inProgress = false;
    private Bundle requestBundle;
    private String action;
    private String packageName;
    /**
     * Stays null until a return or cancel request reads it from the "Payment" extra.
     * onSaveInstanceState turns null into 0 before writing it.
     */
    private Integer paymentId;
    private boolean doFiscalization;
    private boolean getPayInfo;
    private boolean offlineSignature;
    /**
     * Filled with the card number and slip in successResult for CANCEL_PAYMENT. Returned as-is
     * when the fiscalization screen comes back under API3_CANCEL_PAYMENT, so it must be complete
     * before that screen opens.
     */
    private APICancelPaymentResult cancelPaymentResult = new APICancelPaymentResult();
    private APIReturnPaymentResult returnPaymentResult = new APIReturnPaymentResult();
    private Intent data;
    /**
     * Built in onActivityResult once the payment screen reports success. successResult may add the
     * payment details to it later, and errorResult returns it without them.
     */
    private APIPaymentResult paymentResult;
    /**
     * Running totals for the settlement report, counted in hundredths and printed as whole part
     * plus two digits. Each is reset to 0 before the four history requests start.
     */
    private Integer settlementCardSum;
    private Integer settlementCardRefundsSum;
    private Integer settlementCashSum;
    private Integer settlementCashRefundsSum;
    /**
     * Report sections that stay null until their history response arrives. successResult builds
     * the report only when all four are set, so this null-check is what waits for the last answer.
     */
    private String settlementCard;
    private String settlementCardRefunds;
    private String settlementCash;
    private String settlementCashRefunds;
    /**
     * Shared by printPaymentApi3 and printPayment to put a date and time at the start of each
     * settlement line.
     */
    static SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.log("EQP - onCreate");
        super.onCreate(savedInstanceState);
        // Called directly so that inProgress and the request fields are restored before deciding
        // whether to start. On a first launch the bundle is null and the fields keep their initial
        // values.
        onRestoreInstanceState(savedInstanceState);
        // Default answer: if the activity finishes before any later setResult, the caller gets
        // unknown_error.
        setResult(APIResult.unknown_error.code);
        // False on a fresh launch, so validation and dispatch run. True after recreation in the
        // middle of a flow, where the answer will arrive through onActivityResult or an async
        // callback instead.
        if (!inProgress) {
            Logger.log("I gonna start this process...");

            ((IApp) getApplication()).kill(null);

            // Activation counts as done only when both the stored Id and Hash exist and a PIN has
            // been set. Otherwise the request cannot go on.
            Settings settings = new Settings(getApplicationContext());
            if ((settings.getString(Settings.Key.Id) != null) &&
                    (settings.getString(Settings.Key.Hash) != null) &&
                    settings.isSetupPin()) {
                start();
            } else {
                // With in-app error correction on, the activation screen opens with the original
                // extras. Its answer returns under ViewLocator.activation_result_code, where
                // start() runs again. Otherwise the caller gets need_activation straight away.
                if (DefaultValue.isErrorCorrectonInApp(getApplicationContext()))
                    ViewLocator.goToActivation(this, getIntent().getExtras(), false);
                else returnError(APIResult.need_activation);
            }
        } else {
            Logger.log("Raise from hell... ");
        }
    }

    @Override
    protected void create() {

    }

    private void start() {
        Logger.log("EQP - start");
        // the PIN must not end up in the log
        Bundle loggedExtras = getIntent().getExtras() != null ? new Bundle(getIntent().getExtras()) : null;
        if (loggedExtras != null) loggedExtras.remove("SecureCode");
        Logger.log(loggedExtras);

        // Every action, GET_PARAMETERS included, needs a PackageName extra. Its absence is
        // reported before the PIN is even looked at.
        if (!getIntent().hasExtra("PackageName")) {
            Logger.log("EQP - no packageName");
            returnError(APIResult.enter_package_name);
        } else {
            // The whole extras bundle is kept as the request, and it goes into the saved instance
            // state along with the action and package name.
            requestBundle = getIntent().getExtras();
            action = getIntent().getAction();
            packageName = requestBundle.getString("PackageName");

            // Stays empty only for GET_PARAMETERS sent without SecureCode. Every other action must
            // reach the check below with a PIN.
            String pin = "";
            if (getIntent().hasExtra("SecureCode")) {
                pin = getIntent().getStringExtra("SecureCode");
                // The PIN is checked as in ExternalQuery.checkPin. A null, short or mismatching
                // value, or any value after too many wrong ones, ends with pin_wrong before
                // setUpPin runs.
                if (!ExternalQuery.checkPin(getApplicationContext(), pin)) {
                    Logger.log("EQP - wrong pin");
                    returnError(APIResult.pin_wrong);
                    return;
                }
                setUpPin(pin);
            } else if (!"ru.drarelor.GET_PARAMETERS".equals(action)) {
                Logger.log("EQP - no pin");
                returnError(APIResult.pin_wrong);
                return;
            }


            // Both payment actions need a positive Amount, a VAT rate that is not negative, and a
            // non-blank description. They then open a screen whose answer returns under
            // API3_PAYMENT or API3_CASH_PAYMENT.
            if (("ru.drarelor.PAYMENT".equals(action)) || ("ru.drarelor.CASH_PAYMENT".equals(action))) {
                Logger.log("EQP - action " + action);
                if ("ru.drarelor.CASH_PAYMENT".equals(action)) { // cash payment

                    // Cash is refused only when cash is unavailable and in-app error correction is
                    // off. Either setting alone lets the request through.
                    if (!new Settings(getApplicationContext()).isCashAvailable() &&
                            !DefaultValue.isErrorCorrectonInApp(getApplicationContext()))
                        returnError(APIResult.cash_payment_not_available);
                    else {
                        // A missing Amount reads as 0, so a missing, zero or negative amount all
                        // end with enter_amount.
                        int sum = requestBundle.getInt("Amount", 0);
                        if (sum <= 0) {
                            Logger.log("PAYMENT - no amount");
                            returnError(APIResult.enter_amount);
                        } else {
                            // A missing rate reads as 0 and is accepted. Only negative values are
                            // rejected.
                            int vat = requestBundle.getInt("ValueAddedTaxRate", 0);

                            if (vat < 0) returnError(APIResult.error_not_enough_parameters);
                            else {
                                // The description is taken from Description, or from ReceiptNumber
                                // when Description is absent or empty, and is then trimmed. For
                                // example, a Description of two spaces has length 2, so
                                // ReceiptNumber is not used, and trimming leaves "", which ends
                                // with enter_desc.
                                String description = "";
                                if (requestBundle.containsKey("Description"))
                                    description = requestBundle.getString("Description");
                                String fullDescription = "";
                                if (requestBundle.containsKey("FullDescription"))
                                    fullDescription = requestBundle.getString("FullDescription");
                                if ((description.length() < 1) && (requestBundle.containsKey("ReceiptNumber")))
                                    description = requestBundle.getString("ReceiptNumber");
                                description = description.trim();
                                if (description.length() < 1) returnError(APIResult.enter_desc);
                                else {
                                    // A FiscalizationFlag of exactly 1 turns fiscalization off.
                                    // Absence or any other value keeps it on.
                                    doFiscalization = true;
                                    if (requestBundle.containsKey("FiscalizationFlag") &&
                                            (requestBundle.getInt("FiscalizationFlag") == 1))
                                    {
                                        doFiscalization = false;
                                    }
                                    // A GetPayInfo of exactly 2 skips fetching the payment details
                                    // after payment. Absence or any other value keeps the fetch
                                    // on.
                                    getPayInfo = true;
                                    if (requestBundle.containsKey("GetPayInfo") && (requestBundle.getInt("GetPayInfo") == 2)) {
                                        getPayInfo = false;
                                    }
                                    // Set before the screen opens, so that a recreation while the
                                    // payment screen is in front does not start a second payment.
                                    inProgress = true;
                                    // Inside this branch the action is CASH_PAYMENT, so the cash
                                    // screen opens under API3_CASH_PAYMENT.
                                    if ("ru.drarelor.PAYMENT".equals(action))
                                        ViewLocator.apiPayment(this, API3_PAYMENT, packageName, pin, sum, vat, description, fullDescription, getPayInfo, doFiscalization);
                                    else ViewLocator.apiCashPayment(this, API3_CASH_PAYMENT, packageName, pin, sum, vat, description, fullDescription, getPayInfo, doFiscalization);
                                }
                            }
                        }
                    }
                } else {
                    // Card payment follows the same checks as cash, without the cash-availability
                    // test.
                    int sum = requestBundle.getInt("Amount", 0);
                    if (sum <= 0) {
                        Logger.log("PAYMENT - no amount");
                        returnError(APIResult.enter_amount);
                    } else {
                        int vat = requestBundle.getInt("ValueAddedTaxRate", 0);

                        if (vat < 0) returnError(APIResult.error_not_enough_parameters);
                        else {
                            String description = "";
                            if (requestBundle.containsKey("Description"))
                                description = requestBundle.getString("Description");
                            String fullDescription = "";
                            if (requestBundle.containsKey("FullDescription"))
                                fullDescription = requestBundle.getString("FullDescription");

                            if ((description.length() < 1) && (requestBundle.containsKey("ReceiptNumber")))
                                description = requestBundle.getString("ReceiptNumber");
                            description = description.trim();
                            if (description.length() < 1) returnError(APIResult.enter_desc);
                            else {
                                doFiscalization = true;
                                if (requestBundle.containsKey("FiscalizationFlag") &&
                                        (requestBundle.getInt("FiscalizationFlag") == 1))
                                {
                                    doFiscalization = false;
                                }
                                getPayInfo = true;
                                if (requestBundle.containsKey("GetPayInfo") && (requestBundle.getInt("GetPayInfo") == 2)) {
                                    getPayInfo = false;
                                }
                                inProgress = true;
                                // Inside this branch the action is PAYMENT, so the card payment
                                // screen opens under API3_PAYMENT.
                                if ("ru.drarelor.PAYMENT".equals(action))
                                    ViewLocator.apiPayment(this, API3_PAYMENT, packageName, pin, sum, vat, description, fullDescription, getPayInfo, doFiscalization);
                                else ViewLocator.apiCashPayment(this, API3_CASH_PAYMENT, packageName, pin, sum, vat, description, fullDescription, getPayInfo, doFiscalization);
                            }
                        }
                    }
                }
            } else if ("ru.drarelor.RETURN_PAYMENT".equals(action)) {
                Logger.log("EQP - RETURN_PAYMENT ");
                // A missing Payment reads as 0, which means "no id". A missing Amount is passed on
                // as 0 without a check.
                paymentId = requestBundle.getInt("Payment", 0);

                int amount = requestBundle.getInt("Amount", 0);
                String rrn = requestBundle.getString("RRNCode");
                if (rrn == null) rrn = "";
                // The return reason comes from Reason, or from ReceiptNumber when Reason is absent
                // or empty. It is checked before the identifiers, so a return with neither a
                // reason nor an id reports enter_desc.
                String description = "";
                if (requestBundle.containsKey("Reason"))
                    description = requestBundle.getString("Reason");
                if ((description.length() < 1) && (requestBundle.containsKey("ReceiptNumber")))
                    description = requestBundle.getString("ReceiptNumber");
                description = description.trim();
                if (description.length() < 1) returnError(APIResult.enter_desc);
                else if ((paymentId > 0) || (rrn.length() > 0)) {
                    doFiscalization = true;
                    if (requestBundle.containsKey("FiscalizationFlag") &&
                                    (requestBundle.getInt("FiscalizationFlag") == 1))
                    {
                        doFiscalization = false;
                    }
                    getPayInfo = true;
                    if (requestBundle.containsKey("GetPayInfo") && (requestBundle.getInt("GetPayInfo") == 2)) {
                        getPayInfo = false;
                    }
                    inProgress = true;
                    // The parameter order matters: sendToService casts them as payment id, amount,
                    // reason and RRN for refundApi3. The RefundResponseApi3 answer continues in
                    // successResult.
                    execute(REQ_RETURN_PAYMENT, paymentId, amount, description, rrn);
                } else {
                    Logger.log("EQP - RETURN_PAYMENT - no payment id or RRN");
                    returnError(APIResult.error_not_enough_parameters);
                }
            } else if ("ru.drarelor.VIEW_PAYMENT".equals(action)) {
                Logger.log("EQP - VIEW_PAYMENT action");
                // This local shadows the paymentId field, which this action leaves untouched.
                int paymentId = requestBundle.getInt("Payment", 0);
                if (paymentId <= 0) {
                    Logger.log("EQP - VIEW_PAYMENT - no payment id");
                    returnError(APIResult.error_not_enough_parameters);
                } else {
                    inProgress = true;
                    // Passed as a String because sendToService casts the second parameter of
                    // REQ_VIEW_PAYMENT to String.
                    execute(REQ_VIEW_PAYMENT, Integer.toString(paymentId));
                }
            } else if ("ru.drarelor.CANCEL_PAYMENT".equals(action)) {
                // A cancel needs no description, and GetPayInfo is not read here: the details are
                // always fetched after the void.
                paymentId = requestBundle.getInt("Payment", 0);
                int amount = requestBundle.getInt("Amount", 0);
                String rrn = requestBundle.getString("RRNCode");
                if (rrn == null) rrn = "";
                // Rejected only when both identifiers are missing, meaning an id of 0 or less and
                // an empty RRN.
                if ((paymentId <= 0) && (rrn.length() <= 0)) {
                    Logger.log("EQP - CANCEL_PAYMENT - no payment id or RRN");
                    returnError(APIResult.error_not_enough_parameters);
                } else {
                    doFiscalization = true;
                    if (requestBundle.containsKey("FiscalizationFlag") &&
                            (requestBundle.getInt("FiscalizationFlag") == 1))
                    {
                        doFiscalization = false;
                    }
                    inProgress = true;
                    // The order is payment id, RRN, amount, which sendToService maps onto
                    // pVoidApi3's arguments.
                    execute(REQ_CANCEL_PAYMENT, paymentId, rrn, amount);
                }
            } else if ("ru.drarelor.SETTLEMENT".equals(action)) {
                Logger.log("EQP - SETTLEMENT action");

                // Both ends of the period must be present as keys. A missing one gives
                // error_not_enough_parameters.
                if (requestBundle.containsKey("DateTimeFrom") && requestBundle.containsKey("DateTimeTill")) {
                    String dateTimeFromString = requestBundle.getString("DateTimeFrom");
                    String dateTimeTillString = requestBundle.getString("DateTimeTill");

                    // Exactly 18 characters matches the pattern below: 10 for the date and 8 for
                    // the time, with no separator between them. Any other length is rejected
                    // before parsing.
                    if ((dateTimeFromString == null) || (dateTimeFromString.length() != 18) ||
                            (dateTimeTillString == null) || (dateTimeTillString.length() != 18))
                        returnError(APIResult.error_not_enough_parameters);
                    else {
                        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-ddHH:mm:ss");
                        // The period bounds are read as GMT, whatever the device's time zone.
                        df.setTimeZone(TimeZone.getTimeZone("GMT"));
                        try {
                            Date dateTimeFrom = df.parse(dateTimeFromString);
                            Date dateTimeTill = df.parse(dateTimeTillString);
                            inProgress = true;
                            // The sections go back to null so the completion check waits for all
                            // four new answers, and the sums go back to 0 because the handlers add
                            // to them with +=.
                            this.settlementCard = null;
                            this.settlementCardRefunds = null;
                            this.settlementCash = null;
                            this.settlementCashRefunds = null;
                            this.settlementCardSum = 0;
                            this.settlementCardRefundsSum = 0;
                            this.settlementCashSum = 0;
                            this.settlementCashRefundsSum = 0;

                            // Four requests start one after another without waiting. Their answers
                            // may come in any order, and each fills only its own section.
                            execute(REQ_HISTORY_APPROVED, dateTimeFrom, dateTimeTill);
                            execute(REQ_HISTORY_REFUNDS, dateTimeFrom, dateTimeTill);
                            execute(REQ_HISTORY_CASH_APPROVED, dateTimeFrom, dateTimeTill);
                            execute(REQ_HISTORY_CASH_REFUNDS, dateTimeFrom, dateTimeTill);

                        } catch (ParseException e) {
                            // If a string has the right length but does not parse, the result is
                            // the same error as a missing parameter.
                            returnError(APIResult.error_not_enough_parameters);
                        }
                    }
                } else returnError(APIResult.error_not_enough_parameters);
            } else if ("ru.drarelor.GET_PARAMETERS".equals(action)) {
                Logger.log("EQP - GET_PARAMETERS ");
                // Returns the contents of the api3_params.xml asset. Each line is rebuilt with a
                // '\n' ending.
                Intent intent = new Intent();
                StringWriter sw = new StringWriter();
                try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(getAssets().open("api3_params.xml"), "UTF-8"))) {

                    String mLine = reader.readLine();
                    while (mLine != null) {
                        sw.append(mLine);
                        sw.append('\n');
                        mLine = reader.readLine();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                APIGetParametersResult result = new APIGetParametersResult();
                result.TableParameters = sw.toString();
                intent.putExtra("result", result);
                setResult(APIResult.success.code, intent);
                finish();
            } else if ("ru.drarelor.OPEN".equals(action)) {
                Logger.log("EQP - OPEN action");

                // Starts a settings sync with the stored hash. The OFD registration status service
                // starts too, but only when the ofd_available resource is true.
                Intent intent = new Intent(getApplicationContext(), SyncSettingsService.class);
                intent.putExtra("hash", HashStore.getHash(getActivity()));
                startService(intent);
                if (getResources().getBoolean(R.bool.ofd_available)) {
                    Intent ofdService = new Intent(getApplicationContext(), OFDRegStatusService.class);
                    ofdService.putExtra("hash", HashStore.getHash(getActivity()));
                    startService(ofdService);
                }

                // The open screen's answer arrives as API3_OPEN in onActivityResult; a recreation
                // until then does not restart the flow.
                inProgress = true;
                ViewLocator.apiOpen(this, API3_OPEN, packageName, pin);
            } else if ("ru.drarelor.CLOSE".equals(action)) {
                Logger.log("EQP - CLOSE action");
                ((IApp) getApplication()).kill(this);
                Intent intent = new Intent();
                intent.putExtras(new Bundle());

                setResult(APIResult.success.code, intent);
                finish();
            } else {
                // Any other action, including a missing one, ends with unknown_error.
                Logger.log("EQP - unknown action " + action);
                returnError(APIResult.unknown_error);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected String getTopBarTitle() {
        return "API 3";
    }

    @Override
    protected int getLayout() {
        // Only a waiting screen is shown while requests run, and showProgress and dismissProgress
        // below just log.
        return R.layout.wait_act;
    }

    @Override
    protected Activity getActivity() {
        // Supplies the context that HashStore.getHash reads in this class.
        return this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("EQP - onActivityResult - requestCode " + requestCode + " resultCode " + resultCode);
        if (data != null) {
            Logger.log(data.getExtras());
        } else Logger.log("data is null!");

        // Any result other than success or success_put_to_queue is an error. The caller gets the
        // screen's own errorResult extra when there is one; otherwise the result code is mapped
        // through APIResult.getResult.
        if (requestCode == API3_PAYMENT) {
            if ((resultCode != APIResult.success.code) &&
                    (resultCode != APIResult.success_put_to_queue.code))
            {
                if ((data == null) || !data.hasExtra("errorResult")) {
                    APIResult result = APIResult.getResult(resultCode);
                    returnError(result);
                } else {
                    APIErrorResult er = data.getParcelableExtra("errorResult");
                    returnError(er);
                }
            } else { // success
                Logger.log("api3 payment - welcome back");
                // A success code without data cannot supply a payment id, so it is reported as
                // unknown_error.
                if (data == null) returnError(APIResult.unknown_error);
                else {
                    this.data = data;
                    // Only the presence of offlineSignatureFlag matters, not its value. When
                    // present, every success answer for this payment uses success_put_to_queue.
                    offlineSignature = data.hasExtra("offlineSignatureFlag");
                    String paymentId = data.getStringExtra(Extras.paymentId);
                    String authCode = data.getStringExtra(Extras.authCode);
                    Logger.log("payment id " + paymentId);
                    paymentResult = new APIPaymentResult();
                    paymentResult.Payment = Integer.valueOf(paymentId);
                    paymentResult.AuthorizationCode = authCode;
                    // With details wanted, the answer comes later: successResult adds the details,
                    // and errorResult still returns the bare result as success.
                    if (this.getPayInfo) execute(REQ_VIEW_PAYMENT, paymentId);
                    else {
                        inProgress = false;
                        Intent outIntent = new Intent();
                        outIntent.putExtra("result", paymentResult);
                        // Without the details step, the screen's own result code is passed on
                        // unless the offline signature flag forces success_put_to_queue.
                        if (offlineSignature)
                            setResult(APIResult.success_put_to_queue.code, outIntent);
                        else
                            setResult(resultCode, outIntent);
                        finish();
                    }
                }
            }
        } else if (requestCode == API3_CASH_PAYMENT) {
            // For cash, missing data is an error whatever the result code, and it is checked
            // before the code.
            if (data == null) returnError(APIResult.unknown_error);
            else if (resultCode == APIResult.success.code) {
                Logger.log("api3 cash payment - welcome back");
                this.data = data;
                String paymentId = data.getStringExtra(Extras.paymentId);
                Logger.log("payment id " + paymentId);
                paymentResult = new APIPaymentResult();
                // A missing or non-numeric id makes Integer.valueOf throw. The catch reports
                // Payment 0 while still answering success.
                try {
                    paymentResult.Payment = Integer.valueOf(paymentId);
                } catch (Exception e) {
                    paymentResult.Payment = 0;
                }
                inProgress = false;
                Intent outIntent = new Intent();
                outIntent.putExtra("result", paymentResult);
                setResult(APIResult.success.code, outIntent);
                finish();
            } else if ((data == null) || !data.hasExtra("errorResult")) {
                // The error comes from the screen's errorResult extra when present, otherwise from
                // the result code.
                APIResult result = APIResult.getResult(resultCode);
                returnError(result);
            } else {
                APIErrorResult er = data.getParcelableExtra("errorResult");
                returnError(er);
            }
        } else if (requestCode == API3_OPEN) {
            // Any result other than success from the open screen becomes error_reader_testing,
            // whatever code the screen returned.
            Logger.log("api3 open - welcome back");
            inProgress = false;
            Intent intent = new Intent();
            intent.putExtras(new Bundle());
            if (resultCode == APIResult.success.code) {
                setResult(APIResult.success.code, intent);
                finish();
            } else {
                returnError(APIResult.error_reader_testing);
            }
        } else if (requestCode == API3_CANCEL_PAYMENT) {
            // The fiscalization screen's result code is not read here. The cancel result prepared
            // in successResult is returned with success.
            Intent outIntent = new Intent();
            outIntent.putExtra("result", cancelPaymentResult);
            inProgress = false;
            setResult(APIResult.success.code, outIntent);
            finish();
        } else if (requestCode == API3_RETURN_PAYMENT) {
            // Likewise for a return, returnPaymentResult as built in successResult goes back with
            // success, whatever the screen's code.
            Intent outIntent = new Intent();
            outIntent.putExtra("result", returnPaymentResult);
            inProgress = false;
            setResult(APIResult.success.code, outIntent);
            finish();
        } else if (requestCode == ViewLocator.activation_result_code) {
            // After activation the request goes on with the PIN just set, as in ExternalQuery.
            if (resultCode == APIResult.success_activation.code && data != null) {
                // The Pin from activation becomes the SecureCode extra, so start() runs the PIN
                // check on it like any other request.
                getIntent().putExtra("SecureCode", data.getStringExtra("Pin"));
                start();
            } else returnError(resultCode == RESULT_CANCELED ? APIResult.cancel_activation : APIResult.getResult(resultCode));
        } else {
            // A request code this class never issued ends the request with unknown_error.
            inProgress = false;
            returnError(APIResult.unknown_error);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Logger.log("EQP - onSaveInstanceState");
        Logger.log(outState);
        long t = System.currentTimeMillis();
        Logger.log("current " + t);
        // Writes the current time under "foo". onRestoreInstanceState does not read it back.
        outState.putLong("foo", t);
        outState.putBoolean(inProgressExtra, inProgress);
        outState.putBundle(requestBundleExtra, requestBundle);
        outState.putString(actionExtra, action);
        // putInt takes a primitive int, and unboxing a null Integer would throw, so null is stored
        // as 0.
        if (paymentId == null) paymentId = 0;
        outState.putInt(paymentIdExtra, paymentId);
        outState.putBoolean(doFiscalizationExtra, doFiscalization);
        outState.putBoolean(getPayInfoExtra, getPayInfo);
        outState.putParcelable(cancelPaymentResultExtra, cancelPaymentResult);
        outState.putParcelable(returnPaymentResultExtra, returnPaymentResult);
        outState.putString(packageNameExtra, packageName);
        outState.putBoolean(offlineSignatureExtra, offlineSignature);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        Logger.log("EQP - onRestoreInstanceState");
        if (savedInstanceState != null) {
            Logger.log(savedInstanceState);
            // The default is the current value, so a bundle without this key leaves inProgress as
            // it was.
            inProgress = savedInstanceState.getBoolean(inProgressExtra, inProgress);
            requestBundle = savedInstanceState.getBundle(requestBundleExtra);
            action = savedInstanceState.getString(actionExtra);
            // A bundle without this key gives 0, the same value that stands for "no id".
            paymentId = savedInstanceState.getInt(paymentIdExtra);
            doFiscalization = savedInstanceState.getBoolean(doFiscalizationExtra);
            getPayInfo = savedInstanceState.getBoolean(getPayInfoExtra);
            cancelPaymentResult = savedInstanceState.getParcelable(cancelPaymentResultExtra);
            returnPaymentResult = savedInstanceState.getParcelable(returnPaymentResultExtra);
            packageName = savedInstanceState.getString(packageNameExtra);
            offlineSignature = savedInstanceState.getBoolean(offlineSignatureExtra);
        }
    }

    @Override
    public void showProgress() {
        // The waiting layout is already showing, so the async callbacks only log here.
        Logger.log("EQP - showProgress");
    }

    @Override
    public void dismissProgress() {
        Logger.log("EQP - dismissProgress");
    }

    @Override
    public ResponseBase sendToService(Object... params) {
        if ((Integer) params[0] == REQ_VIEW_PAYMENT)
            return new StatisticsService(getApplicationContext()).paymentDetailApi3(settings.getDeviceId(), HashStore.getHash(getActivity()), (String) params[1]);
        else if ((Integer) params[0] == REQ_HISTORY_APPROVED)
            return new StatisticsService(getApplicationContext()).getApprovedApi3(settings.getDeviceId(), HashStore.getHash(getActivity()), (Date) params[1], (Date) params[2]);
        else if ((Integer) params[0] == REQ_HISTORY_REFUNDS)
            return new StatisticsService(getApplicationContext()).getRefundsApi3(settings.getDeviceId(), HashStore.getHash(getActivity()), (Date) params[1], (Date) params[2]);
        else if ((Integer) params[0] == REQ_HISTORY_CASH_APPROVED) {
            // Cash history uses the general statistics call with a StatisticType. Its answer
            // arrives as a StatisticResponse whose type tells cash and cash refunds apart.
            return new StatisticsService(getApplicationContext()).loadStatistics(StatisticType.cash, settings.getDeviceId(), HashStore.getHash(getActivity()), (Date) params[1], (Date) params[2], true);
        } else if ((Integer) params[0] == REQ_HISTORY_CASH_REFUNDS) {
            return new StatisticsService(getApplicationContext()).loadStatistics(StatisticType.cashrefunds, settings.getDeviceId(), HashStore.getHash(getActivity()), (Date) params[1], (Date) params[2], true);
        } else if ((Integer) params[0] == REQ_CANCEL_PAYMENT) {
            return new PaymentService(getApplicationContext()).pVoidApi3((Integer) params[1], settings.getDeviceId(), HashStore.getHash(getActivity()), (String) params[2], (Integer) params[3]);
        } else if ((Integer) params[0] == REQ_RETURN_PAYMENT) {
            return new PaymentService(getApplicationContext()).refundApi3((Integer) params[1], settings.getDeviceId(), HashStore.getHash(getActivity()), (Integer) params[2], (String) params[3], (String) params[4]);
        } else return null;
    }

    @Override
    public void successResult(ResponseBase response) {
        Logger.log("EQP - successResult");
        // A callback that arrives after the flow has ended, or before it began, finishes with
        // unknown_error.
        if (!inProgress) {
            Logger.log("successResult out of process!");
            returnError(APIResult.unknown_error);
        } else if ("ru.drarelor.PAYMENT".equals(action)) {
            if (response instanceof PaymentDetailResponseApi3) {
                Logger.log("response " + response);
                PaymentDetailApi3 detail = ((PaymentDetailResponseApi3) response).paymentDetail;
                ReceiptTextApi3 rd = detail.ReceiptText;
                // The structured receipt becomes a text slip, and ReceiptText is cleared, so the
                // caller gets only Slip.
                StringWriter sw = makeSlip(rd);
                detail.ReceiptText = null;
                detail.Slip = sw.toString();
                paymentResult.PaymentInfo = detail;
                Intent outIntent = new Intent();
                outIntent.putExtra("result", paymentResult);
                // The result code follows the offline signature flag saved in onActivityResult, as
                // on the path without details.
                if (offlineSignature)
                    setResult(APIResult.success_put_to_queue.code, outIntent);
                else
                    setResult(APIResult.success.code, outIntent);
                finish();
            } else {
                Logger.log("unknown response " + response);
                returnError(APIResult.unknown_error);
            }
        } else if ("ru.drarelor.RETURN_PAYMENT".equals(action)) {
            if (response instanceof RefundResponseApi3) {
                RefundApi3 refund = ((RefundResponseApi3)response).refundModel;
                returnPaymentResult = new APIReturnPaymentResult();
                returnPaymentResult.Id = refund.Id;
                // There are three routes. With GetPayInfo, fetch the details and then maybe
                // fiscalize. With fiscalization only, open the fiscalization screen now. With
                // neither, answer at once with just the refund id.
                if (getPayInfo || doFiscalization) {
                    if (getPayInfo) {
                        ReturnDetailApi3 d = new ReturnDetailApi3();

                        returnPaymentResult.PaymentInfo = d;
                        d.PaymentId = refund.PaymentId;
                        d.dateTime = refund.dateTime;
                        d.Amount = refund.Amount;
                        d.PaymentAmount = refund.paymentAmount;
                        d.Fee = refund.fee;
                        d.Payout = refund.payout;
                        d.Description = refund.Description;
                        d.RefundReason = refund.RefundReason;
                        d.CustomerAddress = refund.customerAddress;

                        // The details are asked for the payment the server refunded, which a
                        // request by RRN alone does not name.
                        execute(REQ_VIEW_PAYMENT, Integer.toString(refund.PaymentId));
                    } else {
                        // Fiscalization of the refund opens through apiCancelPayment under
                        // API3_RETURN_PAYMENT, with the paid id and refunded amount from the
                        // server's answer.
                        ViewLocator.apiCancelPayment(this, API3_RETURN_PAYMENT, packageName, refund.PaymentId, refund.Amount);
                    }

                } else {
                    Logger.log("good buy my love good buy");
                    inProgress = false;
                    Intent outIntent = new Intent();
                    outIntent.putExtra("result", returnPaymentResult);

                    setResult(APIResult.success.code, outIntent);
                    finish();
                }
            } else if(response instanceof PaymentDetailResponseApi3) {
                Logger.log("response " + response);
                PaymentDetailApi3 detail = ((PaymentDetailResponseApi3) response).paymentDetail;
                ReturnDetailApi3 d = returnPaymentResult.PaymentInfo;
                // The slip is made from the receipt of the original payment, since these are that
                // payment's details.
                d.Slip = makeSlip(detail.ReceiptText).toString();

                if (doFiscalization) {

                    // The id and amount come from the refund answer kept in PaymentInfo, not from
                    // the request extras.
                    ViewLocator.apiCancelPayment(this, API3_RETURN_PAYMENT, packageName, d.PaymentId, d.Amount);
                } else {
                    inProgress = false;
                    Intent outIntent = new Intent();
                    outIntent.putExtra("result", returnPaymentResult);

                    setResult(APIResult.success.code, outIntent);
                    finish();
                }

            } else {
                Logger.log("unknown response " + response);
                returnError(APIResult.unknown_error);
            }
        } else if ("ru.drarelor.VIEW_PAYMENT".equals(action)) {
            if (response instanceof PaymentDetailResponseApi3) {
                Logger.log("response " + response);
                APIViewPaymentResult viewPaymentResult = new APIViewPaymentResult();
                // The Payment field and the details come from the same object. ReceiptText is
                // cleared, and this action adds no slip.
                viewPaymentResult.Payment = ((PaymentDetailResponseApi3) response).paymentDetail.Payment;
                viewPaymentResult.PaymentInfo = ((PaymentDetailResponseApi3) response).paymentDetail;
                viewPaymentResult.PaymentInfo.ReceiptText = null;
                Intent outIntent = new Intent();
                outIntent.putExtra("result", viewPaymentResult);
                setResult(APIResult.success.code, outIntent);
                finish();
            } else {
                Logger.log("unknown response " + response);
                returnError(APIResult.unknown_error);
            }
        } else if ("ru.drarelor.CANCEL_PAYMENT".equals(action)) {
            if (response instanceof VoidResponse) {
                Logger.log("response " + response);
                // A successful void is followed by a details request for the payment the server
                // voided, used for the card number, the slip and the fiscalization amount.
                execute(REQ_VIEW_PAYMENT, Integer.toString(((VoidResponse) response).paymentModel.Id));
            } else if (response instanceof PaymentDetailResponseApi3) {
                Logger.log("response " + response);
                PaymentDetailApi3 detail = ((PaymentDetailResponseApi3) response).paymentDetail;
                // A fresh result replaces the empty one created with the field. It carries the
                // card number and slip from the voided payment's details.
                cancelPaymentResult = new APICancelPaymentResult();
                cancelPaymentResult.CardNumber = detail.CardNumber;
                cancelPaymentResult.Slip = makeSlip(detail.ReceiptText).toString();
                if (doFiscalization) {

                    // Fiscalization uses the payment id and amount from the details, so a cancel
                    // requested only by RRN still passes a real id.
                    ViewLocator.apiCancelPayment(this, API3_CANCEL_PAYMENT, packageName, detail.Payment, detail.Amount);
                } else {
                    Intent outIntent = new Intent();
                    outIntent.putExtra("result", cancelPaymentResult);
                    inProgress = false;
                    setResult(APIResult.success.code, outIntent);
                    finish();
                }
            } else {
                Logger.log("unknown response " + response);
                returnError(APIResult.unknown_error);
            }
        } else if ("ru.drarelor.SETTLEMENT".equals(action)) {
            // Each settlement answer fills one section and adds to its total. The check after this
            // chain decides whether all four have now arrived.
            if (response instanceof ApprovedResponseApi3) {
                Logger.log("got ApprovedResponseApi3");
                ApprovedResponseApi3 approvedResponse = (ApprovedResponseApi3) response;
                StringWriter sw = new StringWriter();
                for (PaymentApi3 p : approvedResponse.payments) {
                    // Card amounts are already whole hundredths and are added as they are.
                    settlementCardSum += p.Amount;
                    printPaymentApi3(p, sw);
                }
                settlementCard = sw.toString();
            } else if (response instanceof StatisticsRefundsResponseApi3) {
                Logger.log("got RefundsResponseApi3");
                StatisticsRefundsResponseApi3 approvedResponse = (StatisticsRefundsResponseApi3) response;
                StringWriter sw = new StringWriter();
                for (PaymentApi3 p : approvedResponse.payments) {
                    settlementCardRefundsSum += p.Amount;
                    printPaymentApi3(p, sw);
                }
                settlementCardRefunds = sw.toString();
            } else if (response instanceof StatisticResponse) {
                StatisticResponse statisticResponse = (StatisticResponse) response;
                StringWriter sw = new StringWriter();
                if (statisticResponse.type == StatisticType.cash) {
                    Logger.log("got StatisticResponse with cash");
                    for (Payment p : ((StatisticResponse) response).payments) {
                        // Cash amounts come as floating values, and printPayment turns each into
                        // hundredths and returns it for the total.
                        settlementCashSum += printPayment(p, sw);
                    }
                    settlementCash = sw.toString();
                } else if (statisticResponse.type == StatisticType.cashrefunds) {
                    Logger.log("got StatisticResponse with cashrefunds");
                    for (Payment p : ((StatisticResponse) response).payments) {
                        settlementCashRefundsSum += printPayment(p, sw);
                    }
                    settlementCashRefunds = sw.toString();
                } else Logger.log("got StatisticResponse with " + statisticResponse.type + ". wtf?");
            } else {
                // An unexpected response type ends the whole settlement with unknown_error, even
                // if other answers are still pending.
                Logger.log("wtf?");
                returnError(APIResult.unknown_error);
                return;
            }

            // the report is built once all four parallel requests have answered
            if ((this.settlementCard != null) &&
                    (this.settlementCardRefunds != null) &&
                    (this.settlementCash != null) &&
                    (this.settlementCashRefunds != null)
                    )
            {
                StringWriter out = new StringWriter();
                // Each total prints as sum / 100 and sum % 100 with two digits. For example, 12345
                // gives "123,45" and 5 gives "0,05".
                out.append("Тип операции: оплата картой\n").append(this.settlementCard)
                        .append(String.format("Итого: %d,%02d\n\n", this.settlementCardSum / 100, this.settlementCardSum % 100))
                        .append("Тип операции: возврат картой\n").append(this.settlementCardRefunds)
                        .append(String.format("Итого: %d,%02d\n\n", this.settlementCardRefundsSum / 100, this.settlementCardRefundsSum % 100))
                        .append("Тип операции: оплата наличными\n").append(this.settlementCash)
                        .append(String.format("Итого: %d,%02d\n\n", this.settlementCashSum / 100, this.settlementCashSum % 100))
                        .append("Тип операции: возврат наличными\n").append(this.settlementCashRefunds)
                        .append(String.format("Итого: %d,%02d\n\n", this.settlementCashRefundsSum / 100, this.settlementCashRefundsSum % 100))
                ;

                Logger.log("happy end");
                Logger.log(out.toString());
                APISettlementResult settlementResult = new APISettlementResult();
                settlementResult.Slip = out.toString();
                inProgress = false;
                Intent outIntent = new Intent();
                outIntent.putExtra("result", settlementResult);
                setResult(APIResult.success.code, outIntent);
                finish();
            }
        } else {
            // An action that has no server step gets unknown_error if a server answer reaches it.
            Logger.log("unknown response " + response);
            returnError(APIResult.unknown_error);
        }
    }

    private void printPaymentApi3(PaymentApi3 pt, StringWriter sw) {
        // Writes one line with date, description and amount, then the masked card number and a
        // separator. Amounts are in hundredths, so 1999 prints as "19,99".
        sw.append(String.format("%s Документ: %s, Cумма: %d,%02d\n", ExternalQueryProvider.formatter.format(pt.DateTime), pt.Description, pt.Amount / 100, pt.Amount % 100))
                .append(pt.MaskedCardNumber).append("\n")
                .append("------------------------\n");
    }


    private Integer printPayment(Payment pt, StringWriter sw) {
        // Turns the floating amount into hundredths by adding 0.45 and truncating. For example,
        // 12.3399999 gives 1233.99999 + 0.45 = 1234.44999, so 1234, while 10.5 gives exactly 1050.
        Integer amount = (int) (pt.amount * 100.0 + 0.45);
        sw.append(String.format("%s Документ: %s, Cумма: %d,%02d\n", ExternalQueryProvider.formatter.format(pt.dateTime), pt.description, amount / 100, amount % 100))
                .append("------------------------\n");
        return amount;
    }

    private void returnError(APIResult result) {
        // Maps the enum value to its error object, so that both overloads reply the same way.
        returnError(result.getAER());
    }

    /**
     * The error's own ErrorCode becomes the activity result code, and the error object goes in the
     * "result" extra. Clearing inProgress makes any late callback end with unknown_error.
     */
    private void returnError(APIErrorResult er) {
        Logger.log("EQP - returnError " + er);
        inProgress = false;
        Intent intent = new Intent();
        intent.putExtra("result", er);
        intent.putExtras(new Bundle());

        setResult(er.ErrorCode, intent);
        finish();
    }

    @Override
    public void errorResult(ResponseBase response) {
        Logger.log("EQP - errorResult");
        if (!inProgress) {
            Logger.log("successResult out of process!");
            returnError(APIResult.unknown_error);
        } else if ("ru.drarelor.PAYMENT".equals(action)) {
            // Here the payment has already succeeded and only the details request failed. The
            // caller gets success, or success_put_to_queue, with the result but no PaymentInfo.
            Logger.log("error at the end of payment: " + response);
            Intent outIntent = new Intent();
            outIntent.putExtra("result", paymentResult);
            if (offlineSignature)
                setResult(APIResult.success_put_to_queue.code, outIntent);
            else
                setResult(APIResult.success.code, outIntent);
            finish();
        } else {
            // A server error with a code is mapped together with its text. Otherwise the
            // response's own result is used, and if that is missing too, the answer is
            // server_error.
            if (response.error != null) {
                returnError(APIResult.getResultByServerCode(response.error.code, response.error.desc));
            } else if (response.result != null) returnError(response.result);
            else returnError(APIResult.server_error);
        }
    }

    @Override
    public void faultResult(ResponseBase response) {
        Logger.log("EQP - faultResult");
        // Faults follow exactly the same route as server errors.
        errorResult(response);
    }


    /**
     * Builds the text slip from the structured receipt. Amount and Fee are hundredths, printed
     * like the settlement totals, so 250 prints as "2,50".
     */
    private StringWriter makeSlip(ReceiptTextApi3 rd) {
        StringWriter sw = new StringWriter();
        sw.append("Торговая точка: ").append(rd.Outlet).append("\n")
                .append(String.format("Cумма: %d,%02d\n", rd.Amount / 100, rd.Amount % 100))
                .append(String.format("Комиссия: %d,%02d\n", rd.Fee / 100, rd.Fee % 100))
                .append("Карта: ").append(rd.MaskedCardNumber).append("\n")
        ;
        // The EMV lines, RRN and authorization code appear only when present. The other fields are
        // always written, and a null one shows as "null", since StringWriter.append writes that
        // for a null value.
        if (rd.EmvApp != null) sw.append("EMV App: ").append(rd.EmvApp).append("\n");
        if (rd.EmvAid != null) sw.append("EMV AID: ").append(rd.EmvAid).append("\n");
        sw.append("Номер операции: ").append(String.valueOf(rd.OperationNum)).append("\n");
            if (rd.RRN != null) sw.append("RRN: ").append(rd.RRN).append("\n");
            if (rd.AuthCode != null) sw.append("Код авторизации: ").append(rd.AuthCode).append("\n");
            sw.append("MID: ").append(rd.MID).append("\n")
            .append("Терминал: ").append(String.valueOf(rd.TerminalId)).append("\n")
            .append("Дата и время: ").append(rd.DateTime).append("\n")
            .append("Назначение: ").append(rd.Description).append("\n")
            .append("Организация: ").append(rd.Organization).append("\n")
            .append("Предприятие: ").append(rd.Enterprise).append("\n")
        ;
        return sw;
    }

}
