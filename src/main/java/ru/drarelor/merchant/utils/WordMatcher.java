/*
 * Picks the localized word form to show next to a count of payments, declined, voided, approved,
 * refund or chargeback operations. Each method returns one of two or three string resources
 * depending on the count.
 */
package ru.drarelor.merchant.utils;

import android.content.Context;

import java.util.regex.Pattern;

import ru.drarelor.merchant.R;

public class WordMatcher {
    public static String wordForm(Context c, int digit){
        // The patterns use the letter d, which Integer.toString never produces, and matches needs
        // the whole string, so only 1 selects pay_1 and only 2, 3 or 4 select pay_2; for example
        // 21 and 22 fall to pay_5.
        final Pattern retVal = Pattern.compile("d*1$");
        final Pattern retVal1 = Pattern.compile("d*[2-4]$");

        if (retVal.matcher(Integer.toString(digit)).matches()){
             return c.getString(R.string.pay_1);
        } else if (retVal1.matcher(Integer.toString(digit)).matches()){
            return c.getString(R.string.pay_2);
        } else {
            return c.getString(R.string.pay_5);
        }
    }

    public static String declinedWord(Context c, int digit){
        // As above, only a count of exactly 1 selects the singular form.
        final Pattern retVal = Pattern.compile("d*1$");
        return retVal.matcher(Integer.toString(digit)).matches() ?
                c.getString(R.string.declined_1) :
                c.getString(R.string.declined_2);
    }

    public static String voidedWord(Context c, int digit){
        final Pattern retVal = Pattern.compile("d*1$");
        return retVal.matcher(Integer.toString(digit)).matches() ?
                c.getString(R.string.voided_1) :
                c.getString(R.string.voided_2);
    }

    public static String approvedWord(Context c, int digit){
        final Pattern retVal = Pattern.compile("d*1$");
        return retVal.matcher(Integer.toString(digit)).matches() ?
                c.getString(R.string.approved_1) :
                c.getString(R.string.approved_2);
    }

    public static String refundWord(Context c, int digit){
        return digit == 1 ? c.getString(R.string.refund_1) : c.getString(R.string.refund_2);
    }

    public static String chargebackWord(Context c, int digit){
        return digit == 1 ? c.getString(R.string.chargeback_1) : c.getString(R.string.chargeback_2);
    }
}
