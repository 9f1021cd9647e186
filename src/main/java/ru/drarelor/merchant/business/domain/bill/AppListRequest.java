/*
 * Builds the form body that sends the reader's answer to the EMV start, with the reader serial
 * number and key versions, so the server can return the card applications.
 */
package ru.drarelor.merchant.business.domain.bill;

import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Sends the reader's answer to the EMV start to get the card applications.
 */
public class AppListRequest extends RequestBase {
    public String response;
    public String serialNumber;
    public String aesKeyVersion;
    public String rsaKeyVersion;

    public AppListRequest(String device, String deviceHash, String response, String serialNumber, String aesKeyVersion, String rsaKeyVersion) {
        super(device, deviceHash);
        this.response = response;
        this.serialNumber = serialNumber;
        this.aesKeyVersion = aesKeyVersion;
        this.rsaKeyVersion = rsaKeyVersion;
    }

    @Override
    public String toString() {
        // Every field is appended unencoded and without a null check, so a null one is sent as the
        // text null; the fields follow the device and hash from RequestBase.
        return super.toString() + "&response=" + response + "&serialNumber=" + serialNumber +
                "&aesKeyVersion=" + aesKeyVersion + "&rsaKeyVersion=" + rsaKeyVersion;
    }
}
