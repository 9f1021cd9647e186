/*
 * Refund record for the third API version, parsed from the Model element of RefundResponseApi3.
 * Money fields are Integers passed through RubDeserializer and RubSerializer in both directions,
 * and DateTimeU through the date pair, so the Java values are whatever those converters produce.
 * Being boxed, each field stays null when its property is absent and is then dropped on output
 * under NON_NULL.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.DateDeserializer;
import ru.drarelor.merchant.business.domain.DateSerializer;
import ru.drarelor.merchant.business.domain.RubDeserializer;
import ru.drarelor.merchant.business.domain.RubSerializer;
import ru.drarelor.merchant.business.domain.statistic.Payment;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RefundApi3 extends Payment {

	@JsonProperty(value = "PaymentId")
	public Integer PaymentId;
	@JsonProperty(value = "CustomerAddress")
	public String customerAddress;
	@JsonProperty(value = "PaymentAmount")
	@JsonDeserialize(using = RubDeserializer.class)
	@JsonSerialize(using = RubSerializer.class)
	public Integer paymentAmount;
	@JsonProperty(value = "Fee")
	@JsonDeserialize(using = RubDeserializer.class)
	@JsonSerialize(using = RubSerializer.class)
	public Integer fee;
	@JsonProperty(value = "Payout")
	@JsonDeserialize(using = RubDeserializer.class)
	@JsonSerialize(using = RubSerializer.class)
	public Integer payout;
	@JsonProperty(value = "RefundReason")
	public String RefundReason;
	@JsonProperty(value = "Amount")
	@JsonDeserialize(using = RubDeserializer.class)
	@JsonSerialize(using = RubSerializer.class)
	public Integer Amount;
	@JsonProperty(value = "Description")
	public String Description;

	@JsonProperty(value = "DateTimeU")
	@JsonDeserialize(using = DateDeserializer.class)
	@JsonSerialize(using = DateSerializer.class)
	public Date dateTime;

	@JsonProperty(value = "Id")
	public Integer Id;

	/**
	 * Jackson uses this no-argument constructor to create the object before filling fields by
	 * name.
	 */
	public RefundApi3() {
		super();
	}

}
