/*
 * Carries one invoice line between JSON and Android screens. Jackson fills the public fields
 * through the no-argument constructor. A Parcel is rebuilt by the private constructor through
 * CREATOR, so both directions must keep the same field order.
 */
package ru.drarelor.merchant.business.domain.order;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One line of an invoice: name, quantity and the cost of one unit.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Invoice implements Parcelable {
    @JsonProperty("Name")
    public String name;
    @JsonProperty("Quantity")
    public double quantity;
    @JsonProperty("OneUnitCost")
    public double oneUnitCost;

    public Invoice() {
    }

    /**
     * Reads name, quantity and oneUnitCost in the same order writeToParcel writes them; any change
     * to one side must be mirrored in the other, or the doubles land in the wrong fields.
     */
    private Invoice(Parcel in) {
        name = in.readString();
        quantity = in.readDouble();
        oneUnitCost = in.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeDouble(quantity);
        dest.writeDouble(oneUnitCost);
    }

    public static final Creator<Invoice> CREATOR = new Creator<Invoice>() {
        @Override
        public Invoice createFromParcel(Parcel in) {
            return new Invoice(in);
        }

        @Override
        public Invoice[] newArray(int size) {
            return new Invoice[size];
        }
    };
}
