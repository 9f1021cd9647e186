/*
 * Reads the activation reply. Its Model object carries the device hash and numeric id together
 * with the merchant's company, address, INN, phone and ids. Unknown properties are skipped both on
 * the reply and on the nested Model.
 */
package ru.drarelor.merchant.business.domain.secure;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The reply to an activation: the device hash and id, and the merchant's details.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ActivationResponse extends ResponseBase {
    @JsonProperty("Model")
    public Model model;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Model {
        @JsonProperty("Hash")
        public String hash;
        /**
         * Unlike MerchantId, TId and MId, which are read as strings, the device id is a plain int.
         */
        @JsonProperty("Id")
        public int id;
        @JsonProperty("Company")
        public String company;
        @JsonProperty("CompanyAddress")
        public String companyAddress;
        @JsonProperty("Inn")
        public String inn;
        @JsonProperty("Phone")
        public String phone;
        @JsonProperty("MerchantId")
        public String merchantId;
        @JsonProperty("TId")
        public String tId;
        @JsonProperty("MId")
        public String mId;
    }
}
