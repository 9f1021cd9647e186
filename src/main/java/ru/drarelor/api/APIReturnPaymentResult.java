/*
 * Returns a refund's id and its ReturnDetailApi3 details to a caller as a Parcelable, and either
 * may be null.
 */
package ru.drarelor.api;

import android.os.Parcel;
import android.os.Parcelable;

import ru.drarelor.merchant.business.domain.statistic.ReturnDetailApi3;

/**
 * The API3 answer to a refund: refund id and its details.
 */
public class APIReturnPaymentResult implements Parcelable {
    public Integer Id;
    public ReturnDetailApi3 PaymentInfo;

    public APIReturnPaymentResult() {
    }

    /**
     * Values are read back in write order, id then details, with this class's loader so the
     * details class resolves.
     */
    private APIReturnPaymentResult(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        Id = (Integer) in.readValue(loader);
        PaymentInfo = (ReturnDetailApi3) in.readValue(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * writeValue needs ReturnDetailApi3 to be a type Parcel supports, such as Parcelable or
     * Serializable.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(Id);
        dest.writeValue(PaymentInfo);
    }

    public static final Creator<APIReturnPaymentResult> CREATOR = new Creator<APIReturnPaymentResult>() {
        @Override
        public APIReturnPaymentResult createFromParcel(Parcel in) {
            return new APIReturnPaymentResult(in);
        }

        @Override
        public APIReturnPaymentResult[] newArray(int size) {
            return new APIReturnPaymentResult[size];
        }
    };
}
