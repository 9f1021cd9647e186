package ru.drarelor.merchant.business.domain.statistic;

/**
 * The reply with the details of a cash refund.
 */
public class CashRefundDetailResponse extends RefundDetailResponse {
}
