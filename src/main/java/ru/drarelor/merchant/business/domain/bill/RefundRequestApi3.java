/*
 * Third-version refund request; toString writes only this class's own fields, starting with an
 * ampersand, and not the base-class output.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.io.StringWriter;
import java.net.URLEncoder;

import ru.drarelor.merchant.business.domain.RequestBase;
import ru.drarelor.merchant.common.logger.Logger;

public class RefundRequestApi3 extends RequestBase {

	public Integer payment;
	public String device;
	public String deviceHash;
	public String rrn;
	public Integer amount;
	public String reason;

	public RefundRequestApi3(Integer payment, String device, String deviceHash, String reason, String rrn,
			Integer amount) {
		this.payment = payment;
		this.device = device;
		this.deviceHash = deviceHash;
		this.rrn = rrn;
		this.amount = amount;
		this.reason = reason;
	}

	@Override
	public String toString() {
		// A null reason is set to an empty string in the field itself, so toString changes the
		// object.
		if (reason == null) {
			reason = "";
		}
		String encodeReason = "";
		if (reason != null) {
			try {
				encodeReason = URLEncoder.encode(reason, "UTF-8"); // кодируем
																	// текст для
																	// помещения
																	// в строку
																	// запроса
			} catch (Exception ex) {
				Logger.log(ex.getLocalizedMessage());
			}
		}

		StringWriter sw = new StringWriter();

		sw.append("&device=").append(device).append("&deviceHash=").append(deviceHash).append("&reason=")
				.append(encodeReason);

		// payment, rrn and amount are unboxed or dereferenced without a null check, so all three
		// must be set; a zero or negative payment or amount and an empty rrn are left out.
		if (payment > 0) {
			sw.append("&payment=").append(String.valueOf(payment));
		}

		if (rrn.length() > 0) {
			sw.append("&RRN=").append(rrn);
		}

		if (amount > 0) {
			// Amount is in hundredths: 12345 gives &amount=123,45 and 5 gives &amount=0,05, with a
			// comma as separator.
			sw.append(String.format("&amount=%d,%02d", amount / 100, amount % 100));
		}

		return sw.toString();
	}
}
