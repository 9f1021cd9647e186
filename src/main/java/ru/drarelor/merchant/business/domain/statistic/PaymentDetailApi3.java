/*
 * Carries an API3 payment read from JSON and passed between screens as a Parcel. Jackson matches
 * the fields by their exact names, with Amount parsed by RubDeserializer. The Parcel form writes
 * every field through writeValue, and the private constructor reads them back in the same order.
 * All fields are boxed or objects, so nulls survive that round trip.
 */
package ru.drarelor.merchant.business.domain.statistic;

import android.os.Parcel;
import android.os.Parcelable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

import ru.drarelor.merchant.business.domain.RubDeserializer;

/**
 * An API3 payment: its id, amount in kopecks, card number, receipt and the slip made from it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PaymentDetailApi3 implements Parcelable {
    public Integer Payment;
    @JsonDeserialize(using = RubDeserializer.class)
    public Integer Amount;
    public String CardNumber;
    public ReceiptTextApi3 ReceiptText;
    public String Slip;

    public PaymentDetailApi3() {
    }

    private PaymentDetailApi3(Parcel in) {
        // The class loader of this class is passed on so that readValue can rebuild the nested
        // ReceiptTextApi3 value.
        ClassLoader loader = getClass().getClassLoader();
        Payment = (Integer) in.readValue(loader);
        Amount = (Integer) in.readValue(loader);
        CardNumber = (String) in.readValue(loader);
        ReceiptText = (ReceiptTextApi3) in.readValue(loader);
        Slip = (String) in.readValue(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeValue stores a type marker with each value, which lets a null Integer or String be
        // written and read back as null.
        dest.writeValue(Payment);
        dest.writeValue(Amount);
        dest.writeValue(CardNumber);
        dest.writeValue(ReceiptText);
        dest.writeValue(Slip);
    }

    public static final Creator<PaymentDetailApi3> CREATOR = new Creator<PaymentDetailApi3>() {
        @Override
        public PaymentDetailApi3 createFromParcel(Parcel in) {
            return new PaymentDetailApi3(in);
        }

        @Override
        public PaymentDetailApi3[] newArray(int size) {
            return new PaymentDetailApi3[size];
        }
    };
}
