/*
 * Settings request that hands the device id and hash to the base constructor and appends
 * &merchantID= with the merchant id to the base string.
 */
package ru.drarelor.merchant.business.domain.settings;

import ru.drarelor.merchant.business.domain.RequestBase;

public class SettingRequest extends RequestBase {
    public String merchantID;

    @SuppressWarnings("SameParameterValue")
    public SettingRequest(String merchantID, String deviceId, String deviceHash) {
        super(deviceId, deviceHash);
        this.merchantID = merchantID;
    }

    @Override
    public String toString() {
        return super.toString() + "&merchantID=" + merchantID;
    }
}
