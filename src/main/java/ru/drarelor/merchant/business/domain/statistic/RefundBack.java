/*
 * Adds two reply fields to the bill Refund model, Fiscalization and ChargebackReason. Unknown JSON
 * fields are skipped, and nulls are left out when it is written.
 */
package ru.drarelor.merchant.business.domain.statistic;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.FiscalizationType;
import ru.drarelor.merchant.business.domain.bill.Refund;

/**
 * A refund or chargeback with its fiscalization and chargeback reason.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RefundBack extends Refund {
    @JsonProperty("Fiscalization")
    public FiscalizationType fiscalization;
    /**
     * Stays null unless the server sends it, so it is then omitted on writing.
     */
    @JsonProperty("ChargebackReason")
    public String chargebackReason;
}
