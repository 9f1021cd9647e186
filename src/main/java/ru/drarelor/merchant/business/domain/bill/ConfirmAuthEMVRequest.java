/*
 * Query-string form of an EMV confirmation. toString appends the EMV data, reader, payment id and
 * key versions after RequestBase's text.
 */
package ru.drarelor.merchant.business.domain.bill;

import ru.drarelor.merchant.business.domain.RequestBase;

public class ConfirmAuthEMVRequest extends RequestBase {
    private String emvData;
    private String reader;
    private String paymentId;
    private String aesKeyVersion;
    private String rsaKeyVersion;

    public ConfirmAuthEMVRequest(String device, String deviceHash, String paymentId, String emvData,String reader,String aesKeyVersion,String rsaKeyVersion) {
        super(device, deviceHash);
        this.paymentId = paymentId;
        this.emvData =emvData;
        this.reader = reader;
        this.aesKeyVersion=aesKeyVersion;
        this.rsaKeyVersion=rsaKeyVersion ;
    }
    @Override
    public String toString() {
        // emvData and the key versions are left out when null, and emvData is appended without URL
        // encoding. Reader and payment are always written, as the text "null" if unset. The
        // payment id goes under the key "payment".
        return super.toString() +

                (this.emvData != null ? "&emvData=" + this.emvData : "")+
                "&reader="+this.reader+
                "&payment="+paymentId+
                (aesKeyVersion !=null  ?"&aesKeyVersion="+aesKeyVersion : "")+
                (rsaKeyVersion !=null  ?"&rsaKeyVersion="+rsaKeyVersion : "")
                ;
    }

}
