/*
 * Builds the absolute server addresses the app calls. All but the help methods append a path to
 * the base address read from the api_uri string resource, so resources choose the host and this
 * class holds the paths. Help addresses start from separate resources instead. Each call reads the
 * resources again, so every method needs a Context and nothing is cached. convert2api3 rewrites an
 * address already built here into its "/external" form, the same form the methods ending in API3
 * return directly.
 */
package ru.drarelor.merchant.business.domain;

import android.content.Context;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.common.logger.Logger;

public class RequestHelper {
    /**
     * Base address shared by every non-help method. It is protected, so only this package and
     * subclasses read it directly.
     */
    protected static String BASE_URL(Context context) {
        return context.getString(R.string.api_uri);
    }

    /**
     * Base with "/external" appended, e.g. base "<base>" gives "<base>/external". convert2api3
     * splices this in place of the plain base.
     */
    protected static String BASE_URL_API3(Context context) {
        return BASE_URL(context)+"/external";
    }

    /**
     * Lets a caller move an address built by this class to the "/external" form without a separate
     * method. Both branches log the input address.
     */
    public static String convert2api3(String uri, Context context) {
        String converted;
        // This is a plain text prefix test. A null uri throws NullPointerException here. An
        // address already converted still starts with the base, so converting it twice yields
        // "<base>/external/external/...".
        if (uri.startsWith(BASE_URL(context))) {
            // Keeps everything after the base. For example, "<base>/payments/void" becomes
            // "<base>/external/payments/void", the same text PAYMENT_VOID_URL_API3 returns.
            converted = BASE_URL_API3(context)+uri.substring(BASE_URL(context).length());
            Logger.log("Converted from " + uri + " to " + converted);
        } else {
            // An address with another prefix is returned as given rather than rejected, so the
            // result alone does not show whether conversion happened.
            Logger.log("Can not convert to api3 " + uri);
            converted = uri;
        }
        return converted;
    }

    /**
     * Unlike most methods here, the path part comes from the activation_uri string resource, so it
     * can change without touching this class.
     */
    public static String ACTIVATE_URL(Context context) {
        return BASE_URL(context) + context.getString(R.string.activation_uri);
    }

    public static String OFD_REGISTRATION_STATUS_URL(Context context) {
        return BASE_URL(context) + "/merchant/getofdregistrationstatus";
    }

    public static String PAYMENT_BLOCK_STATUS_URL(Context context) {
        return BASE_URL(context) + "/payments/BlockStatus";
    }

    public static String SMS_ACTIVATE_URL(Context context) {
        return BASE_URL(context) + "/activate/smsactivation";
    }

    public static String SMS_ACTIVATE_COMP_URL(Context context) {
        return BASE_URL(context) + "/activate/companysmsactivation";
    }

    public static String REGISTRATION_URL(Context context) {
        return BASE_URL(context) + "/merchant/register";
    }

    /**
     * Looks the path resource up by the name order_info_url at run time instead of through R. If
     * no such string exists, getIdentifier returns 0 and getString throws
     * Resources.NotFoundException.
     */
    public static String PAYMENT_GET_ORDER_URL(Context context) {
        return BASE_URL(context) + context.getString(context.getResources().getIdentifier("order_info_url", "string", context.getPackageName()));
    }

    public static String PAYMENT_CONFIRM_AUTH_URL(Context context) {
        return BASE_URL(context) + "/payments/confirmcard";
    }

    public static String PAYMENT_GET_INVOICE_INFO_URL(Context context) {
        return BASE_URL(context) + "/Invoice/GetInvoiceInfo";
    }

    public static String PAYMENT_PAY_INVOICE_BY_CASH_URL(Context context) {
        return BASE_URL(context) + "/payments/PayInvoiceByCash";
    }

    public static String PAYMENT_UPLOAD_CASH_URL(Context context) {
        return BASE_URL(context) + "/payments/uploadcashpayment";
    }

    public static String PAYMENT_PAY_AND_SIGN_INVOICE_URL(Context context) {
        return BASE_URL(context) + "/payments/PayAndSignInvoice";
    }

