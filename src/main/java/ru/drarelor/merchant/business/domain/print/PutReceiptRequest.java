/*
 * Collects a receipt made on the device's cash register and is written by Jackson under the
 * PascalCase names in its annotations. The constructor only assigns each argument to its field,
 * without checks. zReport is a boxed Double, so it can be left null where there is no Z report
 * value, while merchantId and device are plain ints.
 */
package ru.drarelor.merchant.business.domain.print;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonProperty;

import ru.drarelor.merchant.business.domain.FiscalizationType;

/**
 * A receipt made on the device's cash register, sent to the server as JSON.
 */
public class PutReceiptRequest {
    @JsonProperty("MerchantId")
    public int merchantId;
    @JsonProperty("Device")
    public int device;
    @JsonProperty("Hash")
    public String hash;
    @JsonProperty("PaymentType")
    public String paymentType;
    @JsonProperty("Fiscalization")
    public FiscalizationType fiscalization;
    @JsonProperty("Taxation")
    public String taxation;
    @JsonProperty("Items")
    public ArrayList<ReceiptItem> items;
    /**
     * Boxed so that a missing Z report value can be null rather than zero.
     */
    @JsonProperty("ZReport")
    public Double zReport;
    @JsonProperty("Contact")
    public String mailOrPhone;

    public PutReceiptRequest(int merchantId, int device, String hash, String paymentType, FiscalizationType fiscalization,
                             String taxation, ArrayList<ReceiptItem> items, Double zReport, String mailOrPhone) {
        this.merchantId = merchantId;
        this.device = device;
        this.hash = hash;
        this.paymentType = paymentType;
        this.fiscalization = fiscalization;
        this.taxation = taxation;
        this.items = items;
        this.zReport = zReport;
        this.mailOrPhone = mailOrPhone;
    }
}
