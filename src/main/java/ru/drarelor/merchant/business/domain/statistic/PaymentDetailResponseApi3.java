/*
 * Same shape as PaymentDetailResponse, but the "Model" field is read as a PaymentDetailApi3.
 * Unknown fields are ignored, and null fields are omitted on writing.
 */
package ru.drarelor.merchant.business.domain.statistic;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The API3 reply with the details of a payment.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PaymentDetailResponseApi3 extends ResponseBase {
    @JsonProperty("Model")
    public PaymentDetailApi3 paymentDetail;
}
