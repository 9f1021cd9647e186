/*
 * Sends a merchant registration as form fields. RegistrationRequest calls the no-argument base
 * constructor, so no device fields are set. E-mail, phone, password and client id are each
 * URL-encoded as UTF-8. A null value is sent as the text null.
 */
package ru.drarelor.merchant.business.domain.secure;

import java.net.URLEncoder;

import ru.drarelor.merchant.business.domain.RequestBase;
import ru.drarelor.merchant.common.logger.Logger;

/**
 * Registers a new merchant: e-mail, phone, password and client id.
 */
public class RegistrationRequest extends RequestBase {
    public String email;
    public String phone;
    public String password;
    public String clientId;

    public RegistrationRequest(String email, String phone, String password, String clientId) {
        super();
        this.email = email;
        this.phone = phone;
        this.password = password;
        this.clientId = clientId;
    }

    @Override
    public String toString() {
        return super.toString() + "&email=" + encode(email) + "&phone=" + encode(phone) +
                "&password=" + encode(password) + "&clientId=" + encode(clientId);
    }

    private static String encode(String value) {
        try {
            // With UTF-8, which every Java platform supports, characters such as @, + and spaces
            // become percent codes or +, so they reach the server as one field value.
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (Exception e) {
            Logger.log(e);
            return "";
        }
    }
}
