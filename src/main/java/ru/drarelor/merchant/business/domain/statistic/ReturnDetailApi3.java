/*
 * Holds a refund's details in a Parcelable so they can travel in an Intent or Bundle.
 * writeToParcel writes the ten fields with writeValue, and the private Parcel constructor, reached
 * through CREATOR, reads them back in the same order. Each value carries its own type tag, so null
 * fields survive the trip.
 */
package ru.drarelor.merchant.business.domain.statistic;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * The details of an API3 refund returned to the calling app; amounts are in kopecks.
 */
public class ReturnDetailApi3 implements Parcelable {
    public Integer PaymentId;
    public Date dateTime;
    public Integer Amount;
    public Integer PaymentAmount;
    public Integer Fee;
    public Integer Payout;
    public String Description;
    public String RefundReason;
    public String CustomerAddress;
    public String Slip;

    public ReturnDetailApi3() {
    }

    /**
     * Must read in exactly the order writeToParcel writes. Adding, removing or reordering a field
     * in only one of the two shifts every later value and breaks the casts.
     */
    private ReturnDetailApi3(Parcel in) {
        // readValue needs a class loader to rebuild values. Date is not a Parcel primitive, so it
        // goes through writeValue as a Serializable and comes back the same way.
        ClassLoader loader = getClass().getClassLoader();
        PaymentId = (Integer) in.readValue(loader);
        dateTime = (Date) in.readValue(loader);
        Amount = (Integer) in.readValue(loader);
        PaymentAmount = (Integer) in.readValue(loader);
        Fee = (Integer) in.readValue(loader);
        Payout = (Integer) in.readValue(loader);
        Description = (String) in.readValue(loader);
        RefundReason = (String) in.readValue(loader);
        CustomerAddress = (String) in.readValue(loader);
        Slip = (String) in.readValue(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(PaymentId);
        dest.writeValue(dateTime);
        dest.writeValue(Amount);
        dest.writeValue(PaymentAmount);
        dest.writeValue(Fee);
        dest.writeValue(Payout);
        dest.writeValue(Description);
        dest.writeValue(RefundReason);
        dest.writeValue(CustomerAddress);
        dest.writeValue(Slip);
    }

    public static final Creator<ReturnDetailApi3> CREATOR = new Creator<ReturnDetailApi3>() {
        @Override
        public ReturnDetailApi3 createFromParcel(Parcel in) {
            return new ReturnDetailApi3(in);
        }

        @Override
        public ReturnDetailApi3[] newArray(int size) {
            return new ReturnDetailApi3[size];
        }
    };
}
