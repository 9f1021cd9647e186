/*
 * Reads the reply to an external cash payment: Jackson puts the "Model" object into an Auth,
 * ignores unknown fields, and skips null fields when writing.
 */
package ru.drarelor.merchant.business.domain_external;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.Auth;

/**
 * The reply to a cash payment recorded for an external app.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ExternalPayCashResponse extends ResponseBase {
    @JsonProperty("Model")
    public Auth auth;
}
