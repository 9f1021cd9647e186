package ru.drarelor.merchant.business.domain.statistic;

/**
 * Asks for the details of a cash payment.
 */
public class CashDetailRequest extends PaymentDetailRequest {
    /**
     * Takes the same fields as any payment detail request; only the class differs.
     */
    public CashDetailRequest(String device, String deviceHash, String id) {
        super(device, deviceHash, id);
    }
}
