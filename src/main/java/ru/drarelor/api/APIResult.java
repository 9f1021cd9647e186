/*
 * Defines the named results as shared constants and maps numeric codes back to them. getResult
 * serves codes produced locally, while getResultByServerCode serves server codes and may keep the
 * server's own text. Five constants share code 20 with server_error but differ in text, and since
 * equality compares both code and text they stay distinct. They are left out of the lookup table,
 * so no code lookup returns them. getAER turns any result into the parcelable error sent to other
 * apps.
 */
package ru.drarelor.api;

/**
 * A result of an operation: a code shared by the server, the screens and the external API
 * callers, and its text. Two results are equal when both code and text are equal.
 */
public class APIResult {
    public static final APIResult server_error = new APIResult(20, "Server error");
    public static final APIResult unknown_error = new APIResult(21, "Unknown error");
    public static final APIResult connection_timeout = new APIResult(22, "Server is not available, try later");
    public static final APIResult server_parser_error = new APIResult(23, "Server answer can not be read");
    public static final APIResult system_service_error = new APIResult(24, "System service error");
    public static final APIResult network_is_available = new APIResult(25, "Network is available");
    public static final APIResult network_is_not_available = new APIResult(26, "Network is not available");
    public static final APIResult waiting_timeout = new APIResult(27, "Waiting timeout");
    public static final APIResult need_activation = new APIResult(30, "Activation is needed");
    public static final APIResult need_reactivation = new APIResult(31, "Reactivation is needed");
    public static final APIResult success = new APIResult(32, "Success");
    public static final APIResult success_put_to_queue = new APIResult(33, "Success, put to queue");
    public static final APIResult success_activation = new APIResult(34, "Activation done");
    public static final APIResult cancel_activation = new APIResult(35, "Activation canceled");
    public static final APIResult pin_verified = new APIResult(36, "PIN verified");
    public static final APIResult pin_wrong = new APIResult(37, "Wrong PIN");
    public static final APIResult enter_package_name = new APIResult(40, "Enter package name");
    public static final APIResult enter_amount = new APIResult(41, "Enter amount");
    public static final APIResult enter_desc = new APIResult(42, "Enter description");
    public static final APIResult error_not_enough_parameters = new APIResult(43, "Not enough parameters");
    public static final APIResult cash_payment_not_available = new APIResult(44, "Cash payment is not available");
    public static final APIResult cancel_operation = new APIResult(45, "Operation canceled");
    public static final APIResult back = new APIResult(46, "Back");
    public static final APIResult success_config_reader = new APIResult(50, "Reader configured");
    public static final APIResult error_config_reader = new APIResult(51, "Reader configuration failed");
    public static final APIResult error_reader_testing = new APIResult(52, "Reader test failed");
    public static final APIResult reader_not_init = new APIResult(53, "Reader is not initialized");
    public static final APIResult plug_card_by_chip = new APIResult(54, "Insert the card by its chip");
    public static final APIResult dont_use_card = new APIResult(55, "Do not use this card");
    public static final APIResult transaction_aborted_by_card = new APIResult(56, "Transaction aborted by the card");
    public static final APIResult try_payment_again = new APIResult(57, "Try the payment again");
    public static final APIResult payment_canceled = new APIResult(60, "Payment canceled");
    public static final APIResult payment_not_confirmed = new APIResult(61, "Payment is not confirmed");
    public static final APIResult payment_repeated_see_in_history = new APIResult(62, "Payment repeated, see the history");
    public static final APIResult wrong_payment_status = new APIResult(63, "Wrong payment status");
    public static final APIResult cannot_make_refund = new APIResult(64, "Refund can not be made");
    public static final APIResult merchant_payment_locked = new APIResult(65, "Merchant payments are locked");
    /**
     * These five reuse code 20 and differ from server_error only by text, so they must be compared
     * with equals and not by code.
     */
    public static final APIResult card_blocked = new APIResult(20, "Card is blocked");
    public static final APIResult payment_limited = new APIResult(20, "Payment limit exceeded");
    public static final APIResult payment_month_limited = new APIResult(20, "Month payment limit exceeded");
    public static final APIResult payment_cannot_processing = new APIResult(20, "Payment can not be processed");
    public static final APIResult reader_not_identify = new APIResult(20, "Reader is not identified");

    /**
     * Codes in this table are unique, so the first match in the loops below is the only match, and
     * leaving out the code-20 variants makes code 20 map to server_error.
     */
    private static final APIResult[] known = {
            server_error, unknown_error, connection_timeout, server_parser_error, system_service_error,
            network_is_available, network_is_not_available, waiting_timeout, need_activation, need_reactivation,
            success, success_put_to_queue, success_activation, cancel_activation, pin_verified, pin_wrong,
            enter_package_name, enter_amount, enter_desc, error_not_enough_parameters, cash_payment_not_available,
            cancel_operation, back, success_config_reader, error_config_reader, error_reader_testing, reader_not_init,
            plug_card_by_chip, dont_use_card, transaction_aborted_by_card, try_payment_again, payment_canceled,
            payment_not_confirmed, payment_repeated_see_in_history, wrong_payment_status, cannot_make_refund,
            merchant_payment_locked};

    /**
     * Both fields are public and assignable, so an assignment on a constant is seen by every
     * holder of that shared instance.
     */
    public int code;
    public String text;

    public APIResult(int code, String text) {
        this.code = code;
        this.text = text;
    }

    /**
     * The result with this code, or unknown_error when no result has it.
     */
    public static APIResult getResult(int code) {
        // A linear scan of the table: code 32 returns success, while code 99 finds nothing and
        // returns unknown_error with code 21.
        for (APIResult result : known) {
            if (result.code == code) return result;
        }
        return unknown_error;
    }

    /**
     * A server error: a known code gives its result; the generic codes 0 and 20 keep the
     * server's text, so that the screens can tell its meaning by that text.
     */
    public static APIResult getResultByServerCode(int code, String desc) {
        // Codes 0 and 20 skip the table, and unknown codes fall through it. For example, code 20
        // with the text "Card is blocked" yields a new result equal to card_blocked, and code 99
        // yields a result with code 99 and the server's text.
        if (code != 0 && code != server_error.code) {
            for (APIResult result : known) {
                if (result.code == code) return result;
            }
        }
        return new APIResult(code, desc);
    }

    /**
     * Each call builds a new APIErrorResult from the current code and text, so later assignments
     * to this result do not reach it.
     */
    public APIErrorResult getAER() {
        return new APIErrorResult(code, text);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof APIResult)) return false;
        APIResult other = (APIResult) o;
        // Text is compared null-safely, so two results with the same code and null text are equal.
        return code == other.code && (text == null ? other.text == null : text.equals(other.text));
    }

    @Override
    public int hashCode() {
        // The hash combines the same two fields that equals compares, so equal results hash alike,
        // and the code-20 results differ in hash only through their text.
        return 31 * code + (text == null ? 0 : text.hashCode());
    }

    @Override
    public String toString() {
        // For logs, success prints as APIResult{code=32, text='Success'}.
        return "APIResult{code=" + code + ", text='" + text + "'}";
    }
}
