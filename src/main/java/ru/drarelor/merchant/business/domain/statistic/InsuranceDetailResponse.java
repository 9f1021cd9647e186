package ru.drarelor.merchant.business.domain.statistic;

/**
 * The reply with the details of an installment payment.
 */
public class InsuranceDetailResponse extends PaymentDetailResponse {
}
