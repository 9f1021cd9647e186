/*
 * Refund record parsed from the service, adding refund fields to the inherited Payment data;
 * unknown JSON properties are ignored.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.statistic.Payment;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Refund extends Payment {

	@JsonProperty(value = "PaymentId")
	public String paymentId;
	@JsonProperty(value = "CustomerAddress")
	public String customerAddress;
	@JsonProperty(value = "PaymentAmount")
	public double paymentAmount;
	@JsonProperty(value = "Fee")
	public double fee;
	@JsonProperty(value = "Payout")
	public double payout;
	@JsonProperty(value = "RefundReason")
	public String refundReason;
}
