/*
 * Sends a reader registration as form fields. The constructor stores each key version, the
 * encrypted AES key, the reader and the serial number. toString appends them in a fixed order
 * after the device fields that RequestBase adds.
 */
package ru.drarelor.merchant.business.domain.reader;

import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Registers a DRD50 reader with its key versions, encrypted AES key and serial number.
 */
public class RegisterRequest extends RequestBase {
    public String aesEmvKeyVersion;
    public String aesKekKeyVersion;
    public String aesMsKeyVersion;
    public String encryptedAesKey;
    public String reader;
    public String rsaKeyVersion;
    public String serialNumber;

    public RegisterRequest(String device, String deviceHash, String aesEmvKeyVersion, String aesKekKeyVersion, String aesMsKeyVersion,
                           String encryptedAesKey, String reader, String rsaKeyVersion, String serialNumber) {
        super(device, deviceHash);
        this.aesEmvKeyVersion = aesEmvKeyVersion;
        this.aesKekKeyVersion = aesKekKeyVersion;
        this.aesMsKeyVersion = aesMsKeyVersion;
        this.encryptedAesKey = encryptedAesKey;
        this.reader = reader;
        this.rsaKeyVersion = rsaKeyVersion;
        this.serialNumber = serialNumber;
    }

    @Override
    public String toString() {
        // Each value is appended without URL encoding, so a value with & or = would split into
        // other fields; a null value is sent as the text null.
        return super.toString() + "&aesEmvKeyVersion=" + aesEmvKeyVersion + "&aesKekKeyVersion=" + aesKekKeyVersion +
                "&aesMsKeyVersion=" + aesMsKeyVersion + "&encryptedAesKey=" + encryptedAesKey + "&reader=" + reader +
                "&rsaKeyVersion=" + rsaKeyVersion + "&serialNumber=" + serialNumber;
    }
}
