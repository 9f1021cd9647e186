/*
 * Extends the printable receipt model with the Id and AuthCode fields read from JSON. AuthResponse
 * carries one of these as its Model.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.print.Receipt4Print;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Auth extends Receipt4Print {
    @JsonProperty("Id")
    public String id;
    @JsonProperty("AuthCode")
    public String authCode;
}
