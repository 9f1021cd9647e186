/*
 * One receipt line holding a description, an amount and a count under the JSON keys Description,
 * Amount and Count. Amount is written through DecimalSerializer and, being a boxed Double, is
 * dropped from the output when null, while count is a primitive int and is always written.
 */
package ru.drarelor.merchant.business.domain.print;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.DecimalSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ReceiptItem {

    /**
     * Description
     */
    @JsonProperty("Description")
    public String desc;

    /**
     * Amount
     */
    @JsonProperty("Amount")
    @JsonSerialize(using = DecimalSerializer.class)
    public Double amount;

    /**
     * Count
     */
    @JsonProperty("Count")
    public int count;

    public ReceiptItem() {
    }

    public ReceiptItem(String desc, Double amount, int count) {
        this.desc = desc;
        this.amount = amount;
        this.count = count;
    }
}
