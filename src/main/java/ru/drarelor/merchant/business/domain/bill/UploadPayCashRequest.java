/*
 * Builds the query string that uploads a cash payment. One constructor derives the hash from the
 * device hash through EmergencyPayment; the other takes a hash computed earlier, so an upload can
 * be rebuilt from stored values. The device hash is never passed to the base class and reaches the
 * request only through the hash.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.net.URLEncoder;
import java.util.Date;

import ru.drarelor.merchant.business.domain.DateSerializer;
import ru.drarelor.merchant.business.domain.DecimalSerializer;
import ru.drarelor.merchant.business.domain.DoubleSerializer;
import ru.drarelor.merchant.business.domain.RequestBase;
import ru.drarelor.merchant.business.domain.statistic.EmergencyPayment;
import ru.drarelor.merchant.common.logger.Logger;

public class UploadPayCashRequest extends RequestBase {

	public double amount;
	public String desc;
	public Double lat;
	public Double lon;
	public Integer valueAddedTaxRate;
	public Date deviceDateTime;
	public Date ecrDateTime;
	public String ecrSerial;
	public String receiptNum;
	public String receiptDocNum;
	public String offlineNum;
	public String data;
	public String hash;

	public UploadPayCashRequest(final String deviceId, final String deviceHash, final double amount,
			final String description, final Double latitude, final Double longitude,
			final Integer valueAddedTaxRateParam, final Date deviceDateTimeParam, final Date ecrDateTimeParam,
			final String ecrSerialParam, final String receiptNumParam, final String receiptDocNumParam,
			final String offlineNumParam, final String dataParam) {
		super(deviceId, null);
		this.amount = amount;
		desc = description;
		lat = latitude;
		lon = longitude;
		valueAddedTaxRate = valueAddedTaxRateParam;
		deviceDateTime = deviceDateTimeParam;
		ecrDateTime = ecrDateTimeParam;
		ecrSerial = ecrSerialParam;
		receiptNum = receiptNumParam;
		receiptDocNum = receiptDocNumParam;
		offlineNum = offlineNumParam;
		data = dataParam;
		// Must stay the last assignment: getHash reads amount, desc, lat, lon, valueAddedTaxRate,
		// deviceDateTime and offlineNum, and would hash unset values if called earlier.
		hash = getHash(deviceHash);
	}
	
	public String getHash(String deviceHash) {
		// The ECR fields, receipt numbers and data are not part of the hash, so they can change
		// without altering it.
		EmergencyPayment payment = new EmergencyPayment(amount, desc, lat, lon, valueAddedTaxRate, deviceDateTime, offlineNum);
		// device is the inherited field set by super; String.valueOf turns a null device or device
		// hash into the text null before hashing.
		return payment.getHash(String.valueOf(device), String.valueOf(deviceHash));
	}

	public UploadPayCashRequest(final String deviceId, final double amount, final String description, final Double latitude,
			final Double longitude, final Integer valueAddedTaxRateParam, final Date deviceDateTimeParam, final Date ecrDateTimeParam,
			final String ecrSerialParam, final String receiptNumParam, final String receiptDocNumParam,
			final String offlineNumParam, final String dataParam, final String hashParam) {
		super(deviceId, null);
		this.amount = amount;
		desc = description;
		lat = latitude;
		lon = longitude;
		valueAddedTaxRate = valueAddedTaxRateParam;
		deviceDateTime = deviceDateTimeParam;
		ecrDateTime = ecrDateTimeParam;
		ecrSerial = ecrSerialParam;
		receiptNum = receiptNumParam;
		receiptDocNum = receiptDocNumParam;
		offlineNum = offlineNumParam;
		data = dataParam;
		// The hash is taken as given and not checked against the other fields.
		hash = hashParam;
	}


	@Override
	public String toString() {
		String encodeDesc = "";
		if (desc != null) {
			try {
				// Only the description is URL-encoded; a null one, or an encoding failure that is
				// logged, leaves description present but empty.
				encodeDesc = URLEncoder.encode(desc, "UTF-8"); // кодируем текст
																// для помещения
																// в строку
																// запроса
			} catch (Exception ex) {
				Logger.log(ex.getLocalizedMessage());
			}
		}

		// Does not call the base toString: it starts with appVersion and no ampersand, adds device
		// only when set, always sends amount and description, appends each other parameter only
		// when non-null, sends lon under the key lng, and appends ecrSerial, receipt numbers, data
		// and hash unencoded.
		return "appVersion=" + appVersion + (device != null ? "&device=" + device : "") + "&amount="
				+ DecimalSerializer.serialize(amount) + "&description=" + encodeDesc
				+ (lat != null ? "&lat=" + DoubleSerializer.serialize(lat) : "")
				+ (lon != null ? "&lng=" + DoubleSerializer.serialize(lon) : "")
				+ (valueAddedTaxRate != null ? "&valueAddedTaxRate=" + valueAddedTaxRate : "")
				+ (deviceDateTime != null ? "&deviceDateTime=" + DateSerializer.serialize(deviceDateTime) : "")
				+ (ecrDateTime != null ? "&ecrDateTime=" + DateSerializer.serialize(ecrDateTime) : "")
				+ (ecrSerial != null ? "&ecrSerial=" + ecrSerial : "")
				+ (receiptNum != null ? "&receiptNum=" + receiptNum : "")
				+ (receiptDocNum != null ? "&receiptDocNum=" + receiptDocNum : "")
				+ (offlineNum != null ? "&offlineNum=" + offlineNum : "") 
				+ (data != null ? "&data=" + data : "")
				+ (hash != null ? "&hash=" + hash : "");
	}

}
