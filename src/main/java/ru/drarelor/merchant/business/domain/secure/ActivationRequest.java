/*
 * Activation request carrying the account, the activation code and details of the device, rendered
 * as name=value pairs appended to the base request's own string.
 */
package ru.drarelor.merchant.business.domain.secure;

import ru.drarelor.merchant.business.domain.RequestBase;

public class ActivationRequest extends RequestBase {
    public int account;
    public int activationCode;
    public String imei;
    public String deviceModel;
    public String androidVersion;
    public String deviceId;

    public ActivationRequest(int account, int activationCode, String imei, String deviceModel, String androidVersion, String deviceId) {
        super();
        this.account = account;
        this.activationCode = activationCode;
        this.imei = imei;
        this.deviceModel = deviceModel;
        this.androidVersion = androidVersion;
        this.deviceId = deviceId;
    }

    @Override
    public String toString() {
        // Each pair is prefixed with &, so account 12 and code 345 add
        // &account=12&activationCode=345; null string fields appear as the text null.
        return super.toString() + "&account=" + account + "&activationCode=" + activationCode +
                "&imei=" + imei + "&deviceModel=" + deviceModel + "&androidVersion=" + androidVersion + "&deviceId=" + deviceId;
    }
}
