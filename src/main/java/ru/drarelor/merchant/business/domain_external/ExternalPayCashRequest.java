/*
 * Builds the query string of a cash payment made for an external app: the base device fields, then
 * amount formatted by DecimalSerializer, the URL-encoded description, and the VAT rate.
 */
package ru.drarelor.merchant.business.domain_external;

import java.net.URLEncoder;

import ru.drarelor.merchant.business.domain.DecimalSerializer;
import ru.drarelor.merchant.business.domain.RequestBase;
import ru.drarelor.merchant.common.logger.Logger;

/**
 * Records a cash payment for an external app: amount in rubles, description and VAT rate.
 */
public class ExternalPayCashRequest extends RequestBase {
    public double amount;
    public String description;
    public Integer valueAddedTaxRate;

    public ExternalPayCashRequest(String device, String deviceHash, double amount, String description, Integer valueAddedTaxRate) {
        super(device, deviceHash);
        this.amount = amount;
        this.description = description;
        this.valueAddedTaxRate = valueAddedTaxRate;
    }

    @Override
    public String toString() {
        String desc = "";
        try {
            // String.valueOf turns a null description into the text "null" before encoding. UTF-8
            // encoding keeps & and = in the text from splitting the query.
            desc = URLEncoder.encode(String.valueOf(description), "UTF-8");
        } catch (Exception e) {
            // If encoding fails, desc stays empty and an empty description is sent.
            Logger.log(e);
        }
        // A null valueAddedTaxRate is appended as the text "null".
        return super.toString() + "&amount=" + DecimalSerializer.serialize(amount) + "&description=" + desc +
                "&valueAddedTaxRate=" + valueAddedTaxRate;
    }
}
