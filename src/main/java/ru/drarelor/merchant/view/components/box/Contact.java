package ru.drarelor.merchant.view.components.box;

/**
 * Where a receipt is sent: a phone number for an SMS or an e-mail address.
 */
public class Contact {
    public enum Type {
        SMS,
        EMAIL
    }

    public String address;
    public Type type;

    public Contact(String address, Type type) {
        this.address = address;
        this.type = type;
    }

    /**
     * Compares the enum constants by identity.
     */
    public boolean isType(Type type) {
        return this.type == type;
    }
}
