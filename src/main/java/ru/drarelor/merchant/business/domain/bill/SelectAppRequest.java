/*
 * Builds the form body that tells the server which card application the user picked, with the
 * reader serial number and key versions.
 */
package ru.drarelor.merchant.business.domain.bill;

import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Sends the index of the card application the user chose.
 */
public class SelectAppRequest extends RequestBase {
    public int appIndex;
    public String serialNumber;
    public String aesKeyVersion;
    public String rsaKeyVersion;

    public SelectAppRequest(String device, String deviceHash, int appIndex, String serialNumber, String aesKeyVersion, String rsaKeyVersion) {
        super(device, deviceHash);
        this.appIndex = appIndex;
        this.serialNumber = serialNumber;
        this.aesKeyVersion = aesKeyVersion;
        this.rsaKeyVersion = rsaKeyVersion;
    }

    @Override
    public String toString() {
        // appIndex goes out as a plain number after the device and hash; the other fields are
        // unencoded, and a null one is sent as the text null.
        return super.toString() + "&appIndex=" + appIndex + "&serialNumber=" + serialNumber +
                "&aesKeyVersion=" + aesKeyVersion + "&rsaKeyVersion=" + rsaKeyVersion;
    }
}
