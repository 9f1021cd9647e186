/*
 * Response that adds a Receipt4Print, read from the JSON key Model, to the fields of ResponseBase;
 * unknown keys are skipped, and a null model is left out on output.
 */
package ru.drarelor.merchant.business.domain.print;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Receipt4PrintResponse extends ResponseBase {
    @JsonProperty("Model")
    public Receipt4Print receipt4Print;
}
