/*
 * Pairs an invoice id with its lines for Jackson to write as InvoiceId and Items; the constructor
 * stores the given list itself.
 */
package ru.drarelor.merchant.business.domain.order;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * An invoice id with its lines.
 */
public class InvoiceResponse {
    @JsonProperty("InvoiceId")
    public String invoiceId;
    @JsonProperty("Items")
    public ArrayList<Invoice> invoices;

    public InvoiceResponse(String invoiceId, ArrayList<Invoice> invoices) {
        this.invoiceId = invoiceId;
        this.invoices = invoices;
    }
}
