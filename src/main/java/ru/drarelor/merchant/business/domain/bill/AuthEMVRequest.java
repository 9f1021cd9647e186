/*
 * Extends the card authorization body with chip data: AuthRequest supplies the amount,
 * description, location, reader type and VAT rate, and this class appends the EMV data, the reader
 * and the key versions.
 */
package ru.drarelor.merchant.business.domain.bill;

/**
 * Card payment authorization from chip data: the auth fields plus the EMV data and key versions.
 */
public class AuthEMVRequest extends AuthRequest {
    public String emvData;
    public String reader;
    public String aesKeyVersion;
    public String rsaKeyVersion;

    public AuthEMVRequest(String device, String deviceHash, String emvData, String reader, String aesKeyVersion, String rsaKeyVersion,
                          double amount, String description, Double lat, Double lng, int readerType, Integer valueAddedTaxRate) {
        // The third AuthRequest argument is passed as null for chip payments.
        super(device, deviceHash, null, amount, description, lat, lng, readerType, valueAddedTaxRate);
        this.emvData = emvData;
        this.reader = reader;
        this.aesKeyVersion = aesKeyVersion;
        this.rsaKeyVersion = rsaKeyVersion;
    }

    @Override
    public String toString() {
        // emvData and reader are always appended, while each key version is added only when it is
        // set, so an unset version leaves its field out of the body.
        return super.toString() + "&emvData=" + emvData + "&reader=" + reader +
                (aesKeyVersion != null ? "&aesKeyVersion=" + aesKeyVersion : "") +
                (rsaKeyVersion != null ? "&rsaKeyVersion=" + rsaKeyVersion : "");
    }
}
