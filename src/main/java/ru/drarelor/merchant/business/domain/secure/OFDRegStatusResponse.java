package ru.drarelor.merchant.business.domain.secure;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.utils.bg.ofd.OFDStatus;

/**
 * The reply to an OFD status request: the status code and the cash register id.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class OFDRegStatusResponse extends ResponseBase {
    @JsonProperty("Model")
    public Ofd ofd;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Ofd {
        /**
         * Has no JSON name of its own. Jackson fills it only through setStatus from the numeric
         * Status code, and it stays null if Status is absent.
         */
        public OFDStatus status;
        @JsonProperty("CashRegisterId")
        public int cashRegisterId;

        /**
         * The status comes as its code; unknown codes read as REGISTERED_UNDEFINED.
         */
        @JsonProperty("Status")
        public void setStatus(int value) {
            status = OFDStatus.fromInt(value);
        }
    }
}
