/*
 * A JSON body for paying one or more invoices in cash; it holds the device and hash itself rather
 * than extending RequestBase, and turns itself into JSON with the app's shared Jackson mapper.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.io.IOException;
import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

import ru.drarelor.merchant.business.connector.JsonMapper;
import ru.drarelor.merchant.business.domain.order.Invoice;
import ru.drarelor.merchant.common.logger.Logger;

/**
 * Pays invoices in cash; sent as a JSON body.
 */
public class PayInvoiceByCashRequest {
    @JsonProperty("Device")
    public String device;
    @JsonProperty("Hash")
    public String hash;
    /**
     * Written as a plain JSON number, not through DecimalSerializer, so 100.0 goes out as 100.0
     * rather than with two fixed decimals.
     */
    @JsonProperty("Amount")
    public double amount;
    @JsonProperty("Description")
    public String description;
    @JsonProperty("PaymentId")
    public String paymentId;
    @JsonProperty("Invoices")
    public ArrayList<Invoice> invoices;

    public PayInvoiceByCashRequest(String device, String hash, double amount, String description, String paymentId, ArrayList<Invoice> invoices) {
        this.device = device;
        this.hash = hash;
        this.amount = amount;
        this.description = description;
        this.paymentId = paymentId;
        this.invoices = invoices;
    }

    /**
     * Returns null after logging if Jackson cannot write the object, so a null result means no
     * body was made.
     */
    public String serialize() {
        try {
            return JsonMapper.getInstance().mapper.writeValueAsString(this);
        } catch (IOException e) {
            Logger.log(e);
            return null;
        }
    }
}
