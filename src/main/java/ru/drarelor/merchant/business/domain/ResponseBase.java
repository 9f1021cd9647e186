/*
 * Common shape of server replies. Jackson fills the Status text, the Errors object and a result,
 * skips unknown JSON properties and leaves out nulls when writing. Reply classes such as
 * AuthResponse extend it and add a "Model" payload.
 */
package ru.drarelor.merchant.business.domain;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.api.APIResult;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ResponseBase {
    public APIResult result;
    @JsonProperty("Errors")
    public ResponseError error;
    @JsonProperty("Status")
    public String status;

    public ResponseBase Result(APIResult result) {
        this.result = result;
        return this;
    }

    @Override
    public String toString() {
        return "ResponseBase{" +
                "result=" + result +
                ", errors=" + error +
                ", status='" + status + '\'' +
                '}';
    }
}
