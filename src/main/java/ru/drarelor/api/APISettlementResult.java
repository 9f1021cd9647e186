/*
 * Carries a settlement's slip text to the calling app as a Parcelable holding a single string that
 * may be null.
 */
package ru.drarelor.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The API3 answer to a settlement: the slip text of the period.
 */
public class APISettlementResult implements Parcelable {
    public String Slip;

    public APISettlementResult() {
    }

    /**
     * With one field the order is trivial, but any field added must be written and read at the
     * same position.
     */
    private APISettlementResult(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        Slip = (String) in.readValue(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(Slip);
    }

    public static final Creator<APISettlementResult> CREATOR = new Creator<APISettlementResult>() {
        @Override
        public APISettlementResult createFromParcel(Parcel in) {
            return new APISettlementResult(in);
        }

        @Override
        public APISettlementResult[] newArray(int size) {
            return new APISettlementResult[size];
        }
    };
}
