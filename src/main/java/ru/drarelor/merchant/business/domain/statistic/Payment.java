/*
 * Payment record from the statistics API. Jackson fills it from JSON keys such as "PaymentStatus",
 * "DateTimeU" and "Amount". getOrder and getOrderShop lazily parse description as JSON into Order
 * or OrderShop and cache each result in its own field. Both may rewrite description by cutting a
 * leading "TEST " marker. Whichever runs first leaves the shortened text for the other.
 */
package ru.drarelor.merchant.business.domain.statistic;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.connector.JsonMapper;
import ru.drarelor.merchant.business.domain.DateDeserializer;
import ru.drarelor.merchant.business.domain.order.Order;
import ru.drarelor.merchant.business.domain.order.OrderShop;
import ru.drarelor.merchant.common.logger.Logger;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Payment {
    @JsonProperty(value = "PaymentStatus")
    public int paymentStatus;
    @JsonProperty(value = "DateTimeU")
    @JsonDeserialize(using = DateDeserializer.class)
    public Date dateTime;
    @JsonProperty(value = "Amount")
    public double amount;
    @JsonProperty(value = "Description")
    public String description;
    @JsonProperty(value = "Actions")
    public Actions actions;
    @JsonProperty(value = "Id")
    public String id;
    @JsonProperty(value = "Alert")
    public boolean alert;
    @JsonProperty(value = "TransactionType")
    public Integer transactionType;

    /**
     * Has no JSON key annotation, unlike the fields above it.
     */
    public boolean isEmergency;


    private Order order;

    /**
     * Returns the cached order when one exists. When parsing fails the IOException is only logged
     * and the field stays null, so a later call parses description again.
     */
    public Order getOrder() {
        if (this.order != null) {
            return this.order;
        }

        if (this.description != null) {

            // A leading "TEST " prefix is cut by its first four characters. For "TEST {..}" this
            // leaves " {..}", with the leading space that JSON allows.
            if (this.description.startsWith("TEST ")) {
                this.description = description.substring(4, this.description.length());
            }
            try {
                // Uses the JsonMapper singleton's mapper. The cut description stays in the field,
                // so later serialization of this object carries the shortened text.
                this.order = JsonMapper.getInstance().mapper.readValue(this.description, Order.class);
            } catch (IOException e) {
                Logger.log(e.getMessage());
            }
        }
        return this.order;
    }

    /**
     * Cache for getOrderShop, separate from order. Both can be filled from the same description.
     */
    private OrderShop orderShop;
    /**
     * Same parsing as getOrder, but into OrderShop and with its own cache. A prefix already cut by
     * getOrder is not cut again.
     */
    public OrderShop getOrderShop() {
        if (this.orderShop != null) {
            return  this.orderShop;
        }
        if (this.description != null) {
            if (this.description.startsWith("TEST ") ) {
                this.description = description.substring(4, this.description.length());
            }
            try {
                this.orderShop = JsonMapper.getInstance().mapper.readValue(this.description, OrderShop.class);
            } catch (IOException e) {
                Logger.log(e.getMessage());
            }
        }
        return this.orderShop;
    }

}
