/*
 * Builds the form body that opens an EMV payment, to which the server answers with the first
 * reader command. The amount, time and description are formatted through the shared serializers
 * and URL encoding, so the server gets the same text whatever the device locale.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.net.URLEncoder;
import java.util.Date;

import ru.drarelor.merchant.business.domain.DateSerializer;
import ru.drarelor.merchant.business.domain.DecimalSerializer;
import ru.drarelor.merchant.business.domain.RequestBase;
import ru.drarelor.merchant.common.logger.Logger;

/**
 * Starts an EMV payment: amount, description, the device's transaction number and time, and the
 * reader's serial number and key versions.
 */
public class EmvInitRequest extends RequestBase {
    public double amount;
    public String description;
    public int transactionNumber;
    public Date dateTime;
    public String serialNumber;
    public String aesKeyVersion;
    public String rsaKeyVersion;

    public EmvInitRequest(String device, String deviceHash, double amount, String description, int transactionNumber, Date dateTime,
                          String serialNumber, String aesKeyVersion, String rsaKeyVersion) {
        super(device, deviceHash);
        this.amount = amount;
        this.description = description;
        this.transactionNumber = transactionNumber;
        this.dateTime = dateTime;
        this.serialNumber = serialNumber;
        this.aesKeyVersion = aesKeyVersion;
        this.rsaKeyVersion = rsaKeyVersion;
    }

    @Override
    public String toString() {
        // Stays empty if encoding fails, so the payment still starts, only without a description.
        String desc = "";
        try {
            // URL-encoding in UTF-8 keeps spaces, & and Cyrillic text intact; a null description
            // is sent as the text null.
            desc = URLEncoder.encode(String.valueOf(description), "UTF-8");
        } catch (Exception e) {
            Logger.log(e);
        }
        // The amount goes out with two decimals and a point, so 150.5 becomes 150.50, and the time
        // goes out in Unix seconds; the reader fields are not encoded.
        return super.toString() + "&amount=" + DecimalSerializer.serialize(amount) + "&description=" + desc +
                "&transactionNumber=" + transactionNumber + "&dateTime=" + DateSerializer.serialize(dateTime) +
                "&serialNumber=" + serialNumber + "&aesKeyVersion=" + aesKeyVersion + "&rsaKeyVersion=" + rsaKeyVersion;
    }
}
