/*
 * Adds a chip card's EMV data and reader details to the refund body built by RefundRequest.
 */
package ru.drarelor.merchant.business.domain.bill;

/**
 * A refund that also sends the card's EMV data and the reader details.
 */
public class RefundCardEmvRequest extends RefundRequest {
    public String emvData;
    public String readerMethod;
    public String aesKeyVersion;
    public String rsaKeyVersion;
    public Integer readerType;

    public RefundCardEmvRequest(String payment, String device, String deviceHash, Double amount, String reason, String emvData,
                                String readerMethod, String aesKeyVersion, String rsaKeyVersion, Integer readerType) {
        super(payment, device, deviceHash, amount, reason);
        this.emvData = emvData;
        this.readerMethod = readerMethod;
        this.aesKeyVersion = aesKeyVersion;
        this.rsaKeyVersion = rsaKeyVersion;
        this.readerType = readerType;
    }

    @Override
    public String toString() {
        // readerMethod is sent under the key reader, and every field is appended even when null,
        // unlike in AuthEMVRequest, so an unset key version or reader type goes out as the text
        // null.
        return super.toString() + "&emvData=" + emvData + "&reader=" + readerMethod + "&aesKeyVersion=" + aesKeyVersion +
                "&rsaKeyVersion=" + rsaKeyVersion + "&readerType=" + readerType;
    }
}
