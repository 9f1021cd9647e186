/*
 * Sends card, cash, insurance and invoice payment requests to the payment server, and keeps
 * signatures and cash payments locally for later background upload. Most methods first check
 * connectivity and, when it is unavailable, return a ResponseBase carrying that network result
 * without sending anything. Otherwise they build a request object, choose a URL from
 * RequestHelper, post it through Connector.execute, and pass the typed response through getResult.
 * For EMV, the init, app-list, select-app and auth calls each exchange reader data with the server
 * through the same pattern. Signatures go through prepareBmp to become GIF bytes before they are
 * sent or queued. The queued signatures and emergency cash payments are later drained by
 * uploadSign and uploadCashPayments.
 */
package ru.drarelor.merchant.business.services;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.AppMode;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.Network;
import ru.drarelor.merchant.business.connector.Connector;
import ru.drarelor.merchant.business.connector.JsonMapper;
import ru.drarelor.merchant.business.domain.RequestHelper;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.ApduCommandRequest;
import ru.drarelor.merchant.business.domain.bill.ApduCommandResponse;
import ru.drarelor.merchant.business.domain.bill.AppListRequest;
import ru.drarelor.merchant.business.domain.bill.AppListResponse;
import ru.drarelor.merchant.business.domain.bill.AuthEMVRequest;
import ru.drarelor.merchant.business.domain.bill.AuthEMVResponse;
import ru.drarelor.merchant.business.domain.bill.AuthRequest;
import ru.drarelor.merchant.business.domain.bill.AuthResponse;
import ru.drarelor.merchant.business.domain.bill.ConfirmAuthEMVRequest;
import ru.drarelor.merchant.business.domain.bill.ConfirmAuthEMVResponse;
import ru.drarelor.merchant.business.domain.bill.ConfirmCardRequest;
import ru.drarelor.merchant.business.domain.bill.ConfirmCardResponse;
import ru.drarelor.merchant.business.domain.bill.EmvInitRequest;
import ru.drarelor.merchant.business.domain.bill.EmvInitResponse;
import ru.drarelor.merchant.business.domain.bill.InsuranceAuthEmvRequest;
import ru.drarelor.merchant.business.domain.bill.InsuranceAuthRequest;
import ru.drarelor.merchant.business.domain.bill.InsuranceAuthResponse;
import ru.drarelor.merchant.business.domain.bill.MagneticAuthRequest;
import ru.drarelor.merchant.business.domain.bill.PayAndSignInvoiceRequest;
import ru.drarelor.merchant.business.domain.bill.PayInvoiceByCashRequest;
import ru.drarelor.merchant.business.domain.bill.PayInvoiceByCashResponse;
import ru.drarelor.merchant.business.domain.bill.PaymentBlockStatusRequest;
import ru.drarelor.merchant.business.domain.bill.PaymentBlockStatusResponse;
import ru.drarelor.merchant.business.domain.bill.ReceiptRequest;
import ru.drarelor.merchant.business.domain.bill.ReceiptResponse;
import ru.drarelor.merchant.business.domain.bill.SelectAppRequest;
import ru.drarelor.merchant.business.domain.bill.SelectAppResponse;
import ru.drarelor.merchant.business.domain.bill.SignRequest;
import ru.drarelor.merchant.business.domain.bill.SignResponse;
import ru.drarelor.merchant.business.domain.bill.UploadPayCashRequest;
import ru.drarelor.merchant.business.domain.bill.UploadPayCashResponse;
import ru.drarelor.merchant.business.domain.bill.UploadSignResponse;
import ru.drarelor.merchant.business.domain.order.Invoice;
import ru.drarelor.merchant.business.domain.order.InvoiceResponse;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.business.domain.statistic.EmergencyPayment;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.Cryptography;
import ru.drarelor.merchant.utils.GifEncoder;
import ru.drarelor.merchant.utils.IOUtil;
import ru.drarelor.merchant.utils.ServiceTools;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.utils.bg.NetworkConnectionReceiver;
import ru.drarelor.merchant.utils.bg.bgpayment.BgEmergencyPaymentTools;
import ru.drarelor.merchant.utils.bg.bgsign.BgSignTools;
import ru.drarelor.merchant.utils.bg.ofd.OFDStatus;
import ru.drarelor.merchant.utils.ga.Analytics;
import ru.drarelor.merchant.utils.ga.GAActions;
import ru.drarelor.merchant.view.components.box.Contact;
import ru.drarelor.merchant.view.components.notify.Notify;

/**
 * Stateless apart from the Context inherited from ServiceBase, so a new instance can be made per
 * call. Every method reads that context for network checks, URLs, Settings and resources.
 */
public class BillService extends ServiceBase {


    /**
     * Private, so code outside the class must use the Context constructor and cannot leave context
     * unset.
     */
    private BillService() {
    }

    /**
     * The context is assigned to a field inherited from ServiceBase. Every network, Settings and
     * resource call in this class depends on it being non-null.
     */
    public BillService(Context context) {
        this.context = context;
    }

