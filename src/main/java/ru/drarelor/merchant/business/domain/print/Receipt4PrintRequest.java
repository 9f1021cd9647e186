package ru.drarelor.merchant.business.domain.print;

import org.codehaus.jackson.annotate.JsonProperty;

import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Asks for the fiscal receipt of a payment, as form fields, or for a receipt of the given items,
 * as JSON.
 */
public class Receipt4PrintRequest extends RequestBase {
    @JsonProperty("Payment")
    public String payment;
    @JsonProperty("Type")
    public int type;
    @JsonProperty("Items")
    public ReceiptItem[] items;

    /**
     * Leaves type at 0 and items null.
     */
    public Receipt4PrintRequest(String payment, String device, String deviceHash) {
        super(device, deviceHash);
        this.payment = payment;
    }

    public Receipt4PrintRequest(String payment, String device, String deviceHash, int type) {
        this(payment, device, deviceHash);
        this.type = type;
    }

    /**
     * The form text has no items field, and type is 0 here when the shorter constructor was used.
     */
    @Override
    public String toString() {
        return super.toString() + "&payment=" + payment + "&type=" + type;
    }
}
