/*
 * Sends shift, report and receipt operations for one device to the server and wraps each reply in
 * a ResponseBase. Every public method except the amount-based putReceipt first calls
 * Network.isNetworkAvailable. When the status is anything other than network_is_available, the
 * method returns that status at once and builds no request. The amount-based overload delegates to
 * the item-based putReceipt, so it gets the same check. Otherwise a request object is posted
 * through Connector (as a string body) or JsonConnector (as an object body), and the typed reply
 * goes to the inherited getResult.
 */
package ru.drarelor.merchant.business.services;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.business.connector.Connector;
import ru.drarelor.merchant.business.connector.JsonConnector;
import ru.drarelor.merchant.business.domain.FiscalizationType;
import ru.drarelor.merchant.business.domain.RequestHelper;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.print.PutReceiptRequest;
import ru.drarelor.merchant.business.domain.print.Receipt4PrintRequest;
import ru.drarelor.merchant.business.domain.print.Receipt4PrintResponse;
import ru.drarelor.merchant.business.domain.print.ReceiptItem;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.business.domain.report.CloseShiftRequest;
import ru.drarelor.merchant.business.domain.report.CloseShiftResponse;
import ru.drarelor.merchant.business.domain.report.ReportRequest;
import ru.drarelor.merchant.business.domain.report.ReportResponse;
import ru.drarelor.merchant.business.domain.report.ShiftReportsRequest;
import ru.drarelor.merchant.business.domain.report.ShiftReportsResponse;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.SystemTools;

/**
 * The class keeps no state of its own beyond the inherited context set by the public constructor.
 * Each call reads that context for the network check, the RequestHelper URLs and Settings.
 */
public class ReportService extends ServiceBase
{
    /**
     * Kept private, so the service cannot be created from outside without a Context.
     */
    private ReportService()
    {
    }

    public ReportService(final Context context){
        this.context = context;
    }

