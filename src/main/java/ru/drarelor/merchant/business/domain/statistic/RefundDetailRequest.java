package ru.drarelor.merchant.business.domain.statistic;

/**
 * Asks for the details of a refund.
 */
public class RefundDetailRequest extends PaymentDetailRequest {
    /**
     * Takes the same device, hash and id as PaymentDetailRequest and adds nothing.
     */
    public RefundDetailRequest(String device, String deviceHash, String id) {
        super(device, deviceHash, id);
    }
}
