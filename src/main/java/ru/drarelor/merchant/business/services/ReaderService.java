/*
 * Registers a card reader and fetches its configuration over the network. Each call first checks
 * connectivity, and if that fails it returns a ResponseBase holding that APIResult without sending
 * anything. Otherwise it sends the request's toString() text to a URL from RequestHelper through
 * Connector and hands the parsed reply to ServiceBase.getResult.
 */
package ru.drarelor.merchant.business.services;

import android.content.Context;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.business.connector.Connector;
import ru.drarelor.merchant.business.domain.RequestHelper;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.reader.ConfigRequest;
import ru.drarelor.merchant.business.domain.reader.ConfigResponse;
import ru.drarelor.merchant.business.domain.reader.RegisterRequest;
import ru.drarelor.merchant.business.domain.reader.RegisterResponse;

/**
 * Registers a DRD50 reader on the server and loads its configuration.
 */
public class ReaderService extends ServiceBase {
    /**
     * context is a ServiceBase field. Every call here needs it for the network check, the URL and
     * Connector.
     */
    public ReaderService(Context context) {
        this.context = context;
    }

    public ResponseBase register(String device, String deviceHash, String aesEmvKeyVersion, String aesKekKeyVersion, String aesMsKeyVersion,
                                 String encryptedAesKey, String reader, String rsaKeyVersion, String serialNumber) {
        APIResult result = Network.isNetworkAvailable(context);
        // Any APIResult other than network_is_available ends the call here and becomes the result
        // of the returned response.
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }
        RegisterResponse response = Connector.execute(context, RequestHelper.REGISTER_READER_URL(context),
                new RegisterRequest(device, deviceHash, aesEmvKeyVersion, aesKekKeyVersion, aesMsKeyVersion, encryptedAesKey,
                        reader, rsaKeyVersion, serialNumber).toString(), RegisterResponse.class);
        return getResult(response);
    }

    /**
     * Follows the same check-then-send flow as register, with the config URL and a ConfigRequest.
     */
    public ResponseBase config(String device, String deviceHash, String reader, String rsaKeyVersion, String aesEmvKeyVersion) {
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }
        ConfigResponse response = Connector.execute(context, RequestHelper.CONFIG_READER_URL(context),
                new ConfigRequest(device, deviceHash, reader, rsaKeyVersion, aesEmvKeyVersion).toString(), ConfigResponse.class);
        return getResult(response);
    }
}
