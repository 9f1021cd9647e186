/*
 * Builds the form body that sends an encrypted magnetic track with the reader type, and optionally
 * the reader serial number and AES key version, so the server can say which card was swiped.
 */
package ru.drarelor.merchant.business.domain.bill;

import android.net.Uri;

import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Asks the server for the card type and last digits of an encrypted magnetic track.
 */
public class ConfirmCardRequest extends RequestBase {
    public String track;
    public int readerType;
    public String serialNumber;
    public String aesKeyVersion;

    public ConfirmCardRequest(String device, String deviceHash, String track, int readerType, String serialNumber, String aesKeyVersion) {
        super(device, deviceHash);
        this.track = track;
        this.readerType = readerType;
        this.serialNumber = serialNumber;
        this.aesKeyVersion = aesKeyVersion;
    }

    @Override
    public String toString() {
        // The track is URI-encoded because an &, = or + in it would split or change the form body;
        // each of the two optional fields is left out when null.
        return super.toString() + "&track=" + Uri.encode(track) + "&readerType=" + readerType +
                (serialNumber != null ? "&serialNumber=" + serialNumber : "") +
                (aesKeyVersion != null ? "&aesKeyVersion=" + aesKeyVersion : "");
    }
}
