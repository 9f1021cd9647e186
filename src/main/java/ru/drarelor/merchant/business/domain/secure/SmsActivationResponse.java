/*
 * Response extending ResponseBase whose JSON key Model is read as an untyped Object, so its
 * content takes whatever generic form the mapper produces.
 */
package ru.drarelor.merchant.business.domain.secure;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SmsActivationResponse extends ResponseBase {
    @JsonProperty("Model")
    public Object object;
}
