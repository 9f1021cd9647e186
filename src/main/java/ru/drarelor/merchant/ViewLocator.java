/*
 * Central navigation helper for the merchant app. Static methods build a new Intent or reuse the
 * current activity's Intent, fill its extras, choose the target screen, and start it. Many targets
 * come from the application's IIntentCreator, reached by casting getApplication() to IApp, so the
 * concrete screen class is chosen there rather than here. Flows that return a result share a few
 * request codes declared at the top of the class. Most launches pass through two private wrappers
 * that log the caller chain through jumpLog. The external API entry points attach a Def built by
 * defaultDef from the stored settings.
 */
package ru.drarelor.merchant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.StringWriter;
import java.util.Date;

import ru.drarelor.merchant.business.domain.ConfigureResult;
import ru.drarelor.merchant.business.domain.Def;
import ru.drarelor.merchant.business.domain.DoOption;
import ru.drarelor.merchant.business.domain.EnableStatus;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.FiscalizationType;
import ru.drarelor.merchant.business.domain.Requirement;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.PaymentTypeConverter;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.utils.bg.ofd.OFDStatus;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.PaymentsMenuActivity;
import ru.drarelor.merchant.view.components.box.Contact;
import ru.drarelor.merchant.view.pages.bill.CheckNonSignedPaymentActivity;
import ru.drarelor.merchant.view.pages.bill.NotifyActivity;
import ru.drarelor.merchant.view.pages.bill.RefundActivity;
import ru.drarelor.merchant.view.pages.external_api.ExternalQueryProvider;
import ru.drarelor.merchant.view.pages.help.HelpActivity;
import ru.drarelor.merchant.view.pages.print.GenerateReceiptActivity;
import ru.drarelor.merchant.view.pages.print.GenerateReportActivity;
import ru.drarelor.merchant.view.pages.print.PrintZReportActivity;
import ru.drarelor.merchant.view.pages.print.PrintedReceiptType;
import ru.drarelor.merchant.view.pages.reader.CardReaderTestActivity;
import ru.drarelor.merchant.view.pages.reader.ConfigReaderActivity;
import ru.drarelor.merchant.view.pages.report.ShiftReportsActivity;
import ru.drarelor.merchant.view.pages.secure.ChangePinActivity;
import ru.drarelor.merchant.view.pages.secure.PinActivity;
import ru.drarelor.merchant.view.pages.secure.RegistrationActivity;
import ru.drarelor.merchant.view.pages.secure.SetupPinActivity;
import ru.drarelor.merchant.view.pages.settings.SettingsActivity;
import ru.drarelor.merchant.view.pages.statistic.StatisticType;

public class ViewLocator {

    /**
     * Request codes passed to startActivityForResult. A caller's onActivityResult uses them to
     * tell flows apart. payment_result_code is the most widely used, so nearly every step of a
     * payment reports back under 100.
     */
    public static final int pin_result_code = 103;
    public static final int payment_result_code = 100;
    public static final int activation_result_code = 99;
    /**
     * Has the same value, 102, as close_session_result_code, so a result handler receives an
     * identical request code from both the receipt-generation flow and the fiscal close-session
     * flow.
     */
    public static final int get_receipt_result_code = 102;
    public static final int close_session_result_code = 102;
    public static final int config_reader_result_code = 101;

    /**
     * Copies the external-call extras ("packageName", "amount", description, payment type, local
     * fiscalization) from the current activity's intent onto i. It requires the current intent to
     * have extras, because they are used without a null check. i is changed in place and also
     * returned.
     */
    private static Intent updateForExternalQuery(Activity act, Intent i) {
        // The Bundle is dereferenced at once, so this throws if the current intent carries no
        // extras. Both goToPin2 and goToMakePayment reach this line.
        Bundle extras = act.getIntent().getExtras();
        if (extras.containsKey("packageName")) {
            String packageName = extras.getString("packageName");
            i.putExtra("packageName", packageName);
        }
        if (extras.containsKey("amount")) {
            // The caller may send amount as a Double, String or Integer. Each type is turned into
            // a formatted string, so the next screen always reads amount with getStringExtra.
            Object amount = extras.get("amount");
            Logger.log("class " + amount.getClass().getName());
            if (amount instanceof Double)
                i.putExtra("amount", SystemTools.doubleFormat((Double) amount));
            else if (amount instanceof String)
                i.putExtra("amount", (String) amount);
            else if (amount instanceof Integer)
                i.putExtra("amount", SystemTools.doubleFormat((Integer) amount));
            else {
                // Any other boxed type, such as a Long or Float, is logged and replaced by the
                // literal "0,00", so the payment continues with a zero amount instead of failing.
                Logger.log("Unknown class of amount: " + amount.getClass().getName());
                i.putExtra("amount", "0,00");
            }
            Logger.log("result: " + i.getStringExtra("amount"));
        }

        if (act.getIntent().hasExtra(Extras.desc)) {
            i.putExtra(Extras.desc, act.getIntent().getStringExtra(Extras.desc));
        }

        // PaymentTypeConverter decides how a payment type is read from the extras. When it yields
        // null, no paymentType extra is added, and the next screen has to fall back to its own
        // default.
        PaymentType pt = PaymentTypeConverter.get(act.getIntent().getExtras());
        if (pt != null)
            i.putExtra(Extras.paymentType, pt);

        if (act.getIntent().hasExtra(Extras.isLocalFiscalization))
            i.putExtra(Extras.isLocalFiscalization, act.getIntent().getBooleanExtra(Extras.isLocalFiscalization, false));

        return i;
    }

