/*
 * Reads the server's history list from "Model" into payments. The other two fields are
 * @JsonIgnore, so Jackson neither reads nor writes them.
 */
package ru.drarelor.merchant.business.domain.statistic;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.view.pages.statistic.StatisticType;

/**
 * The reply with a history list; type and totalAmount are set by the client.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class StatisticResponse extends ResponseBase {
    @JsonProperty("Model")
    public ArrayList<Payment> payments;
    @JsonIgnore
    public StatisticType type;
    /**
     * A double left at 0 until the client sets it. The type field likewise stays null until then.
     */
    @JsonIgnore
    public double totalAmount;
}
