/*
 * Extends the activation form with the broker's name, phone and e-mail. Each added value is
 * URL-encoded as UTF-8 before it is appended after the fields of ActivationRequest.toString. The
 * encode helper turns a null into the text null before encoding.
 */
package ru.drarelor.merchant.business.domain.secure;

import java.net.URLEncoder;

import ru.drarelor.merchant.common.logger.Logger;

/**
 * Activation by an insurance broker: the activation fields plus the broker's name, phone and e-mail.
 */
public class InsuranceActivationRequest extends ActivationRequest {
    public String firstName;
    public String middleName;
    public String lastName;
    public String phone;
    public String email;

    public InsuranceActivationRequest(int account, int activationCode, String imei, String deviceModel, String androidVersion, String deviceId,
                                      String firstName, String middleName, String lastName, String phone, String email) {
        super(account, activationCode, imei, deviceModel, androidVersion, deviceId);
        this.firstName = firstName;
        this.middleName = middleName;
        this.lastName = lastName;
        this.phone = phone;
        this.email = email;
    }

    @Override
    public String toString() {
        return super.toString() + "&firstName=" + encode(firstName) + "&middleName=" + encode(middleName) +
                "&lastName=" + encode(lastName) + "&phone=" + encode(phone) + "&email=" + encode(email);
    }

    private static String encode(String value) {
        try {
            // String.valueOf turns a null value into the four letters null, which are then sent as
            // that text.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (Exception e) {
            // On failure the error is logged and an empty value is sent, so toString itself never
            // throws.
            Logger.log(e);
            return "";
        }
    }
}
