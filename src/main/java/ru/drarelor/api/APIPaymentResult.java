/*
 * Returns a payment's id, authorization code and PaymentDetailApi3 details to a caller as a
 * Parcelable.
 */
package ru.drarelor.api;

import android.os.Parcel;
import android.os.Parcelable;

import ru.drarelor.merchant.business.domain.statistic.PaymentDetailApi3;

/**
 * The API3 answer to a card or cash payment: payment id, authorization code and details.
 */
public class APIPaymentResult implements Parcelable {
    public Integer Payment;
    public String AuthorizationCode;
    public PaymentDetailApi3 PaymentInfo;

    public APIPaymentResult() {
    }

    /**
     * readValue must meet the three values in the order writeToParcel wrote them, and the class's
     * own loader is passed so the nested details class can be found.
     */
    private APIPaymentResult(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        Payment = (Integer) in.readValue(loader);
        AuthorizationCode = (String) in.readValue(loader);
        PaymentInfo = (PaymentDetailApi3) in.readValue(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(Payment);
        dest.writeValue(AuthorizationCode);
        // writeValue accepts PaymentDetailApi3 only if it is a type Parcel supports, such as
        // Parcelable or Serializable, and throws otherwise.
        dest.writeValue(PaymentInfo);
    }

    public static final Creator<APIPaymentResult> CREATOR = new Creator<APIPaymentResult>() {
        @Override
        public APIPaymentResult createFromParcel(Parcel in) {
            return new APIPaymentResult(in);
        }

        @Override
        public APIPaymentResult[] newArray(int size) {
            return new APIPaymentResult[size];
        }
    };
}
