/*
 * Holds a payment recorded on the device, with an optional cash-register timestamp, serial and
 * receipt numbers, and turns those fields into a hash string. The seven-argument constructor fills
 * the main fields. getHash then concatenates them with the device id and secret code, in a fixed
 * order, and passes the result to Cryptography.
 */
package ru.drarelor.merchant.business.domain.statistic;

import java.util.Date;

import ru.drarelor.merchant.business.domain.DateSerializer;
import ru.drarelor.merchant.business.domain.DecimalSerializer;
import ru.drarelor.merchant.business.domain.DoubleSerializer;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Cryptography;

public class EmergencyPayment {
    public double amount;
    public String description;
    public Double lat;
    public Double lon;
    public Date deviceDateTime;
    public Date ecrDateTime;
    public String ecrSerial;
    public String receiptNum;
    public String receiptDocNum;
    public String data;
    public Integer valueAddedTaxRate;
    public String offlineNum;

    public String hash;
    public int id;

    public EmergencyPayment(){};

    /**
     * ecrDateTime is set to the same value as deviceDateTime, so with this constructor both dates
     * add the same serialized text to the hash. ecrSerial and the receipt fields stay null until
     * assigned.
     */
    public EmergencyPayment(double amount, String description, Double lat, Double lon
            , Integer valueAddedTaxRate, Date deviceDateTime, String offlineNum) {
        this.amount = amount;
        this.description = description;
        this.lat = lat;
        this.lon = lon;
        this.valueAddedTaxRate = valueAddedTaxRate;
        this.deviceDateTime = deviceDateTime;
        this.ecrDateTime = deviceDateTime;
        this.offlineNum = offlineNum;
    }

    /**
     * id and hash are not part of the input. Changing the order of the concatenated parts changes
     * the result.
     */
    public String getHash(String device , String SecretCode){
        // A null optional field adds "" (no text), the same as an empty string. description has no
        // null guard, so Java string concatenation writes "null" for it. The tax rate is written
        // as its decimal digits, e.g. 20 adds "20".
        String str = device + SecretCode
                + DecimalSerializer.serialize(amount)
                + description
                + (lat != null ? DoubleSerializer.serialize(lat):"")
                + (lon != null ? DoubleSerializer.serialize(lon):"")
                + (deviceDateTime != null ? DateSerializer.serialize(deviceDateTime): "")
                + (ecrDateTime != null ? DateSerializer.serialize(ecrDateTime): "")
                + (ecrSerial != null ? ecrSerial : "")
                + (receiptNum != null ? receiptNum : "")
                + (receiptDocNum != null ? receiptDocNum : "")
                + (data != null ?  data : "")
                + (offlineNum != null ?  offlineNum : "")
                + (valueAddedTaxRate != null ?  valueAddedTaxRate : "")
                ;
        // getBytes() with no argument encodes with the platform default charset.
        String _Hash =  Cryptography.getHash(str.getBytes());
        Logger.log("Hash: " + _Hash);
        return _Hash;
    }

}
