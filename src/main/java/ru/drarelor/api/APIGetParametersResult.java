/*
 * Holds the parameter table as one string and moves it across processes as a Parcelable. The
 * string may be null, since writeValue and readValue carry null.
 */
package ru.drarelor.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The API3 answer to a parameters request: the table of parameters.
 */
public class APIGetParametersResult implements Parcelable {
    public String TableParameters;

    public APIGetParametersResult() {
    }

    private APIGetParametersResult(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        TableParameters = (String) in.readValue(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(TableParameters);
    }

    /**
     * Android rebuilds the object through CREATOR, which calls the private parcel constructor.
     */
    public static final Creator<APIGetParametersResult> CREATOR = new Creator<APIGetParametersResult>() {
        @Override
        public APIGetParametersResult createFromParcel(Parcel in) {
            return new APIGetParametersResult(in);
        }

        @Override
        public APIGetParametersResult[] newArray(int size) {
            return new APIGetParametersResult[size];
        }
    };
}
