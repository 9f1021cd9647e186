/*
 * JSON card summary holding a numeric card type and the LastFourDigits text. Unknown properties
 * are skipped, and nulls are omitted when written.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Card {
    @JsonProperty("CardType")
    public int cardType;
    @JsonProperty("LastFourDigits")
    public String lastFourDigits;
}
