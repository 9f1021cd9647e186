/*
 * Builds the form body that asks whether the merchant's payments are blocked.
 */
package ru.drarelor.merchant.business.domain.bill;

import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Asks whether payments of the merchant are blocked.
 */
public class PaymentBlockStatusRequest extends RequestBase {
    public String merchantId;

    /**
     * Takes the merchant id before the device and hash that go to RequestBase; the id is appended
     * last, unencoded.
     */
    public PaymentBlockStatusRequest(String merchantId, String device, String deviceHash) {
        super(device, deviceHash);
        this.merchantId = merchantId;
    }

    @Override
    public String toString() {
        return super.toString() + "&merchantId=" + merchantId;
    }
}
