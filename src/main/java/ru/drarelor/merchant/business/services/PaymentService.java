/*
 * Runs server-side void and refund operations for payments. Every method follows one path. It
 * first checks Network.isNetworkAvailable, then builds a request object and posts its toString()
 * as the body to a URL from RequestHelper. Connector maps the reply into the given response class,
 * and ServiceBase.getResult turns it into the returned ResponseBase. When the network check fails,
 * no request is sent and the returned ResponseBase carries that status. The API 3 variants take an
 * integer payment id and an Integer amount, while the older ones take an operation number and a
 * Double amount.
 */
package ru.drarelor.merchant.business.services;

import android.content.Context;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.business.connector.Connector;
import ru.drarelor.merchant.business.domain.RequestHelper;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.RefundCardEmvRequest;
import ru.drarelor.merchant.business.domain.bill.RefundCardRequest;
import ru.drarelor.merchant.business.domain.bill.RefundEmvResponse;
import ru.drarelor.merchant.business.domain.bill.RefundRequest;
import ru.drarelor.merchant.business.domain.bill.RefundRequestApi3;
import ru.drarelor.merchant.business.domain.bill.RefundResponse;
import ru.drarelor.merchant.business.domain.bill.RefundResponseApi3;
import ru.drarelor.merchant.business.domain.bill.VoidRequest;
import ru.drarelor.merchant.business.domain.bill.VoidRequestApi3;
import ru.drarelor.merchant.business.domain.bill.VoidResponse;

public class PaymentService extends ServiceBase {

    /**
     * Private, so every instance comes from the Context constructor and has the context that the
     * network check and URL lookups read.
     */
    private PaymentService() {
    }


    public PaymentService(Context context) {
        this.context = context;
    }

    /**
     * Voids an API 3 payment by numeric paymentId and rrn.
     */
    public ResponseBase pVoidApi3(Integer paymentId, String id, String hash, String rrn, Integer amount) {
        APIResult networkAvailable = Network.isNetworkAvailable(this.context);
        // Only the exact network_is_available value proceeds; any other status goes to the else
        // branch.
        if (APIResult.network_is_available.equals(networkAvailable)) {
            VoidRequestApi3 voidRequest = new VoidRequestApi3(paymentId, id, hash, rrn, amount);
            VoidResponse response = Connector.execute(this.context, RequestHelper.PAYMENT_VOID_URL_API3(this.context), voidRequest.toString(), VoidResponse.class);
            return getResult(response);
        } else {
            // The status from the network check is returned, so callers can tell no connection
            // from a server error.
            return new ResponseBase().Result(networkAvailable);
        }
    }
    /**
     * Older void by operation number, posted to PAYMENT_VOID_URL; the reply uses the same
     * VoidResponse type as the API 3 void.
     */
    public ResponseBase pVoid(String operationNumber, String id, String hash) {
        APIResult networkAvailable = Network.isNetworkAvailable(this.context);
        if (APIResult.network_is_available.equals(networkAvailable)) {
            VoidRequest voidRequest = new VoidRequest(operationNumber, id, hash);
            VoidResponse response = Connector.execute(this.context, RequestHelper.PAYMENT_VOID_URL(this.context), voidRequest.toString(), VoidResponse.class);
            return getResult(response);
        } else {
            return new ResponseBase().Result(networkAvailable);
        }
    }



    /**
     * Refund in the API 3 format, sent as RefundRequestApi3 to the API 3 refund URL.
     */
    public ResponseBase refundApi3(Integer paymentId, String deviceId, String hash, Integer amount, String description, String rrn) {
        APIResult networkAvailable = Network.isNetworkAvailable(this.context);
        if (APIResult.network_is_available.equals(networkAvailable)) {

            // The constructor takes description and rrn before amount, which is not this method's
            // parameter order, so check the positions when editing.
            RefundRequestApi3 refundRequest = new RefundRequestApi3(paymentId, deviceId, hash, description, rrn, amount);
            RefundResponseApi3 response = Connector.execute(this.context,
                    RequestHelper.PAYMENT_REFUND_URL_API3(this.context), refundRequest.toString(), RefundResponseApi3.class);

            return getResult(response);
        } else {
            return new ResponseBase().Result(networkAvailable);
        }
    }

