package ru.drarelor.merchant.business.domain.reader;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The reply to a reader registration: the key data and the reset message for the reader.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RegisterResponse extends ResponseBase {
    @JsonProperty("Model")
    public Configure configure;

    /**
     * Read from Model. Either string stays null when the reply leaves it out, since missing and
     * unknown fields are tolerated.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Configure {
        @JsonProperty("EmsrAesKeyData")
        public String emsrAesKeyData;
        @JsonProperty("ResetConfigMessage")
        public String resetConfigMessage;
    }
}
