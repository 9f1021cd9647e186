/*
 * Static mappings from a history list kind to its text on screen and to the payment and receipt
 * enums. Every switch has a default branch that covers approved and any kind it does not name.
 */
package ru.drarelor.merchant.view.pages.statistic;

import android.content.Context;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.utils.WordMatcher;

/**
 * Turns a history list kind into its caption, summary line, payment type and receipt type.
 */
public class StatisticTypeConverter {
    /**
     * The kind with this name; approved for null or an unknown name.
     */
    public static StatisticType fromString(String name) {
        // This is a linear search. equals is called on the enum name, so a null argument finds no
        // match and does not throw.
        for (StatisticType type : StatisticType.values())
            if (type.name().equals(name)) return type;
        return StatisticType.approved;
    }

    public static String getCaption(Context context, StatisticType type) {
        // type must not be null: a switch on a null enum throws NullPointerException.
        switch (type) {
            case declined: return context.getString(R.string.declined);
            case voided: return context.getString(R.string.voided);
            case cash: return context.getString(R.string.cash);
            case refunds: return context.getString(R.string.statistic_refunds);
            case cashrefunds: return context.getString(R.string.statistic_cashrefunds);
            case chargeback: return context.getString(R.string.statistic_chargebacks);
            case installment: return context.getString(R.string.statistic_installment);
            // approved, and any kind not listed above, gets the general payments caption.
            default: return context.getString(R.string.payments_menu);
        }
    }

    /**
     * "count payments <state>: amount р." for the list of a day.
     */
    public static String getDescription(Context context, StatisticType type, int count, double amount, String day) {
        // The day goes in front of the count line. For example, day "05.03" with refunds, count 2
        // gives "05.03: 2 <word> <refund word>: <amount> р.".
        return day + ": " + getDescription(context, type, count, amount);
    }

    public static String getDescription(Context context, StatisticType type, int count, double amount) {
        String state;
        switch (type) {
            case declined: state = WordMatcher.declinedWord(context, count); break;
            case voided: state = WordMatcher.voidedWord(context, count); break;
            // refunds and cashrefunds share the refund wording. approved, cash and installment
            // fall through to the approved wording.
            case refunds:
            case cashrefunds: state = WordMatcher.refundWord(context, count); break;
            case chargeback: state = WordMatcher.chargebackWord(context, count); break;
            default: state = WordMatcher.approvedWord(context, count);
        }
        // Both the noun and the state word are chosen by count, so WordMatcher can return the form
        // that fits that number.
        return count + " " + WordMatcher.wordForm(context, count) + " " + state + ": " + SystemTools.doubleFormat(amount) + " р.";
    }

    public static PaymentType toPaymentType(StatisticType type) {
        // Only the two cash kinds map to cash; chargeback, refunds and every other kind count as
        // card.
        return type == StatisticType.cash || type == StatisticType.cashrefunds ? PaymentType.cash : PaymentType.card;
    }

    public static ReceiptType toReceiptType(StatisticType type) {
        // declined, chargeback, installment and approved all fall to the plain card receipt.
        switch (type) {
            case cash: return ReceiptType.cash;
            case refunds: return ReceiptType.refundCard;
            case cashrefunds: return ReceiptType.refundCash;
            case voided: return ReceiptType.voidCard;
            default: return ReceiptType.card;
        }
    }
}