    /**
     * Trial counterpart of PAYMENT_CONFIRM_AUTH_URL. PAYMENT_AUTH_DEMO_URL and
     * PAYMENT_SIGN_DEMO_URL follow the same "trial" suffix pattern.
     */
    public static String PAYMENT_CONFIRM_AUTH_DEMO_URL(Context context) {
        return BASE_URL(context) + "/payments/confirmcardtrial";
    }
    public static String PAYMENT_AUTH_URL(Context context) {
        return BASE_URL(context) +"/payments/auth";
    }
    public static String PAYMENT_AUTH_EMV_DATA_URL(Context context) {
        return BASE_URL(context) + "/payments/authemv";
    }
    /**
     * The two insurance EMV paths differ from INSURANCE_PAYMENT_AUTH_URL in letter case ("Auth"
     * versus "auth") and add "/emv". They are returned exactly as written.
     */
    public static String PAYMENT_AUTH_EMV_DATA_INSURANCE_URL(Context context) {
        return BASE_URL(context) + "/payments/Auth/insurance/emv";
    }
    public static String PAYMENT_AUTH_EMV_DATA_INSURANCE_INSTALLMENT_URL(Context context) {
        return BASE_URL(context) + "/payments/Auth/insurance/installment/emv";
    }
    /**
     * The EMV confirm path sits under "/emv", not under "/payments" like the card confirm paths
     * above.
     */
    public static String PAYMENT_CONFIRM_AUTH_EMV_URL(Context context) {
        return BASE_URL(context) + "/emv/confirm";
    }
    public static String INSURANCE_PAYMENT_AUTH_URL(Context context) {
        return BASE_URL(context) + "/payments/auth/insurance";
    }
    public static String INSURANCE_INSTALLMENT_PAYMENT_AUTH_URL(Context context) {
        return BASE_URL(context) + "/payments/auth/insurance/installment";
    }
    public static String PAYMENT_AUTH_DEMO_URL(Context context) {
        return BASE_URL(context) + "/payments/authtrial";
    }
    public static String PAYMENT_SIGN_URL(Context context) {
        return BASE_URL(context) + "/payments/sign";
    }
    public static String PAYMENT_UPLOAD_SIGN_URL(Context context) {
        return BASE_URL(context) + "/payments/uploadsign";
    }
    public static String PAYMENT_SIGN_DEMO_URL(Context context) {
        return BASE_URL(context) + "/payments/signtrial";
    }
    public static String PAYMENT_RECEIPT_URL(Context context) {
        return BASE_URL(context) + "/payments/receipt";
    }
    /**
     * Not to be confused with PAYMENT_RECEIPT_4_PRINT_URL below, which targets
     * "/payments/createreceipt4payment". This one uses "/Payments/PrintReceipt" with a capital P.
     */
    public static String RECEIPT_4_PRINT_URL(Context context) {
        return BASE_URL(context) + "/Payments/PrintReceipt";
    }
    public static String CLOSE_SHIFT_URL(Context context) {
        return BASE_URL(context) + "/payments/closeShift";
    }
    public static String PRINT_X_REPORT_URL(Context context) {
        return BASE_URL(context) + "/payments/PrintXReport";
    }
    public static String PRINT_Z_REPORT_URL(Context context) {
        return BASE_URL(context) + "/payments/PrintZReport";
    }
    public static String HISTORY_Z_REPORTS_URL(Context context) {
        return BASE_URL(context) + "/history/ZReports";
    }
    /**
     * EMV_INIT_URL, APP_LIST_URL and SELECT_APP_URL share the "/emv" prefix with the reader
     * registration and configuration paths further down.
     */
    public static String EMV_INIT_URL(Context context) {
        return BASE_URL(context) + "/emv/init";
    }
    public static String APP_LIST_URL(Context context) {
        return BASE_URL(context) + "/emv/applist";
    }
    public static String SELECT_APP_URL(Context context) {
        return BASE_URL(context) + "/emv/selectApp";
    }
    public static String HISTORY_APPROVED_URL(Context context) {
        return BASE_URL(context) + "/history/approved";
    }
    /**
     * Writes "/external" inline instead of calling BASE_URL_API3, yet returns the same text as
     * convert2api3(HISTORY_APPROVED_URL(context)).
     */
    public static String HISTORY_APPROVED_URL_API3(Context context) {
        return BASE_URL(context) + "/external/history/approved";
    }
    public static String HISTORY_CASH_URL(Context context) {
        return BASE_URL(context) + "/history/cashpayments";
    }
    public static String HISTORY_CASH_REFUNDS_URL(Context context) {
        return BASE_URL(context) + "/history/cashrefunds";
    }
    public static String HISTORY_VOIDED_URL(Context context) {
        return BASE_URL(context) + "/history/voided";
    }
    public static String HISTORY_DECLINED_URL(Context context) {
        return BASE_URL(context) + "/history/declined";
    }
    public static String HISTORY_CHARGEBACKS_URL(Context context) {
        return BASE_URL(context) + "/history/chargebacks";
    }
    public static String HISTORY_REFUNDS_URL(Context context) {
        return BASE_URL(context) + "/history/refunds";
    }
    /**
     * As with the other API3 methods, the result equals convert2api3 applied to the plain variant,
     * here HISTORY_REFUNDS_URL.
     */
    public static String HISTORY_REFUNDS_URL_API3(Context context) {
        return BASE_URL(context) + "/external/history/refunds";
    }
    public static String VIEW_PAYMENT_URL(Context context) {
        return BASE_URL(context) + "/view/payment";
    }
    public static String VIEW_PAYMENT_URL_API3(Context context) {
        return BASE_URL(context) + "/external/view/payment";
    }
    public static String VIEW_REFUND_URL(Context context) {
        return BASE_URL(context) + "/view/refund";
    }
    public static String VIEW_CHARGEBACK_URL(Context context) {
        return BASE_URL(context) + "/view/chargeback";
    }
    public static String VIEW_INSTALLMENT_PAYMENT_URL(Context context) {
        return BASE_URL(context) + "/view/installment";
    }
    public static String VIEW_CASH_PAYMENT_URL(Context context) {
        return BASE_URL(context) + "/view/cashPayment";
    }
    public static String VIEW_CASH_REFUND_URL(Context context) {
        return BASE_URL(context) + "/view/cashrefund";
    }
    public static String PAYMENT_VOID_URL_API3(Context context) {
        return BASE_URL(context) + "/external/payments/void";
    }
    public static String PAYMENT_VOID_URL(Context context) {
        return BASE_URL(context) + "/payments/void";
    }
    public static String PAYMENT_REFUND_URL_API3(Context context) {
        return BASE_URL(context) + "/external/payments/refund";
    }
    public static String PAYMENT_REFUND_URL(Context context) {
        return BASE_URL(context) + "/payments/refund";
    }
    public static String PAYMENT_REFUND_WITH_CARD_URL(Context context) {
        return BASE_URL(context) + "/payments/refund/withCard";
    }
    public static String PAYMENT_REFUND_WITH_CARD_EMV_URL(Context context) {
        return BASE_URL(context) + "/payments/refund/withCard/emv";
    }
    public static String PAYMENT_CASH_REFUND_URL(Context context) {
        return BASE_URL(context) + "/payments/refundcashpayment";
    }
    /**
     * Help addresses start from the help_uri resource, not from BASE_URL, so changing api_uri does
     * not move them.
     */
    public static String HELP_URL(Context context) {
        return context.getString(R.string.help_uri);
    }
    /**
     * Taken whole from its own resource, with nothing appended.
     */
    public static String HELP_INSTRUCTIONS_URL(Context context) {
        return context.getString(R.string.help_instructions_uri);
    }
    /**
     * For help base "<help>", this gives "<help>/help/rules". HELP_FAQ_URL does the same with
     * "/help/faq".
     */
    public static String HELP_RULES_URL(Context context) {
        return HELP_URL(context) + "/help/rules";
    }
    public static String HELP_FAQ_URL(Context context) {
        return HELP_URL(context) + "/help/faq";
    }

    public static String REGISTER_READER_URL(Context context) {
        return BASE_URL(context) + "/emv/register";
    }
    public static String CONFIG_READER_URL(Context context) {
        return BASE_URL(context) + "/emv/LoadConfiguration";
    }
    public static String PAYMENT_PUT_RECEIPT_4_PRINT_URL(Context context) {
        return BASE_URL(context) + "/payments/PutReceipt";
    }

    public static String PAYMENT_RECEIPT_4_PRINT_URL(Context context) {
        return BASE_URL(context) + "/payments/createreceipt4payment";
    }

    public static String PAYMENT_RECEIPT_CASH_4_PRINT_URL(Context context) {
        return BASE_URL(context) + "/payments/createreceipt4cash";
    }

    public static String APPLICATION_FEATURES_URL(Context context) {
        return BASE_URL(context) + "/merchant/applicationfeatures";
    }

    /**
     * This is the only cash path under "/external", and no plain method here returns its
     * non-external form for convert2api3 to start from.
     */
    public static String EXTERNAL_PAYMENT_CASH_URL(Context context) {
        return BASE_URL(context) + "/external/payments/cashpayment";
    }
 }
