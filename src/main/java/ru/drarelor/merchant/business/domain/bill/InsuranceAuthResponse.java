/*
 * Holds the server's answer to an insurance payment authorization, read by Jackson with unknown
 * properties ignored.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The reply to an insurance payment authorization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class InsuranceAuthResponse extends ResponseBase {
    /**
     * The authorization result arrives in the reply's Model property.
     */
    @JsonProperty("Model")
    public Auth auth;
}
