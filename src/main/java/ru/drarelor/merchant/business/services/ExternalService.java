/*
 * Sends a cash payment from outside the app to the server. externalCashPayment fills in a missing
 * VAT rate from Settings, builds an ExternalPayCashRequest, and sends its string form through
 * Connector. The reply is then mapped by ServiceBase.getResult.
 */
package ru.drarelor.merchant.business.services;

import android.content.Context;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.business.connector.Connector;
import ru.drarelor.merchant.business.domain.RequestHelper;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain_external.ExternalPayCashRequest;
import ru.drarelor.merchant.business.domain_external.ExternalPayCashResponse;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Settings;

public class ExternalService extends ServiceBase {


    public ExternalService() {}

    public ExternalService(Context context) {
        this.context = context;
    }


    public ResponseBase externalCashPayment(String deviceId, String hash, double amount, String description, Integer valueAddedTaxRate) {
        // The availability result is only written to the log; unlike the PaymentService methods,
        // the request below is sent whatever it reports.
        APIResult networkAvailable = Network.isNetworkAvailable(this.context);
        Logger.log("isNetworkAvailable " + networkAvailable.text);


        // A null rate is replaced by the rate stored in Settings. A caller's explicit value, zero
        // included, is kept.
        if(valueAddedTaxRate == null){
            Settings settings = new Settings(context);

            valueAddedTaxRate = settings.getValueAddedTaxRate();
        }
        ExternalPayCashRequest externalPayCashRequest = new ExternalPayCashRequest(deviceId, hash, amount, description, valueAddedTaxRate);

            ExternalPayCashResponse response = Connector.execute(this.context,RequestHelper.EXTERNAL_PAYMENT_CASH_URL(this.context), externalPayCashRequest.toString(), ExternalPayCashResponse.class);
            return getResult(response);

    }
}
