/*
 * Wraps the block status parsed from the Model element and answers two questions about it, both
 * false when no status was received.
 */
package ru.drarelor.merchant.business.domain.bill;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.common.logger.Logger;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PaymentBlockStatusResponse extends ResponseBase {
	@JsonProperty(value = "Model")
	public PaymentBlockStatus blockStatus;

	public boolean isCardBlocked() {
		boolean isBlocked = false;
		if (blockStatus != null) {
			Logger.log("check blocking status, the status is " + blockStatus.status);
			// Statuses 1 and 2 both count as card blocked, while isTotalBlocked accepts only 2, so
			// a total block always implies a card block; any other value, 0 included, means not
			// blocked.
			isBlocked = blockStatus.status == 1 || blockStatus.status == 2;
		}
		return isBlocked;
	}

	public boolean isTotalBlocked() {
		boolean isBlocked = false;
		if (blockStatus != null) {
			Logger.log("check blocking status, the status is " + blockStatus.status);
			isBlocked = blockStatus.status == 2;
		}
		return isBlocked;
	}
}
