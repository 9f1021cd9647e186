/*
 * Insurance variant of AuthRequest that is sent as a parameter map rather than a query string.
 * getMap starts from the base map and adds EMV fields, price, location and policy details. The
 * constructor hands AuthRequest a null track and a null tax rate, and keeps the tax rate in its
 * own field of the same name.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.util.Date;
import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonIgnore;

import ru.drarelor.merchant.business.domain.DateSerializer;
import ru.drarelor.merchant.business.domain.DecimalSerializer;
import ru.drarelor.merchant.business.domain.DoubleSerializer;

public class InsuranceAuthEmvRequest extends AuthRequest{

    //insurance fields
    public String insuredName;
    public String insuranceProduct;
    public String contractNumber;
    public Date policyDate;
    public double insurancePremium;
    public Integer installmentFrequency;
    public byte[] insuranceQrCode;
    public byte[] insuredPassportScan;
    /**
     * Hides AuthRequest.valueAddedTaxRate, which the constructor leaves null. The inherited
     * toString therefore omits the tax pair, and only getMap reads this value.
     */
    public Integer valueAddedTaxRate;

    private final String emvData;
    private final String reader;
    private final String aesKeyVersion;
    private final String rsaKeyVersion;

    /**
     * amount is a boxed Double unboxed into AuthRequest's double parameter, so passing null throws
     * NullPointerException.
     */
    public InsuranceAuthEmvRequest(String device, String deviceHash, String emvData, String reader, String aesKeyVersion, String rsaKeyVersion,Double amount, String description, Double lat, Double lng, int readerType,
                                   String insuredName, String insuranceProduct, String contractNumber, Date policyDate, double insurancePremium, Integer installmentFrequency, byte[] insuranceQrCode,
                                   byte[] insuredPassportScan, Integer valueAddedTaxRate
                                   ) {
        super(device, deviceHash, null, amount, description, lat, lng, readerType, null);
        this.emvData = emvData;
        this.reader = reader;
        this.aesKeyVersion = aesKeyVersion;
        this.rsaKeyVersion = rsaKeyVersion;

        //insurance fields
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
    public HashMap<String, Object> getMap(){
        HashMap<String, Object> params = super.getMap();
        params.put("EmvData",emvData);
        params.put("Reader",reader);
        params.put("AesKeyVersion",aesKeyVersion);
        params.put("RsaKeyVersion",rsaKeyVersion);
        //price
        params.put("Amount",DecimalSerializer.serialize(amount));
        // Filled from insuranceProduct, replacing any Description entry from the base map. The
        // description constructor argument is not read in this method.
        params.put("Description",insuranceProduct);
        params.put("Lat",DoubleSerializer.serialize(lat));
        params.put("Lng",DoubleSerializer.serialize(lng));
        //insurance fields
        params.put("InsuredName",insuredName);
        params.put("InsuranceProduct",insuranceProduct);
        params.put("ContractNumber",contractNumber);
        params.put("PolicyDate",DateSerializer.serialize(policyDate));
        params.put("InsurancePremium",DoubleSerializer.serialize(insurancePremium));
        if (installmentFrequency != null)
            params.put("InstallmentFrequency",installmentFrequency);
        params.put("InsuranceQrCode",insuranceQrCode);
        params.put("InsuredPassportScan",insuredPassportScan);
        // A rate of 0 or below is left out like null. For example, 0 adds nothing, while 20 adds
        // ValueAddedTaxRate=20.
        if(valueAddedTaxRate != null && valueAddedTaxRate > 0){
            params.put("ValueAddedTaxRate",valueAddedTaxRate);
        }

        return params;
    }
}
