/*
 * Extends the Payment list record with fee, payout, card type, auth code, status text, reason,
 * customer address and fiscalization. All inherited Payment fields, the order parsing included,
 * still apply.
 */
package ru.drarelor.merchant.business.domain.statistic;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.FiscalizationType;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PaymentDetail extends Payment {
    /**
     * Fee and Payout are primitives, so a missing key leaves 0.0.
     */
    @JsonProperty(value = "Fee")
    public double fee;
    @JsonProperty(value = "Payout")
    public double payout;
    @JsonProperty(value = "CardType")
    public String cardType;
    @JsonProperty(value = "AuthCode")
    public String authCode;
    @JsonProperty(value = "Status")
    public String status;
    @JsonProperty(value = "Reason")
    public String reason;
    @JsonProperty(value = "CustomerAddress")
    public String customerAddress;
    @JsonProperty(value = "Fiscalization")
    public FiscalizationType fiscalization;
}
