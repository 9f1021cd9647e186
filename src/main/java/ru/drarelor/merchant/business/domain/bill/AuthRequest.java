/*
 * Holds payment parameters and renders them as a URL query string. toString appends its own pairs
 * after the text RequestBase.toString produces for the device fields. InsuranceAuthEmvRequest
 * extends it and sends a map instead.
 */
package ru.drarelor.merchant.business.domain.bill;

import android.net.Uri;

import java.net.URLEncoder;

import ru.drarelor.merchant.business.domain.DecimalSerializer;
import ru.drarelor.merchant.business.domain.DoubleSerializer;
import ru.drarelor.merchant.business.domain.RequestBase;
import ru.drarelor.merchant.common.logger.Logger;

public class AuthRequest extends RequestBase {
    public String track;
    public double amount;
    public String description;
    public Double lat;
    public Double lng;
    public int readerType;
    public Integer valueAddedTaxRate;

    public AuthRequest(String device, String deviceHash, String track, double amount, String description, Double lat, Double lng,int readerType, Integer valueAddedTaxRate) {
        super(device, deviceHash);
        this.track = track;
        this.amount = amount;
        this.description = description;
        this.lat = lat;
        this.lng = lng;
        this.readerType = readerType;
        this.valueAddedTaxRate = valueAddedTaxRate;
    }
    @Override
    public String toString() {
        // Stays null if encoding fails, so the description pair is dropped rather than sent
        // unencoded.
        String encodedDesc=null;
        if(description != null) {
            try {
                // Form encoding turns a space into "+", so "a b" becomes "a+b". Track below goes
                // through Uri.encode, which writes a space as "%20".
                encodedDesc= URLEncoder.encode(description, "UTF-8");
            } catch (Exception e) {
                Logger.log(e.getLocalizedMessage());
            }
        }
        // Description and track are URL-encoded here. The valueAddedTaxRate pair is added only
        // when it is non-null.
        return super.toString() +
                "&track="+ Uri.encode(track)+
                "&amount="+ DecimalSerializer.serialize(amount)+
                (encodedDesc !=null  ?"&description="+encodedDesc : "")+
                "&readerType="+readerType+
                "&lat="+ DoubleSerializer.serialize(lat)+
                "&lng="+DoubleSerializer.serialize(lng)+
                (valueAddedTaxRate !=null  ?"&valueAddedTaxRate="+valueAddedTaxRate : "");
    }
}