    /**
     * Carries only the "Pin" extra forward. If the current extras exist but hold no "Pin",
     * getString returns null and a null "Pin" extra is still put on nextIntent.
     */
    public static Intent setUpIntent(Intent currentIntent, Intent nextIntent) {
        if (currentIntent.getExtras() != null)
            nextIntent.putExtra("Pin", currentIntent.getExtras().getString("Pin"));
        return nextIntent;
    }

    public static void goToRegistration(Activity activity) {
        Intent intent = new Intent(activity, RegistrationActivity.class);
        startActivityWithLog(activity, intent);
    }

    public static void goToPayments(Activity activity, StatisticType statType) {
        // The cast requires the Application to implement IApp. Otherwise a ClassCastException is
        // thrown here, and the same holds for every other getIIntentCreator() call in this class.
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getPayments());

        intent.putExtra(Extras.type, statType);
        // "packageName" marks a session started by an external app. It is forwarded so the
        // statistics screen keeps the external caller's context.
        if (activity.getIntent().hasExtra("packageName"))
        	intent.putExtra("packageName", activity.getIntent().getStringExtra("packageName"));

        startActivityWithLog(activity, intent);
    }

    public static void goToPaymentTypeMenu(Activity activity) {
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getPaymentTypeMenu());

        if (activity.getIntent().hasExtra("packageName"))
        	intent.putExtra("packageName", activity.getIntent().getStringExtra("packageName"));
        
        startActivityWithLog(activity, intent);
    }

    public static void goToPayment(Activity activity, String paymentId, StatisticType st) {
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getPaymentInfo());

        intent.putExtra(Extras.paymentId, paymentId);
        intent.putExtra(Extras.type, st);
        startActivityWithLog(activity, intent);
    }

    /**
     * Builds the same intent as goToPayment and also forwards "packageName". It logs the jump but
     * does not start anything, leaving the caller to decide how to launch the returned Intent.
     */
    public static Intent getPayment(Activity activity, String paymentId, StatisticType st) {
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getPaymentInfo());

        intent.putExtra(Extras.paymentId, paymentId);
        intent.putExtra(Extras.type, st);
        if (activity.getIntent().hasExtra("packageName"))
        	intent.putExtra("packageName", activity.getIntent().getStringExtra("packageName"));
        
        jumpLog(intent);
        return intent;
    }


	public static void goToMakePaymentNext(Activity activity, Intent payment) {
	    Intent intent = payment;
	    // Reuses the caller's payment Intent with all its extras and only retargets its class.
	    // Changes made by the next screen's setup are therefore made to the caller's own object.
	    intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getMakePaymentNext());
	    startActivityForResultWithLog(activity, intent, payment_result_code);
	}

    public static void goToAuth(Activity activity, String track, String insuredName,
                                String insuranceProduct, String contractNumber, double insurancePremium,
                                Integer installmentFrequency, Bitmap insuranceQRCode, Bitmap insuredPassportScan,
                                boolean isStartReceipt) {
        // The premium is stored twice, as Extras.sum for the generic payment flow and as
        // "insurancePremium" for the insurance fields.
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getAuth());

        intent.putExtra(Extras.sum, insurancePremium);
        intent.putExtra(Extras.desc, activity.getString(R.string.default_desc));
        intent.putExtra(Extras.track, track);

        intent.putExtra("insuredName", insuredName);
        intent.putExtra("insuranceProduct", insuranceProduct);
        intent.putExtra("contractNumber", contractNumber);
        intent.putExtra("insurancePremium", insurancePremium);
        // Optional values, including the two Bitmaps, are added only when present. The receiving
        // screen must treat a missing key as absent. "startReceipt" is likewise put only when
        // true, so readers should default it to false.
        if (installmentFrequency != null)
            intent.putExtra("installmentFrequency", installmentFrequency);
        if (insuranceQRCode != null)
            intent.putExtra("insuranceQrCode", insuranceQRCode);
        if (insuredPassportScan != null)
            intent.putExtra("insuredPassportScan", insuredPassportScan);
        if (isStartReceipt)
            intent.putExtra("startReceipt", isStartReceipt);

        // Starts without a request code and then finishes the caller, so no result comes back to
        // this activity.
        startActivityWithLog(activity, intent);
        activity.finish();
    }

    public static void goToAuth(Activity activity, Intent intent) {
        intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getAuth());
        startActivityForResultWithLog(activity, intent, payment_result_code);
    }

    public static void goToCardReader(Activity act, Intent intent, boolean isStartReceipt, boolean isReconciliation) {
        // Retargets the passed intent in place and forces PaymentType.card, overriding any payment
        // type already in its extras.
        intent.setClass(act, ((IApp)act.getApplication()).getIIntentCreator().getCardReader());
        intent.putExtra(Extras.paymentType, PaymentType.card);
        if (isStartReceipt)
            intent.putExtra("startReceipt", isStartReceipt);
        // Reconciliation is signalled through Extras.goHome. The card reader therefore sees a
        // reconciliation run only as a request to return home when it finishes.
        if(isReconciliation) {
            intent.putExtra(Extras.goHome, isReconciliation);
        }
        startActivityForResultWithLog(act, intent, payment_result_code);
    }

    public static void goToCardReader(Activity activity, Double sum, String desc, boolean isTestPayment, boolean isStartReceipt, Contact contact) {
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getCardReader());

        intent.putExtra(Extras.paymentType, PaymentType.card);
        intent.putExtra(Extras.sum, sum);
        intent.putExtra(Extras.desc, desc);
        if (isTestPayment)
            intent.putExtra(Extras.demo, isTestPayment);
        if (isStartReceipt)
            intent.putExtra("startReceipt", isStartReceipt);
        // Only SMS and EMAIL contacts are mapped, to "phone" or "email". A contact of any other
        // type adds neither extra.
        if (contact != null) {
            if (contact.isType(Contact.Type.SMS))
                intent.putExtra("phone", contact.address);
            if (contact.isType(Contact.Type.EMAIL))
                intent.putExtra("email", contact.address);
        }

        startActivityForResultWithLog(activity, intent, payment_result_code);
    }

    public static void goToCatalog(Activity activity) {
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getCatalog());
        startActivityWithLog(activity, intent);
    }

    public static void goToActivation(Activity activity, boolean finishing) {
        Intent intent = new Intent();
        intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getActivation());

        // Copies the current extras and action into a fresh intent, so the activation screen sees
        // the same external request that opened this activity.
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null)
            intent.putExtras(bundle);
        intent.setAction(activity.getIntent().getAction());
        startActivityWithLog(activity, intent);

        if (finishing)
            activity.finish();
    }

    public static void goToActivation(Activity activity, Bundle bundle, boolean finish) {
        Intent intent = activity.getIntent();
        // The reused current intent may carry FLAG_ACTIVITY_FORWARD_RESULT. Android rejects that
        // flag when a result is also requested, so it is cleared before startActivityForResult.
        intent.setFlags(intent.getFlags() & ~Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getActivation());
        // The caller's bundle is merged over the current intent's extras, and keys in bundle win
        // on conflict.
        intent.putExtras(bundle);
        startActivityForResultWithLog(activity, intent, activation_result_code);

        if (finish)
            activity.finish();
    }

    public static void goToActivationNext(Activity activity, String numOrder) {
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getActivationNext());

        intent.putExtra("numOrder", numOrder);

        startActivityWithLog(activity, intent);
        activity.finish();
    }

    public static void goToSign(Activity activity, Intent intent) {
        intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getSignatureActivity());
        startActivityForResultWithLog(activity, intent, payment_result_code);
    }

    public static void goToSign(Activity activity, String paymentId, String authCode, Double amount, boolean isTestPayment, boolean isStartReceipt, boolean isReconciliation, String phone) {
        // Reuses the current intent, so its existing extras stay. Flags that are false here are
        // simply not written, which means a demo, startReceipt or goHome value already on the
        // current intent keeps its old value.
        Intent intent = activity.getIntent();
        intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getSignatureActivity());
        Bundle b = new Bundle();
        b.putString(Extras.paymentId, paymentId);
        b.putString(Extras.authCode, authCode);
        b.putDouble(Extras.sum, amount);
        if (isTestPayment) {
            b.putBoolean(Extras.demo, isTestPayment);
        }
        if (isStartReceipt) {
            b.putBoolean("startReceipt", isStartReceipt);
        }
        if(isReconciliation){
            b.putBoolean(Extras.goHome, isReconciliation);
        }
        if (phone != null) {
            b.putString("phone", phone);
        }
        b.putSerializable(Extras.paymentType, PaymentType.card);
        intent.putExtras(b);
        startActivityForResultWithLog(activity, intent, payment_result_code);
    }

    public static void goToPrintOrSendReceipt(Activity activity, Intent intent, Boolean goHome,
                                              boolean isPrinting, ReceiptType receiptType, FiscalizationType fiscalizationType) {
        goToPrintOrSendReceipt(activity, intent, goHome, isPrinting, receiptType, fiscalizationType, payment_result_code);
    }
    public static void goToPrintOrSendReceipt(Activity activity, Intent intent, Boolean goHome, boolean isPrinting, ReceiptType receiptType,
                                              FiscalizationType fiscalizationType, int requestCode) {
        Logger.log("goToPrintOrSendReceipt - isPrinting " + isPrinting + " - goHome " + goHome);
        Logger.log("goToPrintOrSendReceipt receiptType " + receiptType);
        Logger.log("goToPrintOrSendReceipt fiscalizationType " + fiscalizationType);
        // goHome is written only when it is true. A false or null argument leaves any goHome value
        // already on the intent untouched.
        if (goHome != null && goHome)
            intent.putExtra(Extras.goHome, goHome);

        intent.putExtra("receiptType", receiptType);
        // The timestamp is taken at the moment of the call and stored as a "dd/MM/yy HH:mm"
        // string. goToPrintZReport and goToPrintXReport store a Date under the same key, so
        // readers must expect either type.
        intent.putExtra(Extras.dateTime, SystemTools.formatDateTime("dd/MM/yy HH:mm", new Date()));
        if (fiscalizationType != null)
            intent.putExtra("fiscalization", fiscalizationType);

        // Printing is forced for cash and refundCash receipts. All other receipt types go to the
        // receipt screen when isPrinting is false.
        if (isPrinting || ReceiptType.cash.equals(receiptType) || ReceiptType.refundCash.equals(receiptType)) {
            // Since && binds tighter than ||, this reads as (OFD registered and a paymentId
            // present) or (a fiscalization type other than NUN). For example, an unregistered OFD
            // with fiscalizationType null goes to the printer screen. A registered OFD with a
            // paymentId goes to GenerateReceiptActivity.
            if (new Settings(activity).getOFDRegStatus() == OFDStatus.REGISTERED && intent.hasExtra(Extras.paymentId)
            		|| (fiscalizationType != null && !FiscalizationType.NUN.equals(fiscalizationType)))
            	intent.setClass(activity, GenerateReceiptActivity.class);
            else
            	intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getPrint(activity));
        } else
            intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getReceipt());

        startActivityForResultWithLog(activity, intent, requestCode);
    }

    public static void goToGetReceipt4Print(Activity act) {
        // Retargets the current intent itself, so the receipt generator receives every extra of
        // the calling screen.
        Intent in = act.getIntent();
        in.setClass(act, GenerateReceiptActivity.class);
        startActivityForResultWithLog(act, in, get_receipt_result_code);
    }

    public static void goToPrintReport(Activity act) {
        // Reads the report type as a string. goToCloseSessionDPP, goToPrintZReport and
        // goToPrintXReport write it with toString(), so the names have to match
        // PrintedReceiptType.fromString.
        PrintedReceiptType reportType = PrintedReceiptType.fromString(act.getIntent().getStringExtra(Extras.reportType));
        Intent intent = new Intent();

        Bundle bundle = act.getIntent().getExtras();
        if (bundle != null)
            intent.putExtras(bundle);

        // close_shift, x_report and z_report each map to their own screen. Any other or missing
        // type falls back to the generic print screen from IIntentCreator.
        if (PrintedReceiptType.close_shift.equals(reportType))

            intent.setClass(act, ((IApp) act.getApplication()).getIIntentCreator().getCloseSessionDPPActivity());
        else if (PrintedReceiptType.x_report.equals(reportType))
            intent.setClass(act, ((IApp) act.getApplication()).getIIntentCreator().getPrintXReport(act));
        else if (PrintedReceiptType.z_report.equals(reportType))
            intent.setClass(act, PrintZReportActivity.class);
        else
            intent.setClass(act, ((IApp) act.getApplication()).getIIntentCreator().getPrint(act));

        startActivityForResultWithLog(act, intent, payment_result_code);
    }

    public static void goToReceipt(Activity activity, String paymentId, Double amount, String phone, Boolean goHome, boolean isDemo, Boolean hideKeyboard) {
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getReceipt());

        intent.putExtra(Extras.paymentId, paymentId);
        // Unlike goToPrintOrSendReceipt, a false goHome is written here explicitly. The receipt
        // screen can then tell an explicit false apart from an absent key.
        if (goHome != null)
            intent.putExtra(Extras.goHome, goHome);
        intent.putExtra(Extras.sum, amount);
        if (isDemo) {
            intent.putExtra(Extras.demo, isDemo);
        }
        if (phone != null)
            intent.putExtra("phone", phone);
        if (hideKeyboard != null) {
            intent.putExtra(Extras.hideKeyBoard, hideKeyboard);
        }
        startActivityForResultWithLog(activity, intent, payment_result_code);
    }

    public static void goToReceipt(Activity activity) {
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getReceipt());
        // Forwards the current extras unchanged, so the receipt screen works on the same payment
        // data the current activity received.
        intent.putExtras(activity.getIntent().getExtras());
        startActivityForResultWithLog(activity, intent, payment_result_code);
    }

    public static void goToConfirmCard(Activity activity, Intent intent) {
        intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getConfirmCard());
        startActivityForResultWithLog(activity, intent, payment_result_code);
    }

    /**
     * Builds the confirmation intent from scratch, starts it without a result and finishes the
     * caller. The confirm screen therefore takes over the rest of the flow.
     */
    public static void goToConfirmCard(Activity activity, int card_type, String last4, String track, Double amount, String desc, boolean isStartReceipt, String phone, boolean isTestPayment) {
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getConfirmCard());

        intent.putExtra(Extras.cardType, card_type);
        intent.putExtra(Extras.lastDigits, last4);
        intent.putExtra(Extras.track, track);
        intent.putExtra(Extras.sum, amount);
        intent.putExtra(Extras.desc, desc);
        if (isStartReceipt)
            intent.putExtra("startReceipt", isStartReceipt);
        if (phone != null)
            intent.putExtra("phone", phone);
        if (isTestPayment)
            intent.putExtra(Extras.demo, isTestPayment);
        startActivityWithLog(activity, intent);

        activity.finish();
    }

    public static void goToConfirmCard(Activity activity, String track, int card_type, String last4, String title, Double amount, String phone, String numOrder, String tableNumber) {
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getConfirmCard());

        intent.putExtra(Extras.cardType, card_type);
        intent.putExtra(Extras.lastDigits, last4);
        intent.putExtra(Extras.track, track);
        intent.putExtra(Extras.sum, amount);
        intent.putExtra("name", title);
        intent.putExtra("numOrder", numOrder);
        intent.putExtra("tableNumber", tableNumber);
        // Unlike the other overload, phone, numOrder and tableNumber are put even when null.
        intent.putExtra("phone", phone);

        startActivityWithLog(activity, intent);

        activity.finish();
    }

    public static void goToSetupPin(AActivity activity) {
        // Reuses the current intent, so the PIN setup screen inherits its extras. Its outcome
        // returns under activation_result_code.
        Intent intent = activity.getIntent();
        intent.setClass(activity, SetupPinActivity.class);
        startActivityForResultWithLog(activity, intent, activation_result_code);
    }

    public static void goHome(Activity activity) {
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getMainMenu());

        // With FLAG_ACTIVITY_CLEAR_TOP, an existing main menu instance in the task is brought
        // forward and the activities above it are removed. Finishing the caller afterwards also
        // covers the case where the menu was not in the stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityWithLog(activity, intent);

        activity.finish();
    }

    public static void goToRefund(Activity act, String paymentId, String date, Double amount, PaymentType paymentType) {
        Intent in = new Intent(act, RefundActivity.class);
        in.putExtra(Extras.paymentType, paymentType);
        in.putExtra(Extras.paymentId, paymentId);
        in.putExtra(Extras.date, date);
        in.putExtra(Extras.sum, amount);
        // Uses the literal request code 1 rather than one of the shared constants, so the caller's
        // result handler must check for 1.
        startActivityForResultWithLog(act, in, 1);
    }

    public static void goToPin(Activity activity) {
        goToPin(activity, true);
    }
    public static void goToPin(Activity activity, boolean finishing) {
        Intent intent = new Intent();
        intent.setClass(activity, PinActivity.class);

        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null)
            intent.putExtras(bundle);
        intent.setAction(activity.getIntent().getAction());
        // The same flag controls two things: whether this activity finishes, and whether the PIN
        // screen is told to go home afterwards.
        intent.putExtra(Extras.goHome, finishing);
        startActivityWithLog(activity, intent);

        if(finishing)
        activity.finish();
    }

    /**
     * Reaches PinActivity carrying the external-query extras and expects a result under
     * pin_result_code, unlike goToPin, which finishes the caller and returns nothing.
     */
    public static void goToPin2(Activity activity) {
        Intent i = new Intent(activity, PinActivity.class);
        i = updateForExternalQuery(activity, i);
        startActivityForResultWithLog(activity, i, pin_result_code);
    }

    /**
     * Writes goHome into the caller's bundle, then merges it into the reused current intent.
     */
    public static void goToPin(Activity activity, Bundle bundle, boolean finishing) {
        Intent intent = activity.getIntent();
        intent.setClass(activity, PinActivity.class);
        bundle.putBoolean(Extras.goHome, finishing);
        intent.putExtras(bundle);
        startActivityWithLog(activity, intent);

        if (finishing)
            activity.finish();
    }

    public static void goToPin(Activity activity, Bundle bundle) {
        Intent intent = activity.getIntent();
        intent.setClass(activity, PinActivity.class);
        // Always requests goHome and always finishes the caller. It is equivalent to the
        // three-argument overload called with finishing set to true.
        bundle.putBoolean(Extras.goHome, true);
        intent.putExtras(bundle);
        startActivityWithLog(activity, intent);
        activity.finish();
    }

    public static void goToPeriodicWriteOff(Activity activity) {
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getMakePayment2());
        startActivityWithLog(activity, intent);
    }

    public static void goToMakePayment(Activity activity) {
        Intent intent = new Intent(activity, (((IApp) activity.getApplication()).getIIntentCreator().getMakePayment(activity)));
        // Copies the external caller's amount, description, payment type and fiscalization choice,
        // so a payment started by another app arrives prefilled.
        intent = updateForExternalQuery(activity, intent);
        startActivityForResultWithLog(activity, intent, payment_result_code);
    }

    public static void goToPaymentMenu(Activity activity){
        Intent intent = new Intent(activity, PaymentsMenuActivity.class);
        if (activity.getIntent().hasExtra("packageName"))
        	intent.putExtra("packageName", activity.getIntent().getStringExtra("packageName"));
        startActivityWithLog(activity, intent);
    }

    public static void goToSettings(Activity activity) {
        Intent intent = new Intent(activity, SettingsActivity.class);
        startActivityWithLog(activity, intent);
    }

    public static void goToHelp(Activity activity) {
        Intent intent = new Intent(activity, HelpActivity.class);
        startActivityWithLog(activity, intent);
    }

    public static void goToChangePin(Activity activity) {
        Intent intent = new Intent(activity, ChangePinActivity.class);
        startActivityWithLog(activity, intent);
    }

    public static void goToCalendar(Activity act, int requestCode) {
        Intent in = new Intent(act, ((IApp) act.getApplication()).getIIntentCreator().getCalendar());
        startActivityForResultWithLog(act, in, requestCode);
    }

    public static void goToNotify(Activity activity, Intent intent) {
        intent.setClass(activity, NotifyActivity.class);
        startActivityForResultWithLog(activity, intent, payment_result_code);
    }

    public static void goToConfigReader(Activity activity, boolean canBack) {
        Intent intent = new Intent();
        intent.setClass(activity, ConfigReaderActivity.class);
        Bundle bundle = activity.getIntent().getExtras();
        if (bundle != null)
            intent.putExtras(bundle);
        // canBack is added after the copied extras, so it replaces any canBack value the current
        // intent already held.
        intent.putExtra("canBack", canBack);
        startActivityForResultWithLog(activity, intent, config_reader_result_code);
    }

    /**
     * Restarts the flow on cls using the given intent and then finishes the current activity.
     */
    public static void refresh(Activity activity, Intent intent, Class<?> cls) {
        intent.setClass(activity, cls);
        startActivityWithLog(activity, intent);
        activity.finish();
    }

    public static void goToConfigECR(Activity activity, Intent intent) {
        intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getSetupPrintActivity());
        startActivityWithLog(activity, intent);
    }

    public static void goToConfigDpp250(Activity activity, Intent intent) {
        intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getSetupDpp250Activity());
        startActivityWithLog(activity, intent);
    }

    public static void goToCloseSessionECR(Activity activity, Intent intent) {
        intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getCloseSessionFPActivity());
        startActivityForResultWithLog(activity, intent, close_session_result_code);
    }

    public static void goToCloseSessionDPP(Activity activity) {
        Intent intent = activity.getIntent();
        // Stores the report type as a string on the current intent. goToPrintReport maps
        // close_shift back to the close-session screen.
        intent.putExtra(Extras.reportType, PrintedReceiptType.close_shift.toString());
        intent.setClass(activity, GenerateReportActivity.class);
        startActivityWithLog(activity, intent);
    }

    public static void goToPayByCash(Activity activity, Intent intent) {
        intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getPaymentByCash());
        intent.putExtra(Extras.paymentType, PaymentType.cash);
        startActivityForResultWithLog(activity, intent, payment_result_code);
    }

    public static void goToShiftReports(Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, ShiftReportsActivity.class);
        Bundle bundle = activity.getIntent().getExtras();
        if(bundle != null)
            intent.putExtras(bundle);
        startActivityWithLog(activity, intent);
    }

    public static void goToPrintZReport(Activity activity, Date selectedDate) {
        Intent intent = activity.getIntent();
        // The Date is stored as a Serializable under Extras.dateTime.
        intent.putExtra(Extras.dateTime, selectedDate);
        intent.putExtra(Extras.reportType, PrintedReceiptType.z_report.toString());
        intent.setClass(activity, GenerateReportActivity.class);
        startActivityWithLog(activity, intent);
    }

    public static void goToPrintXReport(Activity activity, Date selectedDate) {
        Intent intent = activity.getIntent();
        intent.putExtra(Extras.dateTime, selectedDate);
        intent.putExtra(Extras.reportType, PrintedReceiptType.x_report.toString());
        // With the OFD registered, the X report is generated through GenerateReportActivity.
        // Otherwise it goes directly to the printer-specific X report screen.
        if (new Settings(activity).getOFDRegStatus() == OFDStatus.REGISTERED)
            intent.setClass(activity, GenerateReportActivity.class);
        else
            intent.setClass(activity, ((IApp) activity.getApplication()).getIIntentCreator().getPrintXReport(activity));
        startActivityWithLog(activity, intent);
    }

    public static void goToQRCodeScan(Activity activity, int requestCode) {
        Intent qrCodeScanIntent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getQRCodeScanActivity());
        startActivityForResultWithLog(activity, qrCodeScanIntent, requestCode);
    }

    private static void goToActivity(Activity startingActivity, Intent externalIntent, Class<?> startedActivity) {
        Bundle b = externalIntent.getExtras();
        Intent i = new Intent(startingActivity, startedActivity);
        i.putExtras(b);

        startingActivity.startActivity(i);
        startingActivity.finish();
    }

    public static void goToCheckNonSignedPayment(Activity activity) {
        Intent intent = new Intent(activity, CheckNonSignedPaymentActivity.class);
        startActivityWithLog(activity, intent);
        activity.finish();
    }

    public static void apiPayment(Activity activity, int requestCode, String packageName, String pin, int amount, int vat, String description, String descfull, boolean getPayInfo, boolean fiscalizationSend) {
        // The amount arrives as an integer count of minor units. For example, amount 12345 becomes
        // sum 123.45, and vat 200 becomes 20 through integer division, while vat 15 becomes 1.
        Logger.log("ViewLocator - apiPayment - " + fiscalizationSend);

        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getCardReader());
        Context ctx = activity.getApplicationContext();

        // Starts from the settings snapshot, marks the entry point as API3 and card payment, and
        // sets fiscalization from the caller's flag.
        Def d = defaultDef(ctx);
        d.entryPoint = EntryPoint.API3;
        d.paymentType = PaymentType.card;

        if (fiscalizationSend)
            d.fiscalization = DoOption.Do;
        else
            d.fiscalization = DoOption.DoNot;

        intent.putExtra("def", d);
        Logger.log("Def: " + d);

        intent.putExtra("packageName", packageName);
        intent.putExtra("amount", SystemTools.doubleFormat(amount));
        intent.putExtra(Extras.sum, amount / 100.0);
        intent.putExtra("vat", vat / 10);
        intent.putExtra(Extras.desc, description);
        intent.putExtra(Extras.descfull, descfull);
        intent.putExtra(Extras.paymentType, PaymentType.card);

        // isLocalFiscalization is always the opposite of fiscalizationSend, so a receipt not sent
        // for fiscalization is treated as local.
        intent.putExtra(Extras.isLocalFiscalization, !fiscalizationSend);
        // The same PIN is stored under both "Pin" and "Pin2", so screens that check either key
        // accept the API caller's PIN.
        intent.putExtra("Pin2", pin);
        intent.putExtra("Pin", pin);
        // The receipt step is requested and goHome is set to false, so control can come back to
        // the API caller under requestCode instead of ending at the main menu.
        intent.putExtra("startReceipt", true);
        intent.putExtra(Extras.goHome, false);

        startActivityForResultWithLog(activity, intent, requestCode);
    }

    public static void apiReturnPayment(ExternalQueryProvider externalQueryProvider, int api3Payment, String packageName, String pin, String description, String rrn, int amount, boolean getPayInfo, boolean fiscalizationSend) {
    }

    public static void apiCashPayment(Activity activity, int requestCode, String packageName, String pin, int amount, int vat, String description, String descfull, boolean getPayInfo, boolean fiscalizationSend) {
        Logger.log("ViewLocator - apiCashPayment - " + fiscalizationSend);

        // Cash payments go to the auth screen rather than the card reader. The deposit equals the
        // sum, and neither startReceipt nor goHome is added.
        Intent intent = new Intent(activity, ((IApp) activity.getApplication()).getIIntentCreator().getAuth());
        Context ctx = activity.getApplicationContext();

        Def d = defaultDef(ctx);
        d.entryPoint = EntryPoint.API3;
        d.paymentType = PaymentType.cash;

        if (fiscalizationSend)
            d.fiscalization = DoOption.Do;
        else
            d.fiscalization = DoOption.DoNot;

        intent.putExtra("def", d);
        Logger.log("Def: " + d);

        intent.putExtra("packageName", packageName);
        intent.putExtra("amount", SystemTools.doubleFormat(amount));
        intent.putExtra(Extras.sum, amount / 100.0);
        intent.putExtra(Extras.deposit, amount / 100.0);
        intent.putExtra("vat", vat / 10);
        intent.putExtra(Extras.desc, description);
        intent.putExtra(Extras.descfull, descfull);
        intent.putExtra(Extras.paymentType, PaymentType.cash);

        intent.putExtra(Extras.isLocalFiscalization, !fiscalizationSend);
        intent.putExtra("Pin2", pin);
        intent.putExtra("Pin", pin);

        startActivityForResultWithLog(activity, intent, requestCode);
    }

    public static void apiCancelPayment(Activity activity, int requestCode, String packageName, int reqId, int amount) {
    	Logger.log("ViewLocator - apiCancelPayment");

        // This intent gets no class here. goToPrintOrSendReceipt sets one before it is started,
        // and jumpLog requires one to be present.
        Intent intent = new Intent();
        Context ctx = activity.getApplicationContext();

        Def d = defaultDef(ctx);
        d.entryPoint = EntryPoint.API3;
        d.paymentType = PaymentType.cash;
    	d.fiscalization = DoOption.Do;

    	intent.putExtra("def", d);
        Logger.log("Def: " + d);

        intent.putExtra("packageName", packageName);
        intent.putExtra("refundSum", amount / 100.0);
        intent.putExtra(Extras.sum, amount / 100.0);
        // reqId becomes the paymentId string, so the routing condition in goToPrintOrSendReceipt
        // always finds a paymentId here.
        intent.putExtra(Extras.paymentId, String.valueOf(reqId));
        intent.putExtra(Extras.paymentType, PaymentType.card);
    	
    	// With printing on, a registered OFD sends this refund to GenerateReceiptActivity, and an
    	// unregistered one to the print screen. With printing off, a refundCard receipt goes to
    	// the receipt screen. Because goHome is true, the receipt flow is told to return home.
    	ViewLocator.goToPrintOrSendReceipt(activity, intent, true, DefaultValue.doPrinting(activity, d), ReceiptType.refundCard, null, requestCode);
    }

    public static void apiOpen(Activity activity, int requestCode, String packageName, String pin) {
        Logger.log("ViewLocator - apiPayment");

        // Opens the card reader test screen with an API3 card Def and the caller's PIN under both
        // keys, reporting back under requestCode.
        Intent intent = new Intent(activity, CardReaderTestActivity.class);
        Context ctx = activity.getApplicationContext();

        Def d = defaultDef(ctx);
        d.entryPoint = EntryPoint.API3;
        d.paymentType = PaymentType.card;

        intent.putExtra("def", d);

        intent.putExtra("packageName", packageName);
        intent.putExtra("Pin", pin);
        intent.putExtra("Pin2", pin);
        startActivityForResultWithLog(activity, intent, requestCode);
    }

    private static void startActivityWithLog(Activity activity, Intent intent) {
        jumpLog(intent);
        activity.startActivity(intent);
    }

    private static void startActivityForResultWithLog(Activity activity, Intent intent, int requestCode) {
        jumpLog(intent);
        // Also logs the full extras bundle before starting, which helps trace what each
        // result-producing screen received.
        Logger.log(intent.getExtras());
        Logger.log("ok");
        activity.startActivityForResult(intent, requestCode);
    }

    private static void jumpLog(Intent intent) {
        // Builds a trail in the form method(class:line)- for each frame, then "->" and the target
        // class name.
        StackTraceElement[] stacktrace = Thread.currentThread().getStackTrace();
        StringWriter sw = new StringWriter();

        // Skips the first four frames of the trace and walks outward only while frames belong to
        // classes whose names start with "ru.", stopping at the first frame that does not.
        int minStack = 4;
        for (int i = minStack; i < stacktrace.length; ++i) {
            if (!stacktrace[i].getClassName().startsWith("ru."))
                break;
            sw.write(stacktrace[i].getMethodName());
            sw.write("(");
            sw.write(stacktrace[i].getClassName());
            sw.write(":");
            sw.write("" + stacktrace[i].getLineNumber());
            sw.write(")-");
        }
        sw.write("->");

        // Requires the intent to have an explicit component. An intent without a class would fail
        // here before anything is started.
        sw.write(intent.getComponent().getClassName());
        Logger.log(sw.toString());
    }

    public static Def defaultDef(Context act) {
        Settings sett = new Settings(act);

        // Starts from Def.defaults() and overrides each field from DefaultValue and Settings, so
        // every API call sees the configuration as it is at call time.
        Def d = Def.defaults();
        d.appFiscalizationCard = DefaultValue.isEcrWithCardRequired(act) ? Requirement.Mandatory : Requirement.Optional;
        d.appFiscalizationCash = DefaultValue.isEcrWithCashRequired(act) ? Requirement.Mandatory : Requirement.Optional;
        d.appCash = DefaultValue.isCashAvailable(act) ? Requirement.Mandatory : Requirement.Optional;
        // Enum.valueOf throws if the stored reader type string matches no ReaderType constant
        // exactly.
        d.readerType = ReaderType.valueOf(sett.getReaderType());
        d.ofdRegistrationStatus = sett.getOFDRegStatus();
        // Each stored boolean is mapped to a two-state enum: Configured or NotConfigured, Enabled
        // or Disabled, Mandatory or Optional.
        d.frConfigured = sett.isFprintConfigured() ? ConfigureResult.Configured : ConfigureResult.NotConfigured;
        d.printerConfigured = sett.isDpp250Configured() ? ConfigureResult.Configured : ConfigureResult.NotConfigured;
        d.delayedSignature = sett.isDelayedSignatureEnabled() ? EnableStatus.Enabled : EnableStatus.Disabled;
        d.ofdMode = AppMode.fromString(new Settings(act).getAppMode());

        return d;
    }

}
