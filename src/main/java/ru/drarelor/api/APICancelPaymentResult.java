/*
 * Carries a void's card number and slip between apps as a Parcelable, and both strings may be
 * null.
 */
package ru.drarelor.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The API3 answer to a void: the card number and the slip.
 */
public class APICancelPaymentResult implements Parcelable {
    public String CardNumber;
    public String Slip;

    public APICancelPaymentResult() {
    }

    /**
     * Fields are read in the order writeToParcel wrote them, so changing one order without the
     * other swaps card number and slip.
     */
    private APICancelPaymentResult(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        CardNumber = (String) in.readValue(loader);
        Slip = (String) in.readValue(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(CardNumber);
        dest.writeValue(Slip);
    }

    /**
     * CREATOR is the static field Android looks up to rebuild the object from a parcel.
     */
    public static final Creator<APICancelPaymentResult> CREATOR = new Creator<APICancelPaymentResult>() {
        @Override
        public APICancelPaymentResult createFromParcel(Parcel in) {
            return new APICancelPaymentResult(in);
        }

        @Override
        public APICancelPaymentResult[] newArray(int size) {
            return new APICancelPaymentResult[size];
        }
    };
}
