/*
 * Activates, registers and checks a device with the server and keeps what the server returns in
 * Settings. Each public method first checks Network.isNetworkAvailable. When the network is not
 * available, it returns a ResponseBase holding that status and sends nothing. Otherwise it posts a
 * request built from its arguments through Connector and hands the typed reply to the inherited
 * getResult. The activation and SMS calls give getResult a PostExecute callback that calls a
 * private save overload, getOFDRegStatus saves before calling getResult, and registration saves
 * nothing.
 */
package ru.drarelor.merchant.business.services;

import android.content.Context;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.business.connector.Connector;
import ru.drarelor.merchant.business.domain.RequestHelper;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.secure.ActivationRequest;
import ru.drarelor.merchant.business.domain.secure.ActivationResponse;
import ru.drarelor.merchant.business.domain.secure.InsuranceActivationRequest;
import ru.drarelor.merchant.business.domain.secure.OFDRegStatusRequest;
import ru.drarelor.merchant.business.domain.secure.OFDRegStatusResponse;
import ru.drarelor.merchant.business.domain.secure.RegistrationRequest;
import ru.drarelor.merchant.business.domain.secure.RegistrationResponse;
import ru.drarelor.merchant.business.domain.secure.SmsActivationRequest;
import ru.drarelor.merchant.business.domain.secure.SmsActivationResponse;
import ru.drarelor.merchant.utils.Settings;

/**
 * All stored state goes through Settings built on the inherited context. OfdKkmId is written both
 * here and by ReportService.receipt4print, so the value last written wins.
 */
public class SecureServices extends ServiceBase
{
    private SecureServices(){}

    public SecureServices(Context context)
    {
        this.context = context;
    }

