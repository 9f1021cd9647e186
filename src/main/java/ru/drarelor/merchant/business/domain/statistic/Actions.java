package ru.drarelor.merchant.business.domain.statistic;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * What can be done with a payment in its detail screen.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Actions {
    /**
     * Defaults to false when the reply omits ActionReceipt.
     */
    @JsonProperty("ActionReceipt")
    public boolean actionReceipt;
}
