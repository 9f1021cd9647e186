/*
 * Request for one payment's details; its text form is the base request string followed by a
 * payment parameter.
 */
package ru.drarelor.merchant.business.domain.statistic;

import ru.drarelor.merchant.business.domain.RequestBase;

public class PaymentDetailRequest extends RequestBase {
    public String payment;

    public PaymentDetailRequest(String device, String deviceHash, String payment) {
        super(device, deviceHash);
        this.payment = payment;
    }

    @Override
    public String toString() {
        // Appends "&payment=" and the raw value as it is given, so a null payment becomes
        // "payment=null".
        return super.toString() + "&payment=" + payment;
    }
}
