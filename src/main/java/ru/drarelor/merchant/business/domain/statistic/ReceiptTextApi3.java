/*
 * Jackson maps each JSON field to the public field of the same name, capitalised as the server
 * sends it, and drops fields it does not know. It is Serializable, so Java serialization can store
 * or pass it whole.
 */
package ru.drarelor.merchant.business.domain.statistic;

import java.io.Serializable;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.annotate.JsonDeserialize;

import ru.drarelor.merchant.business.domain.RubDeserializer;

/**
 * The receipt of an API3 payment as the server sends it; amounts are read into kopecks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReceiptTextApi3 implements Serializable {
    public String Outlet;
    /**
     * Amount and Fee are primitive ints, so a field missing from the JSON leaves them at 0, not
     * null.
     */
    @JsonDeserialize(using = RubDeserializer.class)
    public int Amount;
    @JsonDeserialize(using = RubDeserializer.class)
    public int Fee;
    public String MaskedCardNumber;
    public String EmvApp;
    public String EmvAid;
    public String OperationNum;
    public String RRN;
    public String AuthCode;
    public String MID;
    public String TerminalId;
    public String DateTime;
    public String Description;
    public String Organization;
    public String Enterprise;
}
