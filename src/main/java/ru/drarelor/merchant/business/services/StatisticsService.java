/*
 * Fetches a merchant's payment history and the details of single operations from a remote server,
 * for an Android context. Almost every public method follows one path: check the network with
 * Network.isNetworkAvailable and, if it is not available, return a bare ResponseBase holding that
 * APIResult; otherwise build a request object, send its toString form through Connector.execute to
 * a URL taken from RequestHelper, and pass the typed reply through getResult. The load method
 * merges the server list with locally stored emergency payments, then sorts and totals them. The
 * cashDetail method looks in local storage before it goes to the network. The getNonSignedPayment
 * method chains a list call into a detail call. The only state the methods share is the context
 * set by the public constructor.
 */
package ru.drarelor.merchant.business.services;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.business.connector.Connector;
import ru.drarelor.merchant.business.domain.RequestHelper;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.statistic.Actions;
import ru.drarelor.merchant.business.domain.statistic.ApprovedResponseApi3;
import ru.drarelor.merchant.business.domain.statistic.CashDetailRequest;
import ru.drarelor.merchant.business.domain.statistic.CashRefundDetailResponse;
import ru.drarelor.merchant.business.domain.statistic.ChargebackDetailRequest;
import ru.drarelor.merchant.business.domain.statistic.ChargebackDetailResponse;
import ru.drarelor.merchant.business.domain.statistic.InsuranceDetailRequest;
import ru.drarelor.merchant.business.domain.statistic.InsuranceDetailResponse;
import ru.drarelor.merchant.business.domain.statistic.Payment;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetail;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetailRequest;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetailResponse;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetailResponseApi3;
import ru.drarelor.merchant.business.domain.statistic.PaymentListComparator;
import ru.drarelor.merchant.business.domain.statistic.RefundDetailRequest;
import ru.drarelor.merchant.business.domain.statistic.RefundDetailResponse;
import ru.drarelor.merchant.business.domain.statistic.StatisticRequest;
import ru.drarelor.merchant.business.domain.statistic.StatisticResponse;
import ru.drarelor.merchant.business.domain.statistic.StatisticsRefundsResponseApi3;
import ru.drarelor.merchant.business.domain.statistic.StatisticsRequestApi3;
import ru.drarelor.merchant.view.pages.statistic.StatisticType;

public class StatisticsService extends ServiceBase{
	
	/**
	 * Hidden so that no instance can exist without a context; every method reads context for the
	 * network check, the URL lookup and the Connector call.
	 */
	private StatisticsService(){

	}
	
	/**
	 * The context given here is kept for the object's whole life and passed on to RequestHelper,
	 * Connector and the local loaders.
	 */
	public StatisticsService(Context context){
		this.context = context;
	}
	
	/**
	 * Fetches one history list for the device over the given period. The type picks the endpoint,
	 * and from/till are passed unchanged to the request.
	 */
	public ResponseBase loadStatistics(StatisticType type, String device, String deviceHash, Date from, Date till, boolean api3indicator)
	{
		ResponseBase result = null;
		APIResult apiResult = Network.isNetworkAvailable(context);
		// Calling equals on the constant means a null apiResult also takes the error branch rather
		// than throwing.
		if (!APIResult.network_is_available.equals(apiResult))
		{
			result = new ResponseBase().Result(apiResult);
		}else
		{
			// One request object serves every type; it is serialized only after the switch, so
			// changes made to it in a case still reach the server.
			StatisticRequest request = new StatisticRequest(device, deviceHash, from, till);
			
			String url = "";
			switch (type){
				case voided:
					url = RequestHelper.HISTORY_VOIDED_URL(context);
					break;
					
				case cash:
					// The cash list is the only type that changes the request body before sending,
					// by setting status to 0.
					request.status = 0;
					url = RequestHelper.HISTORY_CASH_URL(context);
					break;
					
				case declined:
					url = RequestHelper.HISTORY_DECLINED_URL(context);
					break;
					
				case chargeback:
					url = RequestHelper.HISTORY_CHARGEBACKS_URL(context);
					break;
					
				case refunds:
					url = RequestHelper.HISTORY_REFUNDS_URL(context);
					break;
				case cashrefunds:
					url = RequestHelper.HISTORY_CASH_REFUNDS_URL(context);
					break;
					
				// Approved shares its branch with default, so any StatisticType without its own
				// case, including one added to the enum later, is sent to the approved history
				// URL.
				case approved:
				default:

					url = RequestHelper.HISTORY_APPROVED_URL(context);
			}
			
			// The API3 conversion runs after the switch, so it rewrites whichever URL was chosen,
			// for every type.
			if(api3indicator){
				url = RequestHelper.convert2api3(url, context);
			}
			
			StatisticResponse response = Connector.execute(context, url, request.toString(), StatisticResponse.class); 
			response.type = type;
			result = getResult(response);
		}
		return result;
	}

