package ru.drarelor.merchant.common;

/**
 * Kind of a payment: by card, in cash, or a periodic write-off; each has a number id.
 */
public enum PaymentType {
    card(1),
    cash(2),
    periodicWriteOf(3);

    private final int id;

    PaymentType(int id) {
        this.id = id;
    }

    /**
     * The type with this id, or null when none has it.
     */
    public static PaymentType valueOf(int id) {
        // This is a linear scan over three values. An unknown id such as 0 gives null rather than
        // an exception, so callers must check for it.
        for (PaymentType type : values())
            if (type.id == id) return type;
        return null;
    }
}
