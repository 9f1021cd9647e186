/*
 * Reply shape like AuthEMVResponse, but its Model property is read into an Auth, which also
 * carries the inherited receipt fields.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AuthResponse extends ResponseBase {
    @JsonProperty("Model")
    public Auth auth;

}
