/*
 * Holds the server's next command for the reader; Jackson fills it from the reply and skips
 * unknown properties.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The reply with the next command for the reader.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ApduCommandResponse extends ResponseBase {
    /**
     * The command arrives in the reply's Model property, not under a name of its own.
     */
    @JsonProperty("Model")
    public String command;
}
