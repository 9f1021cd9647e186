/*
 * Void request that appends the payment identifier, unencoded, to the base query string.
 */
package ru.drarelor.merchant.business.domain.bill;

import ru.drarelor.merchant.business.domain.RequestBase;

public class VoidRequest extends RequestBase {

	public String payment;

	public VoidRequest(final String payment, final String device, final String deviceHash) {
		super(device, deviceHash);
		this.payment = payment;
	}

	@Override
	public String toString() {
		return super.toString() + "&payment=" + payment;
	}
}
