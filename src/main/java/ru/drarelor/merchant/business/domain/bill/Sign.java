/*
 * Holds the id of a signed payment read from the server's JSON; unknown properties are skipped and
 * a null id is left out when written.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * A signed payment as the server confirms it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Sign {
    @JsonProperty("Id")
    public String id;
}