    /**
     * Closes the shift for the device identified by device and deviceHash at the given time. The
     * reply type is CloseShiftResponse, unlike the two print calls, which share ReportRequest and
     * ReportResponse.
     */
    public ResponseBase closeShift(String device, String deviceHash, Date timestamp)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);

        // Any status other than network_is_available becomes the result unchanged, and nothing is
        // sent to the server.
        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        } else {

            CloseShiftRequest request = new CloseShiftRequest(device, deviceHash, timestamp);

            CloseShiftResponse response = Connector.execute(
                    context,
                    RequestHelper.CLOSE_SHIFT_URL(context),
                    request.toString(),
                    CloseShiftResponse.class);

            result = getResult(response);
        }

        return result;
    }

    /**
     * Printing an X report and printing a Z report differ only in the URL. Both send the same
     * ReportRequest, built from device, hash and timestamp.
     */
    public ResponseBase printXReport(String device, String deviceHash, Date timestamp)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);

        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        } else {

            ReportRequest request = new ReportRequest(device, deviceHash, timestamp);

            ReportResponse response = Connector.execute(
                    context,
                    RequestHelper.PRINT_X_REPORT_URL(context),
                    request.toString(),
                    ReportResponse.class);

            result = getResult(response);
        }

        return result;
    }


    public ResponseBase printZReport(String device, String deviceHash, Date timestamp)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);

        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        } else {

            ReportRequest request = new ReportRequest(device, deviceHash, timestamp);

            ReportResponse response = Connector.execute(
                    context,
                    RequestHelper.PRINT_Z_REPORT_URL(context),
                    request.toString(),
                    ReportResponse.class);

            result = getResult(response);
        }

        return result;
    }


    /**
     * The reply is a ShiftReportsResponse, but getResult still gives callers the same ResponseBase
     * wrapper as the print calls.
     */
    public ResponseBase getZReport(String device, String deviceHash)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);

        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        } else {

            // Takes no timestamp, unlike the print calls; it fetches the history of Z reports for
            // this device.
            ShiftReportsRequest request = new ShiftReportsRequest(device, deviceHash);

            ShiftReportsResponse response = Connector.execute(
                    context,
                    RequestHelper.HISTORY_Z_REPORTS_URL(context),
                    request.toString(),
                    ShiftReportsResponse.class);

            result = getResult(response);
        }

        return result;
    }

    /**
     * Asks the server for the receipt data of one payment. When api3indicator is true, the receipt
     * URL is first passed through convert2api3; otherwise it is used as is.
     */
    public ResponseBase receipt4print(
            String paymentId,
            String device,
            String hash,
            ReceiptType type,
            boolean api3indicator)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);

        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        } else {

            // Void receipts are requested as refunds: voidCard becomes refundCard and voidCash
            // becomes refundCash, and every other type passes through unchanged. The logged type
            // and the value sent are the mapped ones.
            if (type == ReceiptType.voidCard)
                type = ReceiptType.refundCard;
            else if (type == ReceiptType.voidCash)
                type = ReceiptType.refundCash;
            Logger.log("receipt4print type " + type);

            Receipt4PrintResponse response;
            String url = api3indicator ?
                    RequestHelper.convert2api3(RequestHelper.RECEIPT_4_PRINT_URL(context), context) :
                    RequestHelper.RECEIPT_4_PRINT_URL(context);
            response = Connector.execute(
                    context,
                    url,
                    (new Receipt4PrintRequest(paymentId, device, hash, type.value())).toString(),
                    Receipt4PrintResponse.class);

            // The cash register id is stored under OfdKkmId before getResult runs, so it is saved
            // whatever status the reply carries, as long as receipt4Print is present. A null reply
            // or a missing receipt4Print leaves the setting untouched.
            if (response!=null && response.receipt4Print!=null){
                Settings settings = new Settings(context);
                settings.setUp(Settings.Key.OfdKkmId, response.receipt4Print.cashRegisterId);
            }

            result = getResult(response);
        }

        return result;
    }

    /**
     * Builds a receipt request with exactly one ReceiptItem, made from invId, the parsed
     * totalAmount and 1, and posts it to the payment receipt URL.
     */
    public ResponseBase receipt4Print(
            String paymentId,
            String device,
            String hash,
            String invId,
            String totalAmount,
            boolean ck)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);

        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        } else {

            Receipt4PrintRequest request = new Receipt4PrintRequest(paymentId, device, hash);
            request.items = new ReceiptItem[1];
            // The text amount is turned into a Double before the item is built, for example
            // "150.00" becomes 150.0.
            Double totalAmountD = SystemTools.tryParse(totalAmount);
            request.items[0] = new ReceiptItem(invId, totalAmountD, 1);

            // Unlike the other calls, this one passes the request object to JsonConnector.
            Receipt4PrintResponse response = new JsonConnector().execute(
                    context,
                    RequestHelper.PAYMENT_RECEIPT_4_PRINT_URL(context),
                    request,
                    Receipt4PrintResponse.class);

            result = getResult(response);
        }

        return result;
    }

    /**
     * Sends a fiscal receipt with the given list of items to the put-receipt URL, passing the
     * request object to JsonConnector instead of a string.
     */
    public ResponseBase putReceipt(
            String mId,
            String device,
            String hash,
            String pt,
            FiscalizationType ft,
            String taxat,
            ArrayList<ReceiptItem> items,
            Double zreport,
            String mailorphone)
    {
        ResponseBase result;
        APIResult status = Network.isNetworkAvailable(context);

        if (!APIResult.network_is_available.equals(status))
        {
            result = new ResponseBase().Result(status);
        } else {

            // mId and device must be decimal integers. Integer.parseInt throws
            // NumberFormatException for text such as "12a", so the method then ends with an
            // exception instead of returning a ResponseBase status.
            PutReceiptRequest putReceiptRequest =
                    new PutReceiptRequest(Integer.parseInt(mId), Integer.parseInt(device), hash, pt, ft, taxat, items, zreport, mailorphone);

            Receipt4PrintResponse response = new JsonConnector().execute(
                    context,
                    RequestHelper.PAYMENT_PUT_RECEIPT_4_PRINT_URL(context),
                    putReceiptRequest,
                    Receipt4PrintResponse.class);

            // The server outcome is logged and returned to the caller.
            result = getResult(response);
            Logger.log("ReportSrvice putReceipt - got " + result);
        }

        return result;
    }

    /**
     * Convenience overload for a one-line receipt. It wraps description and amount into a single
     * ReceiptItem with 1 as its last argument and delegates, so the item-based putReceipt's
     * network check and id parsing apply here too.
     */
    public ResponseBase putReceipt(
            String mId,
            String device,
            String hash,
            String pt,
            FiscalizationType ft,
            String taxat,
            Double amount,
            String description,
            Double zreport,
            String mailorphone)
    {
        ArrayList<ReceiptItem> items = new ArrayList<>();
        items.add( new ReceiptItem(description, amount,1) );
        return putReceipt(mId, device, hash, pt, ft, taxat, items, zreport, mailorphone);
    }

}
