/*
 * Parcels a payment for an external caller. writeToParcel writes id, type and receipt4Print with
 * writeValue, and CREATOR rebuilds them through the private constructor in the same order.
 */
package ru.drarelor.merchant.business.domain_external;

import android.os.Parcel;
import android.os.Parcelable;

import ru.drarelor.merchant.business.domain.print.Receipt4Print;
import ru.drarelor.merchant.common.PaymentType;

/**
 * A payment returned to an API 1.0 caller: its id, type and fiscal receipt.
 */
public class Payment implements Parcelable {
    public String id;
    public PaymentType type;
    public Receipt4Print receipt4Print;

    public Payment(String id, PaymentType type, Receipt4Print receipt4Print) {
        this.id = id;
        this.type = type;
        this.receipt4Print = receipt4Print;
    }

    /**
     * The read order must match writeToParcel. The PaymentType enum passes through writeValue as a
     * Serializable. Receipt4Print must be a type writeValue can handle, or writing throws.
     */
    private Payment(Parcel in) {
        ClassLoader loader = getClass().getClassLoader();
        id = (String) in.readValue(loader);
        type = (PaymentType) in.readValue(loader);
        receipt4Print = (Receipt4Print) in.readValue(loader);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        dest.writeValue(type);
        dest.writeValue(receipt4Print);
    }

    public static final Creator<Payment> CREATOR = new Creator<Payment>() {
        @Override
        public Payment createFromParcel(Parcel in) {
            return new Payment(in);
        }

        @Override
        public Payment[] newArray(int size) {
            return new Payment[size];
        }
    };
}
