/*
 * Server reply whose Model property becomes an AuthEmv. Status, errors and result come from
 * ResponseBase, and unknown properties are ignored.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AuthEMVResponse extends ResponseBase {
    @JsonProperty("Model")
    public AuthEmv authEmv;
}
