package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * An authorized EMV payment: id, authorization code and the EMV data for the reader.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class AuthEmv {
    /**
     * These are read from the capitalized JSON names. Unknown fields are ignored, and nulls are
     * left out when written.
     */
    @JsonProperty("Id")
    public String id;
    @JsonProperty("AuthCode")
    public String authCode;
    @JsonProperty("Emv")
    public String emv;
}
