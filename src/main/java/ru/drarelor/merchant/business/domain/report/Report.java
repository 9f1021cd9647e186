/*
 * Holds a shift report that Jackson reads from JSON and that moves between screens as a Parcel.
 * The date is read with DateDeserializer. The Parcel form writes the shift number, the date as
 * epoch milliseconds and the two sums. The private constructor reads them back in that order.
 */
package ru.drarelor.merchant.business.domain.report;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

import ru.drarelor.merchant.business.domain.DateDeserializer;

/**
 * A shift report: shift number, when it was made, and the sums of sales and refunds in rubles.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Report implements Parcelable {
    @JsonProperty("ShiftNumber")
    public int shiftNumber;
    @JsonProperty("DateTimeU")
    @JsonDeserialize(using = DateDeserializer.class)
    public Date dateTime;
    @JsonProperty("SalesAmount")
    public double salesAmount;
    @JsonProperty("RefundsAmount")
    public double refundsAmount;

    public Report() {
    }

    private Report(Parcel in) {
        shiftNumber = in.readInt();
        // Rebuilds the Date from the epoch milliseconds that writeToParcel stored.
        dateTime = new Date(in.readLong());
        salesAmount = in.readDouble();
        refundsAmount = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(shiftNumber);
        // dateTime must not be null here, since getTime() is called on it; a report with no
        // DateTimeU in its JSON cannot be parceled.
        dest.writeLong(dateTime.getTime());
        dest.writeDouble(salesAmount);
        dest.writeDouble(refundsAmount);
    }

    public static final Creator<Report> CREATOR = new Creator<Report>() {
        @Override
        public Report createFromParcel(Parcel in) {
            return new Report(in);
        }

        @Override
        public Report[] newArray(int size) {
            return new Report[size];
        }
    };
}
