package ru.drarelor.merchant.business.domain.statistic;

/**
 * Asks for the details of an installment payment.
 */
public class InsuranceDetailRequest extends PaymentDetailRequest {
    /**
     * Sent with the same fields as the other payment detail requests.
     */
    public InsuranceDetailRequest(String device, String deviceHash, String id) {
        super(device, deviceHash, id);
    }
}
