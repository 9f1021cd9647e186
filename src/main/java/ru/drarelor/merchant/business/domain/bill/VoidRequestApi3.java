/*
 * Third-version void request; toString writes only this class's own device, hash, payment, RRN and
 * amount, starting with an ampersand.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.io.StringWriter;

import ru.drarelor.merchant.business.domain.RequestBase;

public class VoidRequestApi3 extends RequestBase {

	public Integer payment;
	public String device;
	public String deviceHash;
	public String rrn;
	public Integer amount;

	public VoidRequestApi3(Integer payment, String device, String deviceHash, String rrn, Integer amount) {
		this.payment = payment;
		this.device = device;
		this.deviceHash = deviceHash;
		this.rrn = rrn;
		this.amount = amount;
	}

	@Override
	public String toString() {
		StringWriter sw = new StringWriter();

		sw.append("&device=").append(device).append("&deviceHash=").append(deviceHash);

		// payment, rrn and amount must be non-null; a zero or negative payment or amount and an
		// empty rrn are left out, and an amount of 250 is written as &amount=2,50.
		if (payment > 0) {
			sw.append("&payment=").append(String.valueOf(payment));
		}

		if (rrn.length() > 0) {
			sw.append("&RRN=").append(rrn);
		}

		if (amount > 0) {
			sw.append(String.format("&amount=%d,%02d", amount / 100, amount % 100));
		}

		return sw.toString();
	}
}
