/*
 * Asks for a reader's configuration, sent as form fields. The reader and its two key versions are
 * appended after the fields of RequestBase.toString.
 */
package ru.drarelor.merchant.business.domain.reader;

import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Asks for the configuration of a registered DRD50 reader.
 */
public class ConfigRequest extends RequestBase {
    public String reader;
    public String rsaKeyVersion;
    public String aesEmvKeyVersion;

    public ConfigRequest(String device, String deviceHash, String reader, String rsaKeyVersion, String aesEmvKeyVersion) {
        super(device, deviceHash);
        this.reader = reader;
        this.rsaKeyVersion = rsaKeyVersion;
        this.aesEmvKeyVersion = aesEmvKeyVersion;
    }

    @Override
    public String toString() {
        // Values are appended as they are, with no URL encoding; a null field shows up as the text
        // null.
        return super.toString() + "&reader=" + reader + "&rsaKeyVersion=" + rsaKeyVersion + "&aesEmvKeyVersion=" + aesEmvKeyVersion;
    }
}
