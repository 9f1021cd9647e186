/*
 * Response body for a list of approved payments in the API 3 format; the "Model" array becomes
 * PaymentApi3 entries and unknown JSON keys are ignored.
 */
package ru.drarelor.merchant.business.domain.statistic;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ApprovedResponseApi3 extends ResponseBase {

    @JsonProperty(value = "Model")
    public ArrayList<PaymentApi3> payments;

}