    /**
     * Confirms a card read by posting ConfirmCardRequest, serialized with toString, to the
     * confirm-auth endpoint. The request body is the same in demo and live mode; only the URL
     * differs.
     */
    public ResponseBase confirmCard(String deviceId, String hash, String track, boolean isDemo, int readerType,
                                    String serialNumber, String aesKeyVersion, boolean api3signature) {
        ConfirmCardResponse response = null;
        // Network.isNetworkAvailable returns an APIResult. Anything other than
        // network_is_available is wrapped in a plain ResponseBase and returned as the method
        // result.
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        // The demo branch always uses the demo URL, so api3signature has no effect when isDemo is
        // true.
        if (isDemo) {
            response = Connector.execute(context,
                    RequestHelper.PAYMENT_CONFIRM_AUTH_DEMO_URL(context),
                    new ConfirmCardRequest(deviceId, hash, track, readerType, serialNumber, aesKeyVersion).toString(),
                    ConfirmCardResponse.class);
        } else {
            // When api3signature is set, the live URL is passed through RequestHelper.convert2api3
            // before use; otherwise the plain confirm-auth URL is used.
            String url = api3signature ?
                    RequestHelper.convert2api3(RequestHelper.PAYMENT_CONFIRM_AUTH_URL(context), context) :
                    RequestHelper.PAYMENT_CONFIRM_AUTH_URL(context);
            response = Connector.execute(context,
                    url,
                    new ConfirmCardRequest(deviceId, hash, track, readerType, serialNumber, aesKeyVersion).toString(),
                    ConfirmCardResponse.class);
        }
        return getResult(response);
    }

    /**
     * Authorizes a payment from opaque authData using AuthRequest. This overload differs from the
     * one below only in request type: it has no track, key version or reader fields.
     */
    public ResponseBase auth(String deviceId, String hash, String authData, double amount, String desc,
                             Double lat, Double lon, boolean isDemo, int readerType, Integer valueAddedTaxRate) {
        AuthResponse response = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        // A null rate means "use the configured default". For example, a caller passing null gets
        // whatever Settings.getValueAddedTaxRate returns, while an explicit 0 is sent as 0.
        if (valueAddedTaxRate == null) {
            Settings settings = new Settings(context);
            valueAddedTaxRate = settings.getValueAddedTaxRate();
        }

        if (isDemo) {
            response = Connector.execute(context, RequestHelper.PAYMENT_AUTH_DEMO_URL(context),
                    new AuthRequest(deviceId, hash, authData, amount, desc, lat, lon, readerType, valueAddedTaxRate)
                            .toString(),
                    AuthResponse.class);
        } else {
            response = Connector.execute(context, RequestHelper.PAYMENT_AUTH_URL(context),
                    new AuthRequest(deviceId, hash, authData, amount, desc, lat, lon, readerType, valueAddedTaxRate)
                            .toString(),
                    AuthResponse.class);
        }
        return getResult(response);
    }

    /**
     * Authorizes a magnetic-stripe payment with MagneticAuthRequest, adding the track, AES key
     * version and reader to the auth fields. It posts to the same demo and live auth URLs as the
     * authData overload above.
     */
    public ResponseBase auth(String deviceId, String hash, String track, double amount, String desc,
                             String aesMsKeyVersion, String reader, Double lat, Double lon, int readerType,
                             boolean isDemo, Integer valueAddedTaxRate) {
        AuthResponse response = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        // Same null-to-settings default as the other auth overload, so either entry point sends an
        // explicit rate.
        if (valueAddedTaxRate == null) {
            Settings sets = new Settings(context);
            valueAddedTaxRate = sets.getValueAddedTaxRate();
        }

        if (isDemo) {
            response = Connector.execute(context, RequestHelper.PAYMENT_AUTH_DEMO_URL(context),
                    new MagneticAuthRequest(deviceId, hash, track, amount, desc, lat, lon, readerType,
                            aesMsKeyVersion, reader, valueAddedTaxRate).toString(), AuthResponse.class);
        } else {
            response = Connector.execute(context, RequestHelper.PAYMENT_AUTH_URL(context),
                    new MagneticAuthRequest(deviceId, hash, track, amount, desc, lat, lon, readerType,
                            aesMsKeyVersion, reader, valueAddedTaxRate).toString(), AuthResponse.class);
        }
        return getResult(response);
    }

