package ru.drarelor.merchant.business.domain.secure;

import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Asks for the OFD registration status of the merchant's device.
 */
public class OFDRegStatusRequest extends RequestBase {
    public String merchantId;

    public OFDRegStatusRequest(String merchantId, String device, String deviceHash) {
        super(device, deviceHash);
        this.merchantId = merchantId;
    }

    /**
     * merchantId is appended without encoding after the device fields, so a null is sent as
     * "null".
     */
    @Override
    public String toString() {
        return super.toString() + "&merchantId=" + merchantId;
    }
}
