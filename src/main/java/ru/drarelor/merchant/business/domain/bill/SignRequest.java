/*
 * Carries a payment signature in two shapes: getMap uses the full keys Payment, AuthCode, Sign and
 * Hash, while toString writes a short JSON-like text with keys P, A and H and no signature bytes.
 * Both constructors pass a null device hash to the base class.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * JSON-request for signature on the callback
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SignRequest extends RequestBase {

	@JsonProperty(value = "P")
	public String Payment;
	@JsonProperty(value = "A")
	public String AuthCode;
	/**
	 * Without a JsonProperty, Jackson names this field Sign when serializing the object directly.
	 */
	public byte[] Sign;
	@JsonProperty(value = "H")
	public String hash;

	public SignRequest() {
		super();
	}

	public SignRequest(final String payment, final String device, final String authCode, final byte[] sign) {
		super(device, null);
		Payment = payment;
		AuthCode = authCode;
		Sign = sign;
	}

	public SignRequest(final String payment, final String device, final String authCode, final byte[] bytes,
			final String hash) {
		super(device, null);
		this.Payment = payment;
		AuthCode = authCode;
		Sign = bytes;
		this.hash = hash;
	}

	@Override
	@JsonIgnore
	public HashMap<String, Object> getMap() {
		HashMap<String, Object> map = super.getMap();
		map.put("Payment", Payment);
		// AuthCode and Hash are omitted when null, but Payment and Sign are always put, even when
		// null.
		if (AuthCode != null) {
			map.put("AuthCode", AuthCode);
		}
		map.put("Sign", Sign);
		if (hash != null) {
			map.put("Hash", hash);
		}
		return map;
	}

	@Override
	public String toString() {
		// Values are inserted without escaping, and a null Payment or AuthCode appears as the
		// quoted text null.
		return "{" + "\"P\":\"" + Payment + '"' + ",\"A\":\"" + AuthCode + '"' + (hash != null ? ",\"H\":\"" + hash
				+ "\"" : "") + '}';
	}
}
