/*
 * Payment row in the API 3 format, used inside the "Model" lists of ApprovedResponseApi3 and
 * StatisticsRefundsResponseApi3. Dates and amounts pass through custom converters in both
 * directions. NON_NULL leaves null wrapper fields out when serializing.
 */
package ru.drarelor.merchant.business.domain.statistic;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.DateDeserializer;
import ru.drarelor.merchant.business.domain.DateSerializer;
import ru.drarelor.merchant.business.domain.RubDeserializer;
import ru.drarelor.merchant.business.domain.RubSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PaymentApi3 {
    @JsonProperty(value = "Id")
    public Integer Id;
    @JsonProperty(value = "PaymentStatus")
    public Integer PaymentStatus;
    @JsonProperty(value = "Description")
    public String Description;
    @JsonProperty(value = "MaskedCardNumber")
    public String MaskedCardNumber;
    /**
     * Same "DateTimeU" key as Payment, but here a DateSerializer is also applied on output.
     */
    @JsonProperty(value = "DateTimeU")
    @JsonDeserialize(using = DateDeserializer.class)@JsonSerialize(using = DateSerializer.class)
    public Date DateTime;
    /**
     * An Integer run through Rub converters, unlike Payment's plain double amount.
     */
    @JsonProperty(value = "Amount")
    @JsonDeserialize(using = RubDeserializer.class)@JsonSerialize(using = RubSerializer.class)
    public Integer Amount;
    /**
     * A primitive, so it is false when the key is missing and is always written, even under
     * NON_NULL.
     */
    @JsonProperty(value = "Alert")
    public boolean Alert;
}
