/*
 * Receipt kinds, each with a fixed id from 1 to 6 that Jackson writes in place of the constant's
 * name.
 */
package ru.drarelor.merchant.business.domain.print;

import org.codehaus.jackson.annotate.JsonValue;

public enum ReceiptType {
    card(1),

    cash(2),

    refundCard(3),

    refundCash(4),

    voidCard(5),

    voidCash(6)
    ;

    private int id;

    ReceiptType(int id) {
        this.id = id;
    }

    @JsonValue
    public int value() {return id;}

    /**
     * Finds the kind by id with a linear scan, so 3 gives refundCard; any id outside 1 to 6,
     * including 0, returns null.
     */
    public static ReceiptType valueOf(int value) {
        for (ReceiptType receiptType : values())
            if (receiptType.value() == value)
                return receiptType;
        return null;
    }
}
