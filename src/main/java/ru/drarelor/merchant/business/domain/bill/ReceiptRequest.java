/*
 * Builds the form body that asks the server to send a payment's receipt to a contact of the given
 * type.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.net.URLEncoder;

import ru.drarelor.merchant.business.domain.RequestBase;
import ru.drarelor.merchant.common.logger.Logger;

/**
 * Asks the server to send the receipt of a payment by SMS or e-mail.
 */
public class ReceiptRequest extends RequestBase {
    public String payment;
    public String contactType;
    public String contactValue;

    public ReceiptRequest(String payment, String device, String deviceHash, String contactType, String contactValue) {
        super(device, deviceHash);
        this.payment = payment;
        this.contactType = contactType;
        this.contactValue = contactValue;
    }

    @Override
    public String toString() {
        String value = "";
        try {
            // The contact is URL-encoded because a + in a phone number would read as a space in a
            // form body and an @ or & must be escaped too; if encoding fails, the value is sent
            // empty.
            value = URLEncoder.encode(String.valueOf(contactValue), "UTF-8");
        } catch (Exception e) {
            Logger.log(e);
        }
        return super.toString() + "&payment=" + payment + "&contactType=" + contactType + "&contactValue=" + value;
    }
}