    /**
     * Authorizes an EMV chip payment from emvData plus reader and key versions. There is no demo
     * branch here; only api3signature changes the URL.
     */
    public ResponseBase authEmvData(String deviceId, String hash, String emvData, String reader, String aesKeyVersion,
                                    String rsaKeyVersion, double amount, String description, Double lat, Double lon,
                                    int readerType, Integer valueAddedTaxRate, boolean api3signature) {
        AuthEMVResponse response = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        if (valueAddedTaxRate == null) {
            Settings sets = new Settings(context);
            valueAddedTaxRate = sets.getValueAddedTaxRate();
        }

        // The URL is chosen once before the request is built, so the request body is identical for
        // both signature modes.
        String url = api3signature ?
                RequestHelper.convert2api3(RequestHelper.PAYMENT_AUTH_EMV_DATA_URL(context), context) :
                RequestHelper.PAYMENT_AUTH_EMV_DATA_URL(context);
        response = Connector.execute(context, url,
                new AuthEMVRequest(deviceId, hash, emvData, reader, aesKeyVersion, rsaKeyVersion, amount, description,
                        lat, lon, readerType, valueAddedTaxRate).toString(), AuthEMVResponse.class);

        return getResult(response);
    }

    /**
     * Sends the card's reply to the server's EMV auth result. The parameter named response is
     * outgoing data; result holds the server's answer. The request constructor takes paymentUid
     * before response, the reverse of this method's parameter order.
     */
    public ResponseBase confirmAuthEmv(String deviceId, String hash, String response,
                                       String paymentUid, String reader, String aesKeyVersion, String rsaKeyVersion,
                                       boolean api3signature) {
        ConfirmAuthEMVResponse result = null;
        APIResult networkResult = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(networkResult)) {
            return new ResponseBase().Result(networkResult);
        }

        String url = api3signature ?
                RequestHelper.convert2api3(RequestHelper.PAYMENT_CONFIRM_AUTH_EMV_URL(context), context) :
                RequestHelper.PAYMENT_CONFIRM_AUTH_EMV_URL(context);
        result = Connector.execute(context, url,
                new ConfirmAuthEMVRequest(deviceId, hash, paymentUid, response, reader, aesKeyVersion, rsaKeyVersion)
                        .toString(),
                ConfirmAuthEMVResponse.class);

