/*
 * Returns a viewed payment's id and its PaymentDetailApi3 details as a Parcelable. It holds the
 * same pair as APIPaymentResult, without the authorization code.
 */
package ru.drarelor.api;

import android.os.Parcel;
import android.os.Parcelable;

import ru.drarelor.merchant.business.domain.statistic.PaymentDetailApi3;

/**
 * The API3 answer to a payment view: payment id and its details.
 */
public class APIViewPaymentResult implements Parcelable {
    public Integer Payment;
    public PaymentDetailApi3 PaymentInfo;

    public APIViewPaymentResult() {
    }

    /**
     * Reads the id and then the details, the order writeToParcel writes them, and the class's
     * loader lets readValue find the details class.
     */
    private APIViewPaymentResult(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        Payment = (Integer) in.readValue(loader);
        PaymentInfo = (PaymentDetailApi3) in.readValue(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(Payment);
        dest.writeValue(PaymentInfo);
    }

    /**
     * CREATOR is the static field the Parcelable contract requires for unparceling.
     */
    public static final Creator<APIViewPaymentResult> CREATOR = new Creator<APIViewPaymentResult>() {
        @Override
        public APIViewPaymentResult createFromParcel(Parcel in) {
            return new APIViewPaymentResult(in);
        }

        @Override
        public APIViewPaymentResult[] newArray(int size) {
            return new APIViewPaymentResult[size];
        }
    };
}