    /**
     * Refund by operation number without card data, sent to PAYMENT_REFUND_URL.
     */
    public ResponseBase refund(String operationNumber, String id, String hash, Double amount, String description) {
        APIResult networkAvailable = Network.isNetworkAvailable(this.context);
        if (APIResult.network_is_available.equals(networkAvailable)) {
            RefundRequest refundRequest = new RefundRequest(operationNumber, id, hash, amount, description);
            RefundResponse response = Connector.execute(this.context,
                    RequestHelper.PAYMENT_REFUND_URL(this.context), refundRequest.toString(), RefundResponse.class);
            return getResult(response);
        } else {
            return new ResponseBase().Result(networkAvailable);
        }
    }

    /**
     * Refund that includes a card track and reader details, sent to the card refund URL. The reply
     * uses the same RefundResponse type as refund.
     */
    public ResponseBase refundWithCard(String operationNumber, String id, String hash, Double amount, String description,
                                       String track, String readerMethod, String aesKeyVersion, Integer readerType) {
        APIResult networkAvailable = Network.isNetworkAvailable(this.context);
        if (APIResult.network_is_available.equals(networkAvailable)) {
            RefundCardRequest refundCardRequest = new RefundCardRequest(operationNumber, id, hash, amount, description, track, readerMethod, aesKeyVersion, readerType);
            RefundResponse response = Connector.execute(this.context,
                    RequestHelper.PAYMENT_REFUND_WITH_CARD_URL(this.context), refundCardRequest.toString(), RefundResponse.class);
            return getResult(response);
        } else {
            return new ResponseBase().Result(networkAvailable);
        }
    }

    /**
     * EMV card refund. emvData and both key versions go into RefundCardEmvRequest.
     */
    public ResponseBase refundWithCardEmv(String operationNumber, String id, String hash, Double amount, String description,
                                       String emvData, String readerMethod, String aesKeyVersion, String aesKeyVersionRsa, Integer readerType, boolean api3indicator) {
        APIResult networkAvailable = Network.isNetworkAvailable(this.context);
        if (APIResult.network_is_available.equals(networkAvailable)) {
            RefundCardEmvRequest refundCardRequest = new RefundCardEmvRequest(operationNumber, id, hash, amount, description, emvData, readerMethod, aesKeyVersion, aesKeyVersionRsa, readerType);
            // When api3indicator is true, the EMV refund URL is passed through
            // RequestHelper.convert2api3 before sending; the request body is the same in both
            // cases.
            RefundEmvResponse response = Connector.execute(this.context,
                    api3indicator?
                            RequestHelper.convert2api3(RequestHelper.PAYMENT_REFUND_WITH_CARD_EMV_URL(this.context),this.context):
                            RequestHelper.PAYMENT_REFUND_WITH_CARD_EMV_URL(this.context)
                    , refundCardRequest.toString(), RefundEmvResponse.class);
            return getResult(response);
        } else {
            return new ResponseBase().Result(networkAvailable);
        }
    }

    /**
     * Builds the same RefundRequest as refund, but posts it to PAYMENT_CASH_REFUND_URL.
     */
    public ResponseBase cashRefund(String operationNumber, String id, String hash, Double amount, String description) {
        APIResult networkAvailable = Network.isNetworkAvailable(this.context);
        if (APIResult.network_is_available.equals(networkAvailable)) {
            RefundRequest refundRequest = new RefundRequest(operationNumber, id, hash, amount, description);
            RefundResponse response = Connector.execute(this.context,
                    RequestHelper.PAYMENT_CASH_REFUND_URL(this.context), refundRequest.toString(), RefundResponse.class);
            return getResult(response);
        } else {
            return new ResponseBase().Result(networkAvailable);
        }
    }
}
