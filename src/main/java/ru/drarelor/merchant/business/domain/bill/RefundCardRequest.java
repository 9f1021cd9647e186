/*
 * Adds a swiped card's encrypted track and reader details to the refund body built by
 * RefundRequest; unlike the EMV refund, it carries no RSA key version.
 */
package ru.drarelor.merchant.business.domain.bill;

import android.net.Uri;

/**
 * A refund that also sends the card's magnetic track and the reader details.
 */
public class RefundCardRequest extends RefundRequest {
    public String track;
    public String readerMethod;
    public String aesKeyVersion;
    public Integer readerType;

    public RefundCardRequest(String payment, String device, String deviceHash, Double amount, String reason,
                             String track, String readerMethod, String aesKeyVersion, Integer readerType) {
        super(payment, device, deviceHash, amount, reason);
        this.track = track;
        this.readerMethod = readerMethod;
        this.aesKeyVersion = aesKeyVersion;
        this.readerType = readerType;
    }

    @Override
    public String toString() {
        // The track is URI-encoded so that its characters cannot split the form body; readerMethod
        // goes under the key reader, and null fields appear as the text null.
        return super.toString() + "&track=" + Uri.encode(track) + "&reader=" + readerMethod + "&aesKeyVersion=" + aesKeyVersion + "&readerType=" + readerType;
    }
}
