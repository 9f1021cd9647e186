package ru.drarelor.merchant.business.domain.statistic;

/**
 * The reply with the details of a cash payment.
 */
public class CashDetailResponse extends PaymentDetailResponse {
}