        return getResult(result);
    }

    /**
     * Insurance payment authorized from authData. Optional QR and document bitmaps become JPEG
     * bytes, and the request is sent as a map from getMap rather than a toString body. The VAT
     * rate always comes from Settings because this overload takes no rate argument.
     */
    public ResponseBase insuranceAuth(String deviceId, String hash, String authData, double amount, String desc,
                                      Double lat, Double lon, String insuredName, String insuranceProduct, String contractNumber,
                                      long insuranceDate, double insurancePrice, Integer tranchePeriod, Bitmap insuranceQr,
                                      Bitmap scanConfirmationDocumentPic, int readerType) {
        InsuranceAuthResponse response = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        // Each image is compressed to JPEG at quality 100 into a fresh stream. A null bitmap
        // leaves its array null, and that null is passed on to the request.
        byte[] insuranceQrArray = null;
        if (insuranceQr != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            insuranceQr.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            insuranceQrArray = bos.toByteArray();
        }

        byte[] scanConfirmationDocumentPicArray = null;
        if (scanConfirmationDocumentPic != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            scanConfirmationDocumentPic.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            scanConfirmationDocumentPicArray = bos.toByteArray();
        }

        Settings settings = new Settings(context);

        Integer valueAddedTaxRate = settings.getValueAddedTaxRate();

        // A null tranchePeriod selects the single-payment insurance URL; any non-null value,
        // including 0, selects the installment URL.
        String paymentUrl = tranchePeriod == null ?
                RequestHelper.INSURANCE_PAYMENT_AUTH_URL(context) :
                RequestHelper.INSURANCE_INSTALLMENT_PAYMENT_AUTH_URL(context);

        // insuranceDate is taken as epoch milliseconds and wrapped in a Date for the request.
        response = Connector.execute(context,
                paymentUrl,
                new InsuranceAuthRequest(deviceId, hash, authData, amount, desc, lat, lon, readerType,
                        insuredName, insuranceProduct, contractNumber, new Date(insuranceDate), insurancePrice,
                        tranchePeriod, insuranceQrArray, scanConfirmationDocumentPicArray, valueAddedTaxRate)
                        .getMap(), InsuranceAuthResponse.class);

        return getResult(response);
    }

    /**
     * EMV variant of insurance authorization, with the same image handling and tranche-based URL
     * choice as above. Unlike the other auth methods, a null valueAddedTaxRate is passed to the
     * request unchanged instead of being filled from Settings.
     */
    public ResponseBase insuranceAuth(String deviceId, String hash, String emvData, String reader,
                                      String aesKeyVersion, String rsaKeyVersion, double amount, String desc, Double lat, Double lon,
                                      String insuredName, String insuranceProduct, String contractNumber,
                                      long insuranceDate, double insurancePrice, Integer tranchePeriod, Bitmap insuranceQr,
                                      Bitmap scanConfirmationDocumentPic, Integer valueAddedTaxRate, int readerType) {
        AuthEMVResponse response = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        byte[] insuranceQrArray = null;
        if (insuranceQr != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            insuranceQr.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            insuranceQrArray = bos.toByteArray();
        }

        byte[] scanConfirmationDocumentPicArray = null;
        if (scanConfirmationDocumentPic != null) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            scanConfirmationDocumentPic.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            scanConfirmationDocumentPicArray = bos.toByteArray();
        }

        // Again, only the presence of tranchePeriod decides between the plain and installment EMV
        // insurance URLs.
        String paymentUrl = tranchePeriod == null ?
                RequestHelper.PAYMENT_AUTH_EMV_DATA_INSURANCE_URL(context) :
                RequestHelper.PAYMENT_AUTH_EMV_DATA_INSURANCE_INSTALLMENT_URL(context);

        // The response is parsed as AuthEMVResponse, the same type as authEmvData, rather than
        // InsuranceAuthResponse.
        response = Connector.execute(context, paymentUrl,
                new InsuranceAuthEmvRequest(deviceId, hash, emvData, reader, aesKeyVersion, rsaKeyVersion,
                        amount, desc, lat, lon, readerType, insuredName, insuranceProduct, contractNumber,
                        new Date(insuranceDate), insurancePrice, tranchePeriod, insuranceQrArray,
                        scanConfirmationDocumentPicArray, valueAddedTaxRate).getMap(), AuthEMVResponse.class);

        return getResult(response);

    }

    /**
     * Turns a signature or receipt bitmap into GIF bytes for upload. It first narrows wide images,
     * then always halves both sides. The receipt argument must be non-null because its size is
     * read directly.
     */
    private byte[] prepareBmp(Bitmap receipt) {
        int newHeight;
        int newWidth;

        int h = receipt.getHeight();
        int w = receipt.getWidth();

        // wide images are shrunk by an integer factor before halving
        if (w > 960) {
            // r is integer division, so the result can stay above 960 wide. For example, w=2000
            // and h=3000 give r=2 and 1000x1500, then 500x750 after halving. For w=1920, r=2 gives
            // 960, then 480. For w=1000, r=1 leaves 1000 wide, then 500.
            int r = w / 960;
            newWidth = w / r;
            newHeight = h / r;
        } else {
            newWidth = w;
            newHeight = h;
        }
        // The final scale always halves the size. The false filter flag selects unfiltered,
        // nearest-pixel scaling.
        Bitmap resizedBitmap = Bitmap.createScaledBitmap(receipt, newWidth / 2, newHeight / 2, false);
        Logger.log("createScaledBitmap");
        // The GIF bytes returned here are what sign queues or sends and what payAndSignInvoice
        // Base64-encodes.
        return GifEncoder.convertBmpToGif(resizedBitmap);
    }


    /**
     * Records the customer's signature for a payment. With delayed signatures disabled it sends at
     * once through sendSign. With them enabled it saves a SignRequest to a file and starts the
     * background sender, falling back to an immediate send if saving fails. On the queued path,
     * contact and deviceHash are not used to send a receipt.
     */
    public ResponseBase sign(String payment, String device, String authCode,
                             Bitmap receipt, boolean demo, Contact contact,
                             String deviceHash, boolean api3signature) {
        ResponseBase response = null;
        byte[] result = prepareBmp(receipt);
        Settings settings = new Settings(context);
        // This setting is the only switch between immediate sending and queueing. It is read on
        // every call, so changing it affects the next signature.
        boolean needDB = settings.isDelayedSignatureEnabled();
        if (!needDB) {
            response = sendSign(payment, device, authCode, result, demo, contact,
                    deviceHash, receipt, api3signature);
        } else {
            // store the signature locally and let the background sender upload it
            byte[] deviceHashByte = deviceHash.getBytes();
            byte[] authCodeByte = authCode.getBytes();
            // The hashed buffer is deviceHash bytes, then authCode bytes, then the GIF. For
            // example, with 4, 6 and 100 bytes the buffer is 110 bytes long, authCode starts at
            // offset 4 and the GIF at offset 10. String.getBytes uses the platform default
            // charset.
            byte[] fileArray = new byte[result.length + deviceHashByte.length + authCodeByte.length];
            System.arraycopy(deviceHashByte, 0, fileArray, 0, deviceHashByte.length);
            System.arraycopy(authCodeByte, 0, fileArray, deviceHashByte.length, authCodeByte.length);
            System.arraycopy(result, 0, fileArray, deviceHashByte.length + authCodeByte.length, result.length);
            // The hash is stored inside the SignRequest and reused unchanged when uploadSign later
            // re-sends the file.
            String hash = Cryptography.getHash(fileArray);
            // The request is written under the device id. uploadSign later lists these files with
            // BgSignTools.getFiles and parses them back with getRequest.
            boolean isSave = BgSignTools.saveFile(context, new SignRequest(payment, device, authCode, result, hash),
                    device);
            if (isSave) {
                // Starts NetworkConnectionReceiver with the sign-send action, so queued files are
                // uploaded in the background instead of waiting for a later sign call.
                ServiceTools.startStopService(context, true, NetworkConnectionReceiver.ACTION_START_SIGN_SEND(context),
                        NetworkConnectionReceiver.class);

                // The caller gets a SignResponse carrying the original bitmap and
                // success_put_to_queue instead of a server answer, so it can tell a queued
                // signature from a delivered one.
                SignResponse requestResponse = new SignResponse();
                requestResponse.receipt = receipt;
                response = requestResponse.Result(APIResult.success_put_to_queue);
            } else {
                // When the file cannot be saved, the user is told and the signature is sent
                // directly, so a failed save still goes to the server.
                Notify.showLong(context, context.getString(R.string.cannot_save_sign));
                response = sendSign(payment, device, authCode, result, demo, contact,
                        deviceHash, receipt, api3signature);
            }
        }
        return response;

    }

    /**
     * Uploads every queued signature file once. Successful and server-error uploads delete the
     * file, while other failures keep it for a later run. The returned response reflects the last
     * upload attempted, or the initial UploadSignResponse when no file was uploaded.
     */
    public ResponseBase uploadSign() {
        ResponseBase res = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        res = new UploadSignResponse();
        Settings settings = new Settings(context);
        String deviceId = settings.getDeviceId();
        // The file list is read once at the start. Files written by sign during this loop are left
        // for the next run.
        ArrayList<File> allFiles = BgSignTools.getFiles(context);
        Logger.log("allFiles.count = " + allFiles.size());
        for (File file : allFiles) {
            String fileName = file.getName();
            // getRequest returns null when the file cannot be parsed as a SignRequest. Such files
            // are deleted so they are not retried forever.
            final SignRequest request = (SignRequest) BgSignTools.getRequest(deviceId, fileName, SignRequest.class);
            if (request == null) {
                Logger.log("FIle with signature " + file.getName() + " corrupted, will be deleted");
                try {
                    file.delete();
                } catch (Exception ex) {
                    Logger.log(ex);
                }
            } else {
                byte[] bytes = null;
                try {
                    // A file that cannot be read is skipped with continue and stays on disk for
                    // the next attempt.
                    bytes = IOUtil.readFile(file.getPath());
                } catch (Exception e) {
                    Logger.log("Cannot read file: " + e.getMessage());
                    continue;
                }
                if (bytes != null) {
                    // The request is rebuilt with the current device id from Settings and the raw
                    // file bytes, keeping the Payment, AuthCode and hash that were stored in the
                    // file.
                    SignRequest sr = new SignRequest(request.Payment, deviceId, request.AuthCode, bytes, request.hash);
                    res = Connector.execute(context, RequestHelper.PAYMENT_UPLOAD_SIGN_URL(context),
                            sr.getMap(), UploadSignResponse.class);

                    res = getResult(res);
                    // Only success removes the file here. A failure is reported to Analytics with
                    // the file name, request and result so it can be traced.
                    if (APIResult.success.code == res.result.code) {
                        deleteFile(file);
                    } else {
                        Analytics.getInstance(context).send(GAActions.UPLOAD_SIGNATURE,
                                "Error: [" + file.getName() + "]. Request: " + sr.toString() +
                                        ". Response: " + res.result.toString());
                        // A server_error also deletes the file, so that payment's signature is not
                        // retried. Timeouts and other codes keep it.
                        if (APIResult.server_error.code == res.result.code) {
                            deleteFile(file);
                        }
                        // A server error comes back from getResult as a plain ResponseBase.
                        if (res instanceof UploadPayCashResponse) ((UploadPayCashResponse) res).errorSendCount++;
                    }
                } else {
                    Logger.log("bytes is null");
                }
            }
        }

        Logger.log("upload done");
        // getResult is applied again to whatever res holds last, which is the inner result after
        // the loop or the fresh UploadSignResponse when nothing was uploaded.
        res = getResult(res);
        return res;
    }

    /**
     * File.delete reports failure by returning false rather than throwing, so the outcome is only
     * logged and the caller carries on either way.
     */
    private void deleteFile(File file) {
        boolean isDel = file.delete();
        if (!isDel) {
            Logger.log("Error delete file " + file.getName());
        } else {
            Logger.log("File " + file.getName() + " deleted");
        }
    }

    /**
     * Performs the signature upload for sign, then optionally sends a receipt to one contact. The
     * receipt outcome is only logged and never replaces the signature result.
     */
    private ResponseBase sendSign(String payment, String device, String authCode,
                                  byte[] result, boolean demo, Contact contact,
                                  String deviceHash, Bitmap receipt, boolean api3signature) {
        SignResponse res = null;
        APIResult networkResult = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(networkResult)) {
            return new ResponseBase().Result(networkResult);
        }

        // Demo signatures use the demo URL and ignore api3signature, the same as confirmCard.
        if (demo) {
            res = Connector.execute(context, RequestHelper.PAYMENT_SIGN_DEMO_URL(context),
                    new SignRequest(payment, device, authCode, result).getMap(), SignResponse.class);
        } else {

            String url = api3signature ?
                    RequestHelper.convert2api3(RequestHelper.PAYMENT_SIGN_URL(context), context) :
                    RequestHelper.PAYMENT_SIGN_URL(context);
            res = Connector.execute(context, url, new SignRequest(payment, device, authCode,
                    result).getMap(), SignResponse.class);
        }
        // A receipt is requested only when a contact was given. A failed receipt logs the status
        // but leaves res untouched.
        if (contact != null) {
            ResponseBase response = receipt(payment,
                    device,
                    deviceHash,
                    contact.type.toString(),
                    contact.address);
            response = getResult(response);
            if (response.result.code != APIResult.success.code) {
                Logger.log("Error sent receipt: " + response.status);
            }
        }

        // The original full-size bitmap is attached to the response, not the shrunk GIF that was
        // uploaded.
        res.receipt = receipt;

        return getResult(res);
    }

    /**
     * Asks the server to send the receipt for a payment to a single contact, given its type string
     * and address.
     */
    public ResponseBase receipt(String payment, String device, String deviceHash,
                                String contactType, String contactValue) {
        ReceiptResponse response = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        response = Connector.execute(context, RequestHelper.PAYMENT_RECEIPT_URL(context),
                new ReceiptRequest(payment, device, deviceHash, contactType, contactValue).toString(),
                ReceiptResponse.class);

        return getResult(response);
    }

    /**
     * Sends the receipt to each non-null contact in turn through the single-contact overload.
     * sendQueryCount counts successes, and error keeps the error of the last failing contact. A
     * null array is not handled and would throw in the loop.
     */
    public ResponseBase receipt(String payment, String device, String deviceHash, Contact[] selectedContacts) {
        ReceiptResponse response = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        response = new ReceiptResponse();
        // Null entries are skipped without counting as a failure. An empty array leaves the count
        // at 0 and error unset.
        for (Contact contact : selectedContacts) {
            if (contact != null) {
                ResponseBase res = receipt(payment, device, deviceHash,
                        contact.type.toString(), contact.address);

                res = getResult(res);
                // For example, with three contacts where the first succeeds and the other two
                // fail, sendQueryCount ends at 1 and error holds the third contact's error until
                // the check below clears it.
                if (APIResult.success.code == res.result.code) {
                    response.sendQueryCount++;

                } else
                    response.error = res.error;
            }
        }
        // One delivered receipt is treated as overall success. With 1 of 3 sent, error is cleared;
        // with 0 of 3, the last failure's error stays.
        if (response.sendQueryCount > 0) {
            response.error = null;
        }
        return getResult(response);

    }

    /**
     * Posts the card's APDU reply to the EMV init URL to get the next command. The request uses
     * the literal 100 and the current time alongside the reply.
     */
    public ResponseBase getCommand(String deviceId, String hash, String response) {
        ApduCommandResponse apduCommandResponse = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        apduCommandResponse = Connector.execute(context, RequestHelper.EMV_INIT_URL(context),
                new ApduCommandRequest(deviceId, hash, response, 100, new Date()).toString(),
                ApduCommandResponse.class);

        return getResult(apduCommandResponse);
    }

    /**
     * Shorthand for the full emvInit with api3signature false.
     */
    public ResponseBase emvInit(String deviceId, String hash, double amount, String description,
                                String serialNumber, String aesKeyVersion, String rsaKeyVersion) {
        return emvInit(deviceId, hash, amount, description, serialNumber, aesKeyVersion, rsaKeyVersion, false);
    }

    /**
     * Starts an EMV transaction. It sends the amount, description and a locally kept transaction
     * number with the current time, and advances that number only when the server returns a
     * command.
     */
    public ResponseBase emvInit(String deviceId, String hash, double amount, String description,
                                String serialNumber, String aesKeyVersion, String rsaKeyVersion, boolean api3signature) {
        EmvInitResponse apduCommandResponse = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        Calendar c = Calendar.getInstance();
        String url = api3signature ?
                RequestHelper.convert2api3(RequestHelper.EMV_INIT_URL(context), context) :
                RequestHelper.EMV_INIT_URL(context);
        Settings settings = new Settings(context);
        // The number sent is the stored one. It is read before the request and written back only
        // after a successful start.
        int transactionNumber = settings.getTransactionNumberInt();
        apduCommandResponse = Connector.execute(context,
                url,
                new EmvInitRequest(deviceId, hash, amount, description, transactionNumber, c.getTime(),
                        serialNumber, aesKeyVersion, rsaKeyVersion).toString(), EmvInitResponse.class);
        // For example, if 41 is stored and the response has a command, 42 is saved. If command is
        // null, 41 stays and is sent again on the next init.
        if (apduCommandResponse.command != null) {
            settings.setUp(Settings.Key.transactionNumber, transactionNumber + 1);
        }
        return getResult(apduCommandResponse);
    }

    /**
     * Sends the card's reply so the server can return the list of card applications. The method
     * parameter response is the card data being sent.
     */
    public ResponseBase appList(String deviceId, String hash, String response, String serialNumber,
                                String aesKeyVersion, String rsaKeyVersion, boolean api3signature) {
        AppListResponse appListResponse = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        String url = api3signature ?
                RequestHelper.convert2api3(RequestHelper.APP_LIST_URL(context), context) :
                RequestHelper.APP_LIST_URL(context);
        appListResponse = Connector.execute(context,
                url,
                new AppListRequest(deviceId, hash, response, serialNumber, aesKeyVersion, rsaKeyVersion).toString(),
                AppListResponse.class);
        // The outgoing reply string is copied into the parsed response's command field, replacing
        // whatever the server put there.
        appListResponse.command = response;
        return getResult(appListResponse);
    }

    /**
     * Tells the server which card application was chosen, by its index in the list from appList.
     */
    public ResponseBase selectApp(String deviceId, String hash, int appIndex, String serialNumber,
                                  String aesKeyVersion, String rsaKeyVersion, boolean api3signature) {
        SelectAppResponse selectAppResponse = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        String url = api3signature ?
                RequestHelper.convert2api3(RequestHelper.SELECT_APP_URL(context), context) :
                RequestHelper.SELECT_APP_URL(context);
        selectAppResponse = Connector.execute(context,
                url,
                new SelectAppRequest(deviceId, hash, appIndex, serialNumber, aesKeyVersion, rsaKeyVersion).toString(),
                SelectAppResponse.class);

        return getResult(selectAppResponse);
    }

    /**
     * Pays a set of invoices in cash. Unlike the toString-based calls, the body comes from
     * serialize() and is sent with an application/json content type.
     */
    public ResponseBase payInvoiceByCash(String deviceId, String hash, double amount,
                                         String description, String paymentId, ArrayList<Invoice> invoices) {
        PayInvoiceByCashResponse response = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        response = Connector.execute(context,
                RequestHelper.PAYMENT_PAY_INVOICE_BY_CASH_URL(context),
                new PayInvoiceByCashRequest(deviceId, hash, amount, description, paymentId, invoices).serialize(),
                PayInvoiceByCashResponse.class, "application/json");

        return getResult(response);
    }

    /**
     * Records a cash payment. It goes ahead when the network is up, or when the
     * emergency_payment_available resource is true and the OFD status is REGISTERED. In emergency
     * mode, or when the response counts as an emergency, the payment is stored locally, the app
     * switches to emergency mode and the background uploader starts. Otherwise it returns the
     * network result.
     */
    public ResponseBase cashPayment(String deviceId, String hash, double amount, String desc, Double lat, Double lon, Integer valueAddedTaxRate) {
        ResponseBase response = null;
        APIResult result = Network.isNetworkAvailable(context);
        Logger.log("isNetworkAvailable " + result.text);
        Settings settings = new Settings(context);
        AppMode mode = AppMode.fromString(settings.getAppMode());
        Logger.log("mode " + mode);


        // For example, with no network, the emergency resource enabled and OFD registered, the
        // branch is taken. With no network and OFD unregistered, the else branch returns the
        // network result.
        if ((context.getResources().getBoolean(R.bool.emergency_payment_available) && OFDStatus.REGISTERED == settings.getOFDRegStatus()) || APIResult.network_is_available.equals(result)) {
            if (valueAddedTaxRate == null) {
                Settings sets = new Settings(context);
                valueAddedTaxRate = sets.getValueAddedTaxRate();
            }
            Date dateTime = new Date();
            // One timestamp fills both date fields. The same request object is sent now and is
            // also what save stores if the payment goes offline.
            UploadPayCashRequest uploadPayCashRequest = new UploadPayCashRequest(
                    deviceId, hash, amount, desc, lat, lon, valueAddedTaxRate, dateTime, dateTime, null, null, null, null, null);

            // In emergency mode no request is made. The response just carries the network check
            // result so getResult and the emergency check below have something to inspect.
            if (!AppMode.emergency.equals(mode)) {
                response = Connector.execute(context,
                        RequestHelper.PAYMENT_UPLOAD_CASH_URL(context),
                        uploadPayCashRequest.toString(), UploadPayCashResponse.class);
            } else {
                response = new UploadPayCashResponse();
                response.result = result;
            }


            response = getResult(response);

            // offline mode: keep the payment locally and send it later in the background
            if (AppMode.emergency.equals(mode) || isEmergencyMode(response)) {
                // The fixed one-second sleep runs before the payment is saved. The id returned by
                // save becomes the offline number shown to the caller.
                sleep();
                UploadPayCashResponse uploadPayCashResponse = new UploadPayCashResponse();
                long id = save(hash, uploadPayCashRequest, ReceiptType.cash);
                uploadPayCashResponse.offlineNumber = String.valueOf(id);
                // Once a payment is saved offline, the app stays in emergency mode, so later cash
                // payments skip the server until the mode is changed elsewhere.
                settings.setAppMode(AppMode.emergency);
                BgEmergencyPaymentTools.start(context);
                response = getResult(uploadPayCashResponse);
            }
        } else {
            response = new ResponseBase().Result(result);
        }

        return response;
    }

    /**
     * Re-sends stored emergency cash payments in order. It stops at the first timeout or parser
     * error and leaves that payment and the rest stored. Any other result, including a server
     * rejection, deletes the payment.
     */
    public ResponseBase uploadCashPayments() {
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        UploadPayCashResponse response = new UploadPayCashResponse();
        Settings settings = new Settings(context);
        String deviceId = settings.getDeviceId();

        ArrayList<EmergencyPayment> emergencyPayments = loadPaymentList(context);
        Logger.log("uploadCashPayments: " + emergencyPayments.size() + " elements to send");
        // errorSendCount starts at the number of payments and drops by one per deleted payment.
        // For example, with 5 stored and the third timing out, two are deleted and 3 is returned.
        response.errorSendCount = emergencyPayments.size();
        for (EmergencyPayment emergencyPayment : emergencyPayments) {

            UploadPayCashResponse uploadPayCashResponse = Connector.execute(context,
                    RequestHelper.PAYMENT_UPLOAD_CASH_URL(context),
                    new UploadPayCashRequest(deviceId,
                            emergencyPayment.amount,
                            emergencyPayment.description,
                            emergencyPayment.lat,
                            emergencyPayment.lon,
                            emergencyPayment.valueAddedTaxRate,
                            emergencyPayment.deviceDateTime,
                            emergencyPayment.ecrDateTime,
                            emergencyPayment.ecrSerial,
                            emergencyPayment.receiptNum,
                            emergencyPayment.receiptDocNum,
                            emergencyPayment.offlineNum,
                            emergencyPayment.data,
                            emergencyPayment.hash).toString(), UploadPayCashResponse.class);

            ResponseBase resultResponse = getResult(uploadPayCashResponse);

            // Only these two codes stop the loop. The current payment is kept so the next run
            // retries it first.
            if (APIResult.connection_timeout.code == resultResponse.result.code || APIResult.server_parser_error.code == resultResponse.result.code) {
                return getResult(response);
            }

            // Deletion is by stored id; the count of deleted rows is only logged.
            int count = deletePayment(emergencyPayment.id);
            Logger.log("EmergencyPayment deleted " + count + " payment(s) with id " + emergencyPayment.id);
            response.errorSendCount--;
        }

        return getResult(response);
    }

    /**
     * Blocks the calling thread for one second. An interruption is logged and the method returns
     * normally.
     */
    private void sleep() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Logger.log("Sleep error: " + e.getMessage());
        }
    }

    /**
     * Pays invoices and sends the signature in one JSON request. The signature bitmap becomes GIF
     * bytes, then Base64 text, inside PayAndSignInvoiceRequest.
     */
    public ResponseBase payAndSignInvoice(String paymentId, String deviceId, String authCode, String invoiceId,
                                          ArrayList<Invoice> invoices, Bitmap signature) {
        SignResponse response = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        // prepareBmp halves and narrows the bitmap as in sign, so both signature paths upload the
        // same GIF form.
        byte[] signatureByteArray = prepareBmp(signature);
        // Base64.DEFAULT wraps the output with line breaks, and that text is placed as-is in the
        // JSON string.
        String signatureStr = Base64.encodeToString(signatureByteArray, Base64.DEFAULT);
        String params = null;
        try {
            JsonMapper mapper =JsonMapper.getInstance();
            // Jackson's writeValueAsString builds the JSON body. On an IOException only the
            // message is logged and params stays null.
            params = mapper.mapper.writeValueAsString(new PayAndSignInvoiceRequest(paymentId, deviceId, authCode, new InvoiceResponse(invoiceId, invoices), signatureStr));
        } catch (IOException e) {
            Logger.log("Error json serialize: " + e.getMessage());
        }

        response = Connector.execute(context, RequestHelper.PAYMENT_PAY_AND_SIGN_INVOICE_URL(context),
                params, SignResponse.class, "application/json");

        // As in sendSign, the original bitmap is attached to the response for the caller.
        response.receipt = signature;

        return getResult(response);
    }

    /**
     * Asks the server whether payments are blocked for the merchant and device, returning the
     * parsed status through getResult.
     */
    public ResponseBase getPaymentBlockStatus(String merchantId, String deviceId, String hash) {
        PaymentBlockStatusResponse response = null;
        APIResult result = Network.isNetworkAvailable(context);
        if (!APIResult.network_is_available.equals(result)) {
            return new ResponseBase().Result(result);
        }

        response = Connector.execute(context,
                RequestHelper.PAYMENT_BLOCK_STATUS_URL(context),
                new PaymentBlockStatusRequest(merchantId, deviceId, hash).toString(),
                PaymentBlockStatusResponse.class);

        return getResult(response);
    }
}
