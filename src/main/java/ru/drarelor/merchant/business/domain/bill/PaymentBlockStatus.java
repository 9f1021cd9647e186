package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Payment blocking of the merchant: 0 none, 1 card payments, 2 all payments.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PaymentBlockStatus {
    /**
     * Kept as the raw number. This class does not check that the value is 0, 1 or 2.
     */
    @JsonProperty("Status")
    public int status;
}