	/**
	 * Always asks the classic endpoint (api3indicator false). The network is checked here and
	 * again inside loadStatistics. When offline, the server call is skipped and only local
	 * emergency payments are returned.
	 */
	public ResponseBase load(StatisticType type, String device, String deviceHash, Date from, Date till)
	{
        StatisticResponse result = null;
		APIResult apiResult = Network.isNetworkAvailable(context);
		if (APIResult.network_is_available.equals(apiResult)) {
            ResponseBase res = loadStatistics(type, device, deviceHash, from, till, false);
            // A reply that is not a StatisticResponse, such as the bare ResponseBase used for a
            // network error, leaves result null, so the code below falls back to the local list
            // alone.
            if(res instanceof StatisticResponse){
                result = (StatisticResponse)res;
            }
        }

        // The local list is read on every call, whether or not the server answered, because it is
        // needed in both branches below.
        ArrayList<Payment> emergencyPayments = loadEmergencyPaymentList(context, type, from, till);

        // If the server gave nothing, or isEmergencyMode reports true for its reply, the server's
        // payments are dropped and the local list replaces them. Otherwise local entries are
        // appended; for example, 3 server payments and 2 local ones give a list of 5.
        if(result == null || isEmergencyMode(result)){
            result = new StatisticResponse();
            result.payments = emergencyPayments;
        } else if(emergencyPayments.size() > 0){
            if(result.payments == null){
                result.payments = new ArrayList<Payment>();
            }
            result.payments.addAll(emergencyPayments);
        }

        // Sorting, setting the type and totalling happen only when a list exists. A response whose
        // list is still null comes back with no type set.
        if(result.payments != null) {
            // The sort works in place on the merged list, so server and local entries are
            // interleaved in the order PaymentListComparator defines.
            Collections.sort(result.payments, new PaymentListComparator());
            result.type = type;
            // Each amount is added to totalAmount as it stands after the reply. For example,
            // amounts 100 and 250 raise it by 350.
            for(Payment p : result.payments){
                // The total is summed only over the merged list.
                result.totalAmount += p.amount;
            }
        }

        return getResult(result);
    }

    /**
     * The API3 approved list uses its own URL and StatisticsRequestApi3 body. Unlike load, it does
     * no type switch and merges no local payments.
     */
    public ResponseBase getApprovedApi3(String deviceId, String deviceHash, Date startTime, Date endTime){
        ResponseBase result = null;
		APIResult apiResult = Network.isNetworkAvailable(context);
		if (!APIResult.network_is_available.equals(apiResult))
		{
			result = new ResponseBase().Result(apiResult);
		} else {
            String historyUrl = RequestHelper.HISTORY_APPROVED_URL_API3(context);
            StatisticsRequestApi3 request = new StatisticsRequestApi3(deviceId, deviceHash, startTime, endTime);
            ApprovedResponseApi3 response = Connector.execute(context, historyUrl, request.toString(), ApprovedResponseApi3.class);
            result = getResult(response);
        }
        return result;
    }

    /**
     * Same flow as getApprovedApi3, but with the API3 refunds URL and reply type.
     */
    public ResponseBase getRefundsApi3(String deviceId, String deviceHash, Date startTime, Date endTime){
        ResponseBase result = null;
		APIResult apiResult = Network.isNetworkAvailable(context);
		if (!APIResult.network_is_available.equals(apiResult))
		{
			result = new ResponseBase().Result(apiResult);
		} else {
            String historyUrl = RequestHelper.HISTORY_REFUNDS_URL_API3(context);
            StatisticsRequestApi3 request = new StatisticsRequestApi3(deviceId, deviceHash, startTime, endTime);
            StatisticsRefundsResponseApi3 response = Connector.execute(context, historyUrl, request.toString(), StatisticsRefundsResponseApi3.class);
            result = getResult(response);
        }
        return result;
    }

