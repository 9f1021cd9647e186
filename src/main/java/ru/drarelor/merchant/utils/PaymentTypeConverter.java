/*
 * Resolves a PaymentType from Bundle extras, chooses the signature prompt for a type, and maps a
 * payment type with a refund flag to a ReceiptType. The Bundle lookup tries the type key first and
 * falls back to the paymentType key, returning null when neither yields a value.
 */
package ru.drarelor.merchant.utils;

import android.content.Context;
import android.os.Bundle;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;

public class PaymentTypeConverter {

    static public PaymentType get(Bundle extras) {
        PaymentType type = null;
        if (extras.containsKey(Extras.type)) {
            String typeKey = extras.getString(Extras.type);
            if (typeKey != null) {
                try {
                    // An unrecognised name is swallowed here, so the paymentType key is tried
                    // next.
                    return PaymentType.valueOf(typeKey);
                } catch (Exception e) {

                }

            } else {
                // Reached when the type value is not a String; only ids above 0 are used, so the
                // -1 default or 0 fall through.
                int id = extras.getInt(Extras.type, -1);
                if (id > 0) {
                    return PaymentType.valueOf(id);
                }
            }
        }
        if (extras.containsKey(Extras.paymentType)) {
            String paymentTypeName = extras.getString(Extras.paymentType);
            if (paymentTypeName != null) {
                type = PaymentType.valueOf(paymentTypeName);
            } else {
                type = (PaymentType) extras.getSerializable(Extras.paymentType);
            }
        }

        return type;
    }

    public static String getSignatureInfo(PaymentType type, Context context) {
        return PaymentType.periodicWriteOf.equals(type) ?
                context.getString(R.string.periodic_write_off_signing_please)
                : context.getString(R.string.signing_please);
    }

    public static ReceiptType get(PaymentType type, boolean isRefund){
        ReceiptType returnType = null;

        // Only card and cash map to a receipt type; any other type returns null, and a null type
        // throws NullPointerException.
        switch (type) {
            case card: returnType = isRefund ? ReceiptType.refundCard : ReceiptType.card; break;
            case cash: returnType = isRefund ? ReceiptType.refundCash : ReceiptType.cash; break;
        }

        return returnType;
    }
}
