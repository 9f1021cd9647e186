/*
 * Reads the registration reply. Model goes into a plain Object, so Jackson fills it with whatever
 * map, list or value the JSON holds.
 */
package ru.drarelor.merchant.business.domain.secure;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The reply to a registration; its model is not read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RegistrationResponse extends ResponseBase {
    @JsonProperty("Model")
    public Object object;
}
