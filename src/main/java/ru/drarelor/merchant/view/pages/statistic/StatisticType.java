package ru.drarelor.merchant.view.pages.statistic;

/**
 * Kind of a payment history list; its name is also stored with offline payments.
 */
public enum StatisticType {
    /**
     * Renaming a constant breaks stored names, which fromString then reads as approved.
     */
    approved,
    voided,
    declined,
    chargeback,
    refunds,
    cash,
    cashrefunds,
    installment
}