    /**
     * Insurance variant of activation: it adds the broker's name, phone and email to the six
     * device arguments. It is sent as an InsuranceActivationRequest to the same ACTIVATE_URL as
     * the plain variant.
     */
    public ResponseBase activate(int account, int activationCode, String imeiDevice,
                                 String nameDevice, String versionDevice, String idDevice,
                                 final String insuranceBrokerFirstName,
                                 final String insuranceBrokerMiddleName,
                                 final String insuranceBrokerLastName,
                                 final String insuranceBrokerPhone,
                                 final String insuranceBrokerEmail)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        } else {

            InsuranceActivationRequest request = new InsuranceActivationRequest(
                    account, activationCode, imeiDevice, nameDevice, versionDevice, idDevice,
                    insuranceBrokerFirstName, insuranceBrokerMiddleName, insuranceBrokerLastName,
                    insuranceBrokerPhone, insuranceBrokerEmail);
            ActivationResponse response = Connector.execute(
                    context,
                    RequestHelper.ACTIVATE_URL(context),
                    request.toString(),
                    ActivationResponse.class);

            // The anonymous PostExecute captures response, which works only because response is
            // never reassigned. The callback stores the activation data through
            // save(ActivationResponse).
            result = getResult(response, new PostExecute() {
                @Override
                public void execute() {
                    save(response);
                }
            });
        }
        return result;
    }

    /**
     * Plain activation with account, activation code and device identity. The reply is stored the
     * same way as in the insurance variant.
     */
    public ResponseBase activate(
            int account,
            int activationCode,
            String imeiDevice,
            String nameDevice,
            String versionDevice,
            String idDevice)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        }
        else
        {
            ActivationRequest request = new ActivationRequest(
                    account, activationCode, imeiDevice, nameDevice, versionDevice, idDevice);
            ActivationResponse response = Connector.execute(
                    context,
                    RequestHelper.ACTIVATE_URL(context),
                    request.toString(),
                    ActivationResponse.class);

            result = getResult(response, new PostExecute() {
                @Override
                public void execute() {
                    save(response);
                }
            });
        }
        return result;
    }

    // сохранить настройки
    private void save(ActivationResponse response)
    {
        // Relies on response and response.model being non-null, because the model fields are read
        // without checks.
        Settings settings = new Settings(context);
        // All stored settings are wiped first, so values from a previously activated account
        // cannot survive. An optional field that comes back null therefore ends up absent rather
        // than keeping an older value.
        settings.clear();
        settings.setUp(Settings.Key.Hash, response.model.hash);
        // The numeric id is stored as text, for example id 42 becomes "42".
        settings.setUp(Settings.Key.Id, "" + response.model.id);
        settings.setUp(Settings.Key.Company, response.model.company);
        if (response.model.companyAddress != null)
            settings.setUp(Settings.Key.CompanyAddress, response.model.companyAddress);
        if (response.model.inn != null)
            settings.setUp(Settings.Key.INN, response.model.inn);
        if (response.model.phone != null)
            settings.setUp(Settings.Key.Phone, response.model.phone);
        if (response.model.merchantId != null)
            settings.setUp(Settings.Key.MerchantId, response.model.merchantId);
        if (response.model.tId != null)
            settings.setUp(Settings.Key.tId, response.model.tId);
        if (response.model.mId != null)
            settings.setUp(Settings.Key.mId, response.model.mId);

        // After the clear, the OFD registration status is reset to the default from DefaultValue
        // and delayed signature is switched off. getOFDRegStatus later overwrites this status with
        // the server's value.
        settings.setUp(Settings.Key.OfdRegStatus, DefaultValue.getOFDRegStatus(context).intValue());
        settings.setUp(Settings.Key.DelayedSignatureEnabled, false);
    }

    /**
     * Confirms activation with an SMS code. The code goes in the third slot of
     * SmsActivationRequest and the fourth slot is left null, the reverse of activateCompBySms.
     */
    public ResponseBase activateBySms(
            String account, String phone, String code, final String typeFace)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        } else {

            SmsActivationRequest request = new SmsActivationRequest(account, phone, code, null);
            SmsActivationResponse response = Connector.execute(
                    context,
                    RequestHelper.SMS_ACTIVATE_URL(context),
                    request.toString(),
                    SmsActivationResponse.class);

            result = getResult(response, new PostExecute() {
                @Override
                public void execute() {

                    // typeFace is saved even when it is null, unlike in activateCompBySms, which
                    // skips a null value.
                    save(typeFace);

                }
            });
        }
        return result;
    }

    /**
     * Company variant of SMS activation: it posts to SMS_ACTIVATE_COMP_URL with the code in the
     * fourth request slot.
     */
    public ResponseBase activateCompBySms(String account, String phone, String code,
                                          final String typeFace)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        } else {

            SmsActivationRequest request = new SmsActivationRequest(account, phone, null, code);
            SmsActivationResponse response = Connector.execute(
                    context,
                    RequestHelper.SMS_ACTIVATE_COMP_URL(context),
                    request.toString(),
                    SmsActivationResponse.class);

            result = getResult(response, new PostExecute() {
                @Override
                public void execute() {
                    if (typeFace != null)
                        save(typeFace);
                }
            });
        }
        return result;
    }

    /**
     * Writes only the TypeFace key and, unlike save(ActivationResponse), leaves all other settings
     * in place.
     */
    private void save(String typeFace)
    {
        Settings settings = new Settings(context);
        settings.setUp(Settings.Key.TypeFace, typeFace);
    }

    /**
     * Registers a new client from email, phone, password and clientId. Nothing is stored locally,
     * and the caller gets only the getResult outcome.
     */
    public ResponseBase registration(String email, String phone, String password, String clientId)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        } else {

            RegistrationRequest request = new RegistrationRequest(email, phone, password, clientId);
            RegistrationResponse response = Connector.execute(
                    context,
                    RequestHelper.REGISTRATION_URL(context),
                    request.toString(),
                    RegistrationResponse.class);

            result = getResult(response);
        }
        return result;
    }

    /**
     * Looks up the OFD registration state for a merchant device and keeps the reported values in
     * settings.
     */
    public ResponseBase getOFDRegStatus(String merchantId, String device, String deviceHash)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        } else {

            OFDRegStatusRequest request = new OFDRegStatusRequest(merchantId, device, deviceHash);
            OFDRegStatusResponse response = Connector.execute(
                    context,
                    RequestHelper.OFD_REGISTRATION_STATUS_URL(context),
                    request.toString(),
                    OFDRegStatusResponse.class);

            // Saving happens before getResult, so a reply that carries an ofd block updates
            // settings whatever status getResult then derives from it.
            save(response);

            result = getResult(response);
        }
        return result;
    }

    private void save(OFDRegStatusResponse response)
    {
        // A null reply or a missing ofd block leaves settings unchanged. When ofd is present, its
        // status must be non-null, because getValue is called on it directly.
        if (response != null && response.ofd != null) {
            Settings settings = new Settings(context);
            // The status is stored by its numeric value under the same key that
            // save(ActivationResponse) seeds with the default.
            settings.setUp(Settings.Key.OfdRegStatus, response.ofd.status.getValue());
            settings.setUp(Settings.Key.OfdKkmId, response.ofd.cashRegisterId);
        }
    }

}
