/*
 * Response envelope for the third API version whose Model element becomes a RefundApi3; the
 * no-argument constructor lets Jackson create it before binding fields.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RefundResponseApi3 extends ResponseBase {

	@JsonProperty(value = "Model")
	public RefundApi3 refundModel;

	public RefundResponseApi3() {
		super();
	}

}
