package ru.drarelor.merchant.business.domain.statistic;

/**
 * Asks for the details of a chargeback.
 */
public class ChargebackDetailRequest extends PaymentDetailRequest {
    /**
     * Takes the same fields as a payment detail request; the class alone differs.
     */
    public ChargebackDetailRequest(String device, String deviceHash, String id) {
        super(device, deviceHash, id);
    }
}
