package ru.drarelor.merchant.business.domain;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The error part of a server reply: an APIResult code and its description.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseError {
    /**
     * These are read from the capitalized JSON names Code and Desc. Unknown fields are ignored.
     */
    @JsonProperty("Code")
    public int code;
    @JsonProperty("Desc")
    public String desc;

    @Override
    public String toString() {
        return "ResponseError{code=" + code + ", desc='" + desc + "'}";
    }
}
