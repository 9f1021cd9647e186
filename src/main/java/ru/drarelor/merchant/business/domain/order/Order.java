/*
 * Order data mapped to JSON under capitalized keys such as Code and Amount, which serializes
 * itself through the mapper held by the shared JsonMapper instance. Null string fields are left
 * out of the output, while amount is a primitive and is always written.
 */
package ru.drarelor.merchant.business.domain.order;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.connector.JsonMapper;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Order {
    @JsonProperty("Code")
    public String numOrder;

    @JsonProperty("Name")
    public String name;

    @JsonProperty("Amount")
    public double amount;

    @JsonProperty("Phone")
    public String phone;

    @JsonProperty("CardType")
    public String cardType;

    @JsonProperty("TableNumber")
    public String tableNumber;

    public Order(){};

    public Order(String numOrder, String name, double amount, String phone, String cardType, String tableNumber) {
        this.numOrder = numOrder;
        this.name = name;
        this.amount = amount;
        this.phone = phone;
        this.cardType = cardType;
        this.tableNumber = tableNumber;
    }

    /**
     * Returns null rather than throwing when the mapper raises IOException, so callers get either
     * the full JSON text or null.
     */
    public String serialize() {
        String result = null;
        try {
            result = JsonMapper.getInstance().mapper.writeValueAsString(this);
        } catch (IOException e) {
        }
        return result;
    }
}