	/**
	 * Detail of one card payment on the classic endpoint. getNonSignedPayment also calls it to
	 * open a flagged payment.
	 */
	public ResponseBase paymentDetail(String device, String deviceHash, String id) {
		ResponseBase result = null;
		APIResult apiResult = Network.isNetworkAvailable(context);
		if (!APIResult.network_is_available.equals(apiResult))
		{
			result = new ResponseBase().Result(apiResult);
		} else {
			String historyUrl = RequestHelper.VIEW_PAYMENT_URL(context);
			PaymentDetailRequest request = new PaymentDetailRequest(device, deviceHash, id);
			PaymentDetailResponse response = Connector.execute(context, historyUrl, request.toString(), PaymentDetailResponse.class);
			result = getResult(response);
		}
		return result;
	}
    /**
     * Sends the same PaymentDetailRequest body as paymentDetail, but to the API3 URL, and parses
     * it as PaymentDetailResponseApi3.
     */
    public ResponseBase paymentDetailApi3(String device, String deviceHash, String id) {
        ResponseBase result = null;
        APIResult apiResult = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(apiResult))
        {
            result = new ResponseBase().Result(apiResult);
        } else {
            String historyUrl = RequestHelper.VIEW_PAYMENT_URL_API3(context);
            PaymentDetailRequest request = new PaymentDetailRequest(device, deviceHash, id);
            PaymentDetailResponseApi3 response = Connector.execute(context, historyUrl, request.toString(), PaymentDetailResponseApi3.class);
            result = getResult(response);
        }
        return result;
    }

	public ResponseBase refundDetail(String device, String deviceHash, String id) {
        ResponseBase result = null;
		APIResult apiResult = Network.isNetworkAvailable(context);
		if (!APIResult.network_is_available.equals(apiResult))
		{
			result = new ResponseBase().Result(apiResult);
		} else {
			String historyUrl = RequestHelper.VIEW_REFUND_URL(context);
			RefundDetailRequest request = new RefundDetailRequest(device, deviceHash, id);
			RefundDetailResponse response = Connector.execute(context, historyUrl, request.toString(), RefundDetailResponse.class);
            // For every refund detail that has a model, whatever the package, an Actions object is
            // created if absent and the receipt action is switched on before the reply is wrapped.
            if(response != null && response.refundModel != null) {
                if (response.refundModel.actions == null) {
                    response.refundModel.actions = new Actions();
                }
                response.refundModel.actions.actionReceipt = true;
            }
			result = getResult(response);
		}
        return result;
	}

    public ResponseBase chargebackDetail(String device, String deviceHash, String id) {
        ResponseBase result = null;
		APIResult apiResult = Network.isNetworkAvailable(context);
		if (!APIResult.network_is_available.equals(apiResult))
		{
			result = new ResponseBase().Result(apiResult);
		} else {
			String historyUrl = RequestHelper.VIEW_CHARGEBACK_URL(context);
			ChargebackDetailRequest request = new ChargebackDetailRequest(device, deviceHash, id);
			ChargebackDetailResponse response = Connector.execute(context, historyUrl, request.toString(), ChargebackDetailResponse.class);
			result = getResult(response);
		}
        return result;
	}

	public ResponseBase insuranceDetail(String device, String deviceHash, String id) {
        ResponseBase result = null;
		APIResult apiResult = Network.isNetworkAvailable(context);
		if (!APIResult.network_is_available.equals(apiResult))
		{
			result = new ResponseBase().Result(apiResult);
		} else {
			String historyUrl = RequestHelper.VIEW_INSTALLMENT_PAYMENT_URL(context);
			InsuranceDetailRequest request = new InsuranceDetailRequest(device, deviceHash, id);
			InsuranceDetailResponse response = Connector.execute(context, historyUrl, request.toString(), InsuranceDetailResponse.class);
			result = getResult(response);
		}
        return result;
	}

    public ResponseBase cashDetail(String device, String deviceHash, String id) {
		ResponseBase result = null;
		// Integer.valueOf throws NumberFormatException for a non-numeric id, before any network
		// check is made.
		PaymentDetail cashPayment = loadDetailPayment(context, Integer.valueOf(id));
		// A payment found locally is returned at once, with no network check, so cash details
		// stored on the device open offline.
		if(cashPayment != null){
			PaymentDetailResponse response = new PaymentDetailResponse();
			response.paymentDetail = cashPayment;
			return getResult(response);
		}

        APIResult apiResult = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(apiResult))
        {
            result = new ResponseBase().Result(apiResult);
        } else {
            String url = RequestHelper.VIEW_CASH_PAYMENT_URL(context);
            CashDetailRequest request = new CashDetailRequest(device, deviceHash, id);
            PaymentDetailResponse response = Connector.execute(context, url, request.toString(), PaymentDetailResponse.class);
            // The receipt action is forced on only when the app's package name equals this exact
            // string; in other builds the server's actions are left unchanged.
            if(response.paymentDetail != null && context.getPackageName().equals("ru.drarelor.ecommerce")) {
                if (response.paymentDetail.actions == null) {
                    response.paymentDetail.actions = new Actions();
                }
                response.paymentDetail.actions.actionReceipt = true;
            }
            result = getResult(response);
        }
        return result;
    }

	public ResponseBase cashRefundDetail(String device, String deviceHash, String id) {
        ResponseBase result = null;
		APIResult apiResult = Network.isNetworkAvailable(context);
		if (!APIResult.network_is_available.equals(apiResult))
		{
			result = new ResponseBase().Result(apiResult);
		} else {
			String historyUrl = RequestHelper.VIEW_CASH_REFUND_URL(context);
			RefundDetailRequest request = new RefundDetailRequest(device, deviceHash, id);
			CashRefundDetailResponse response = Connector.execute(context, historyUrl, request.toString(), CashRefundDetailResponse.class);
			// Same rule as cashDetail: the receipt action is added only in the package named here,
			// creating Actions first if the reply had none.
			if(response.refundModel != null && context.getPackageName().equals("ru.drarelor.ecommerce")) {
                if(response.refundModel.actions == null){
                    response.refundModel.actions = new Actions();
                }
                response.refundModel.actions.actionReceipt = true;
            }
			result = getResult(response);
		}
        return result;
	}


    /**
     * Loads approved payments for the period. When any of them has its alert flag set, this
     * returns the detail of the first flagged payment instead of the list.
     */
    public ResponseBase getNonSignedPayment(String deviceId, String hash, Date startTime, Date endTime) {
        ResponseBase result = null;
		APIResult apiResult = Network.isNetworkAvailable(context);

		if (!APIResult.network_is_available.equals(apiResult))
		{
			result = new ResponseBase().Result(apiResult);
		} else {
			String historyUrl = RequestHelper.HISTORY_APPROVED_URL(context);
			StatisticRequest request = new StatisticRequest(deviceId, hash, startTime, endTime);
			StatisticResponse response = Connector.execute(context, historyUrl, request.toString(), StatisticResponse.class); 
            // The reply is wrapped once here so its result code can be read. Depending on the
            // branch below, the same response may be wrapped a second time.
            result = getResult(response);

			// getResult has set success on a good reply. Any error from the list request is returned
			// as is, without looking for flagged payments.
			if(APIResult.success.code == result.result.code){
				// A null or empty list is not an error; it is returned wrapped, just like a list
				// with no flagged payment.
				if(response.payments != null && response.payments.size() > 0){
					boolean alert = false;
					Payment payment = null;
					// The scan stops at the first flagged payment in the server's order. Later
					// flagged payments are ignored.
					for(Payment p : response.payments){
						if(p.alert){
							alert = true;
							payment = p;
							break;
						}
					}
					if(alert){
						// when a payment is flagged, the details of that payment are returned
						// The detail call repeats the network check; an offline or error reply
						// comes back as a plain ResponseBase and is returned as it is.
						ResponseBase detailResponse = paymentDetail(deviceId, hash, payment.id);
						// The detail reply, whether it succeeded or failed, replaces the list as
						// the result, so the caller gets either a payment detail or the detail
						// call's error, never the list.
						result = getResult(detailResponse);
					} else {
						result = getResult(response);
					}
				}
				else {
					result = getResult(response);
				}
			}
		}

		return result;
	}

}
