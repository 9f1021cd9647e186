/*
 * Signature response whose Model element becomes a Sign; file and receipt carry no JsonProperty,
 * so Jackson binds them under their field names and NON_NULL drops them when null.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.io.File;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * JSON- response from the signature on the callback
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SignResponse extends ResponseBase {

	@JsonProperty(value = "Model")
	public Sign sign;
	public File file;
	public Object receipt;
}
