package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The reply to a receipt sent to a contact; sendQueryCount counts the sends that succeeded.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ReceiptResponse extends ResponseBase {
    /**
     * This field has no annotation, so it is read from a field named sendQueryCount. If the field
     * is missing, the count stays 0.
     */
    public int sendQueryCount;
}
