/*
 * A plain JSON body, not a RequestBase form, that pays an invoice and attaches its signature in
 * one request; Jackson writes each field under the capitalized name its annotation gives, such as
 * PaymentId or Sign.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonProperty;

import ru.drarelor.merchant.business.domain.order.InvoiceResponse;

/**
 * Pays an invoice and sends its signature in one JSON body.
 */
public class PayAndSignInvoiceRequest {
    @JsonProperty("PaymentId")
    public String paymentId;
    @JsonProperty("Device")
    public String device;
    @JsonProperty("AuthCode")
    public String authCode;
    @JsonProperty("Invoice")
    public InvoiceResponse invoice;
    @JsonProperty("Sign")
    public String sign;

    public PayAndSignInvoiceRequest(String paymentId, String device, String authCode, InvoiceResponse invoice, String sign) {
        this.paymentId = paymentId;
        this.device = device;
        this.authCode = authCode;
        this.invoice = invoice;
        this.sign = sign;
    }
}
