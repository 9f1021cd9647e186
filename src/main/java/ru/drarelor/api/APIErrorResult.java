/*
 * Sends an error code and its text to another app as a Parcelable, and APIResult.getAER builds one
 * from a result.
 */
package ru.drarelor.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An API3 error returned to the calling app: the result code and its text.
 */
public class APIErrorResult implements Parcelable {
    /**
     * ErrorCode is a boxed Integer, so writeValue and readValue can carry it as an object, null
     * included.
     */
    public Integer ErrorCode;
    public String ErrorText;

    public APIErrorResult(int code, String text) {
        ErrorCode = code;
        ErrorText = text;
    }

    private APIErrorResult(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        // The read order must match writeToParcel, which writes the code first and then the text.
        ErrorCode = (Integer) in.readValue(loader);
        ErrorText = (String) in.readValue(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(ErrorCode);
        dest.writeValue(ErrorText);
    }

    public static final Creator<APIErrorResult> CREATOR = new Creator<APIErrorResult>() {
        @Override
        public APIErrorResult createFromParcel(Parcel in) {
            return new APIErrorResult(in);
        }

        @Override
        public APIErrorResult[] newArray(int size) {
            return new APIErrorResult[size];
        }
    };
}
