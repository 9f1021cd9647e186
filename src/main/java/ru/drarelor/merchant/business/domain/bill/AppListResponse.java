package ru.drarelor.merchant.business.domain.bill;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The reply listing the card applications; command is set by the client to the reader response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AppListResponse extends ResponseBase {
    /**
     * The card applications arrive in the reply's Model field.
     */
    @JsonProperty("Model")
    public ArrayList<AppCard> appCard;
    /**
     * This field has no annotation, so it is read only from a field named "command", if the reply
     * has one.
     */
    public String command;
}
