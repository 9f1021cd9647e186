/*
 * Refund request that extends the base query string with the payment, the amount and a URL-encoded
 * reason.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.net.URLEncoder;

import ru.drarelor.merchant.business.domain.DecimalSerializer;
import ru.drarelor.merchant.business.domain.RequestBase;

public class RefundRequest extends RequestBase {

	public String payment;
	public Double amount;
	public String reason;

	public RefundRequest(String payment, String device, String deviceHash, Double amount, String reason) {
		super(device, deviceHash);
		this.payment = payment;
		this.amount = amount;
		this.reason = reason;
	}

	@Override
	public String toString() {
		String encodeReason = "";
		// A null reason makes URLEncoder throw; the empty catch leaves encodeReason empty, so the
		// request still goes out with an empty reason.
		try {
			encodeReason = URLEncoder.encode(reason, "UTF-8"); // кодируем текст
																// для
																// помещения в
																// строку запроса
		} catch (Exception ex) {
		}
		return super.toString() + "&payment=" + payment + "&amount=" + DecimalSerializer.serialize(amount) + "&reason="
				+ encodeReason;
	}

}
