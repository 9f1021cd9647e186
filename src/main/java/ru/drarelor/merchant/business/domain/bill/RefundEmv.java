package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * The EMV part of a refund by chip card.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RefundEmv {
    /**
     * A null value is left out when this is written; unknown incoming fields are ignored.
     */
    @JsonProperty("EmvData")
    public String emvData;
}
