/*
 * Response to a cash upload whose Model element becomes an Auth; offlineNumber and errorSendCount
 * are unannotated, and the primitive errorSendCount is written even under NON_NULL.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class UploadPayCashResponse extends ResponseBase {

	@JsonProperty(value = "Model")
	public Auth auth;
	public String offlineNumber;
	public int errorSendCount;
}
