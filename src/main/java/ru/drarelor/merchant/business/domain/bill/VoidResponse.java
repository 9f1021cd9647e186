package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonProperty;

import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.statistic.PaymentApi3;

/**
 * The reply to a void: the payment that was voided.
 */
public class VoidResponse extends ResponseBase {
	/**
	 * The voided payment comes in "Model" as a PaymentApi3.
	 */
	@JsonProperty(value = "Model")
	public PaymentApi3 paymentModel;
}
