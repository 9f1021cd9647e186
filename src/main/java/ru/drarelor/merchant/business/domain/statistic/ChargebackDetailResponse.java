/*
 * Reads the chargeback details reply. The Model object is parsed into RefundBack; a reply without
 * Model leaves it null.
 */
package ru.drarelor.merchant.business.domain.statistic;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The reply with the details of a chargeback.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ChargebackDetailResponse extends ResponseBase {
    @JsonProperty("Model")
    public RefundBack back;
}
