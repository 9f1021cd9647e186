/*
 * Carries an insurance payment authorization and flattens it into a key-value map for the request.
 * The constructor hands the card and location data to AuthRequest with a null last argument, the
 * slot MagneticAuthRequest fills with its VAT rate, so here the rate lives only in this class's
 * own field. getMap then layers the insurance data on top of the superclass map.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.util.Date;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonIgnore;

import ru.drarelor.merchant.business.domain.DateSerializer;
import ru.drarelor.merchant.business.domain.DecimalSerializer;
import ru.drarelor.merchant.business.domain.DoubleSerializer;

public class InsuranceAuthRequest extends AuthRequest {

	public String insuredName;
	public String insuranceProduct;
	public String contractNumber;
	public Date policyDate;
	public double insurancePremium;
	public Integer installmentFrequency;
	public byte[] insuranceQrCode;
	public byte[] insuredPassportScan;
	public Integer valueAddedTaxRate;

	public InsuranceAuthRequest(final String id, final String hash, final String track, final Double amount,
			final String desc, final Double lat, final Double lng, final int readerType, final String insuredName,
			final String insuranceProduct, final String contractNumber, final Date policyDate,
			final double insurancePremium, final Integer installmentFrequency, final byte[] insuranceQrCode,
			byte[] insuredPassportScan, final Integer valueAddedTaxRate) {
		super(id, hash, track, amount, desc, lat, lng, readerType, null);
		this.insuredName = insuredName;
		this.insuranceProduct = insuranceProduct;
		this.contractNumber = contractNumber;
		this.policyDate = policyDate;
		this.insurancePremium = insurancePremium;
		this.installmentFrequency = installmentFrequency;
		this.insuranceQrCode = insuranceQrCode;
		this.insuredPassportScan = insuredPassportScan;
		this.valueAddedTaxRate = valueAddedTaxRate;
	}

	@Override
	@JsonIgnore
	public HashMap<String, Object> getMap() {
		// Starts from the superclass map; each put below replaces any entry with the same key, so
		// these values win over whatever the superclass wrote.
		HashMap<String, Object> map = super.getMap();
		map.put("Track", track);
		map.put("Amount", DecimalSerializer.serialize(amount));
		// Description is filled from insuranceProduct, so the desc passed to the constructor never
		// reaches this key.
		map.put("Description", insuranceProduct);
		map.put("Lat", DoubleSerializer.serialize(lat));
		map.put("Lng", DoubleSerializer.serialize(lng));
		map.put("InsuredName", insuredName);
		map.put("InsuranceProduct", insuranceProduct);
		map.put("ContractNumber", contractNumber);
		map.put("PolicyDate", DateSerializer.serialize(policyDate));
		map.put("InsurancePremium", DoubleSerializer.serialize(insurancePremium));

		// Optional keys are left out when null rather than sent as null, while the two byte arrays
		// below are put even when null.
		if (installmentFrequency != null) {
			map.put("InstallmentFrequency", installmentFrequency);
		}

		map.put("InsuranceQrCode", insuranceQrCode);
		map.put("InsuredPassportScan", insuredPassportScan);
		map.put("ReaderType", readerType);
		if (valueAddedTaxRate != null) {
			map.put("ValueAddedTaxRate", valueAddedTaxRate);
		}
		return map;
	}
}
