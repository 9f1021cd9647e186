package ru.drarelor.merchant.business.domain.bill;

/**
 * What an EMV payment needs after confirmation: nothing more (declined), a signature, or a receipt.
 */
public enum AuthTransaction {
    /**
     * Jackson reads these by name, so the lowercase spelling must match the reply.
     */
    declined,
    sign,
    receipt
}
