/*
 * Authorization request that appends a key version and a reader to the superclass query string.
 */
package ru.drarelor.merchant.business.domain.bill;

public class MagneticAuthRequest extends AuthRequest {

	public String aesMsKeyVersion;
	public String reader;

	public MagneticAuthRequest(String id, String hash, String track, double amount, String desc, Double lat,
			Double lng, int readerType, String aesMsKeyVersion, String reader, Integer valueAddedTaxRate) {
		super(id, hash, track, amount, desc, lat, lng, readerType, valueAddedTaxRate);
		this.aesMsKeyVersion = aesMsKeyVersion;
		this.reader = reader;
	}

	@Override
	public String toString() {
		// Values are appended unencoded, a null field shows up as the text null, and the key is
		// aesKeyVersion while the field is aesMsKeyVersion.
		return super.toString() + "&aesKeyVersion=" + aesMsKeyVersion + "&reader=" + reader;
	}
}
