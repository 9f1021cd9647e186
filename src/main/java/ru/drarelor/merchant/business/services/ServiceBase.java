/*
 * Turns raw server responses into a definite result code and keeps cash payments made while
 * offline in a content provider table. getResult fills in success or maps a server error, and
 * isEmergencyMode decides from such a result whether a payment should go to that table instead.
 * save writes one row and returns its offline number. The load methods read rows back as single
 * records, detail views, or lists filtered by type and time, while deletePayment and
 * getCountEmergencyPayment manage the stored rows. Subclasses must assign the shared context field
 * before calling save, deletePayment or isEmergencyMode, since those read it while the other
 * loaders take their own Context.
 */
package ru.drarelor.merchant.business.services;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.UploadPayCashRequest;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.business.domain.statistic.EmergencyPayment;
import ru.drarelor.merchant.business.domain.statistic.Payment;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetail;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.providers.tables.EmergencyPaymentsTable;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.pages.statistic.StatisticType;

public class ServiceBase {
    private String TAG = "SERVICE";
    /**
     * Set by subclass constructors; save, deletePayment and isEmergencyMode dereference it, so it
     * must be non-null before they run.
     */
    protected Context context;

    /**
     * Same as the two-argument form, with no callback to run on success.
     */
    protected ResponseBase getResult(ResponseBase result) {
        return getResult(result, null);
    }

    /**
     * A null response becomes unknown_error, and a response that already carries a result is
     * returned untouched. With neither a result nor an error, the callback runs and the same
     * object is marked success, so its subclass data stays intact. With an error, a fresh plain
     * ResponseBase is returned whose result comes from the server code and description, so payload
     * fields of the original response are not in the returned object.
     */
    protected ResponseBase getResult(ResponseBase result, PostExecute post) {
        if (result == null) {
            result = new ResponseBase().Result(APIResult.unknown_error);
        } else {
            if (result.result == null) {
                if (result.error == null) {
                    // The callback runs before success is assigned, and only in the case with no
                    // result and no error.
                    if (post != null) post.execute();
                    result.result = APIResult.success;
                } else {
                    result = new ResponseBase().Result(APIResult.getResultByServerCode(result.error.code, result.error.desc));
                }
            }
        }
        return result;
    }

    /**
     * Stores a cash payment as an offline row and returns the number assigned to it. The caller's
     * request is modified: its offlineNum is overwritten with that number. deviceDateTime and
     * ecrDateTime must be non-null because both are stored through getTime() as epoch
     * milliseconds.
     */
    protected int save(String deviceHash, UploadPayCashRequest request, ReceiptType receiptType) {
        Settings settings = new Settings(context);
        // The number is taken from Settings before the insert, and the same value goes into the
        // request, the row and the return value.
        int uniqNumber = settings.uniqEmergencyReceiptNumber();
        request.offlineNum = String.valueOf(uniqNumber);
        ContentValues cv = new ContentValues();
        cv.put("amount", request.amount);
        cv.put("desc", request.desc);

        cv.put("lat", request.lat);
        cv.put("lon", request.lon);
        cv.put("vat", request.valueAddedTaxRate);
        cv.put("device_date_time", request.deviceDateTime.getTime());
        cv.put("ecr_date_time", request.ecrDateTime.getTime());
        cv.put("offline_num", request.offlineNum);
        // Without a receipt type, the column is left out of the insert rather than written.
        if (receiptType != null) cv.put("receipt_type", receiptType.value());


        // Every row saved here is tagged as cash, which is the type loadEmergencyPaymentList
        // filters on.
        cv.put("statistic_type", StatisticType.cash.toString());
        // The status column holds the resource text as it reads when the row is saved.
        cv.put("status", context.getString(R.string.emergency_payment));
        cv.put("hash", request.getHash(deviceHash));
        context.getContentResolver().insert(EmergencyPaymentsTable.getContentUri(context), cv);
        return uniqNumber;
    }

    /**
     * Reads the row with the given _id into an EmergencyPayment. When no row matches or the query
     * returns no cursor, the result is a new EmergencyPayment with no fields set rather than null,
     * unlike loadDetailPayment.
     */
    protected EmergencyPayment loadPayment(Context c, int id) {
        ContentResolver contentResolver = c.getContentResolver();

        Cursor paymentsCursor = contentResolver.query(EmergencyPaymentsTable.getContentUri(c),
                new String[]{"_id",
                        "statistic_type",
                        "amount",
                        "desc",
                        "lat",
                        "lon",
                        "vat",
                        "device_date_time",
                        "ecr_date_time",
                        "ecr_serial",
                        "receipt_num",
                        "receipt_doc_num",
                        "offline_num",
                        "data",
                        "hash",
                },
                "_id =" + id,
                null, null);


        EmergencyPayment r = new EmergencyPayment();
        // Only the first matching row is read.
        if (paymentsCursor != null && paymentsCursor.moveToNext()) {
            r.id = paymentsCursor.getInt(paymentsCursor.getColumnIndex("_id"));
            r.amount = paymentsCursor.getDouble(paymentsCursor.getColumnIndex("amount"));
            r.description = paymentsCursor.getString(paymentsCursor.getColumnIndex("desc"));
            r.lat = paymentsCursor.getDouble(paymentsCursor.getColumnIndex("lat"));
            r.lon = paymentsCursor.getDouble(paymentsCursor.getColumnIndex("lon"));
            r.valueAddedTaxRate = paymentsCursor.getInt(paymentsCursor.getColumnIndex("vat"));
            // Stored epoch milliseconds are turned back into Date objects, mirroring the getTime()
            // calls in save.
            r.deviceDateTime = new Date(paymentsCursor.getLong(paymentsCursor.getColumnIndex("device_date_time")));
            r.ecrDateTime = new Date(paymentsCursor.getLong(paymentsCursor.getColumnIndex("ecr_date_time")));
            r.ecrSerial = paymentsCursor.getString(paymentsCursor.getColumnIndex("ecr_serial"));
            r.receiptNum = paymentsCursor.getString(paymentsCursor.getColumnIndex("receipt_num"));
            r.receiptDocNum = paymentsCursor.getString(paymentsCursor.getColumnIndex("receipt_doc_num"));
            r.offlineNum = paymentsCursor.getString(paymentsCursor.getColumnIndex("offline_num"));
            r.data = paymentsCursor.getString(paymentsCursor.getColumnIndex("data"));
            r.hash = paymentsCursor.getString(paymentsCursor.getColumnIndex("hash"));
        }
        // The cursor is closed on both the found and not-found paths.
        if (paymentsCursor != null) paymentsCursor.close();
        return r;
    }

    /**
     * Deletes by _id through the shared context and returns the number of rows removed, which is 0
     * when nothing matched; that count is also logged.
     */
    protected int deletePayment(int id) {
        ContentResolver contentResolver = context.getContentResolver();
        int count = contentResolver.delete(EmergencyPaymentsTable.getContentUri(context), "_id=" + id, null);
        Logger.log("deletePayment id=" + id + "; count=" + count);
        return count;

    }

    /**
     * Counts every stored offline row, whatever its type or date; the count is 0 when the query
     * returns no cursor.
     */
    public int getCountEmergencyPayment(Context c) {
        ContentResolver contentResolver = c.getContentResolver();

        Cursor paymentsCursor = contentResolver.query(EmergencyPaymentsTable.getContentUri(c),
                new String[]{"_id"
                },
                null,
                null, null);

        int count = 0;
        if (paymentsCursor != null) {
            count = paymentsCursor.getCount();
            paymentsCursor.close();
        }
        Logger.log("getCountEmergencyPayment " + count);
        return count;
    }

    /**
     * Lists stored payments of one statistic type whose device time lies strictly between from and
     * to. Both bounds are exclusive: with from at 1000 ms and to at 2000 ms, rows at 1000 and 2000
     * are skipped and one at 1500 is returned. Each row becomes a Payment with its _id as a string
     * and isEmergency set, so callers can tell these rows apart. type, from and to must be
     * non-null.
     */
    protected ArrayList<Payment> loadEmergencyPaymentList(Context context, StatisticType type, Date from, Date to) {
        ContentResolver contentResolver = context.getContentResolver();
        Cursor paymentsCursor = contentResolver.query(EmergencyPaymentsTable.getContentUri(context),
                new String[]{"_id",
                        "statistic_type",
                        "amount",
                        "desc",
                        "device_date_time",
                        "receipt_type"
                },
                "statistic_type ='" + type.toString() + "' and " +
                        "device_date_time>" + from.getTime() + " and " +
                        "device_date_time<" + to.getTime(),
                null, null);

        ArrayList<Payment> r = new ArrayList<>();
        if (paymentsCursor != null)
            while (paymentsCursor.moveToNext()) {
                Payment el = new Payment();
                el.id = "" + paymentsCursor.getInt(paymentsCursor.getColumnIndex("_id"));
                el.amount = paymentsCursor.getDouble(paymentsCursor.getColumnIndex("amount"));
                el.description = paymentsCursor.getString(paymentsCursor.getColumnIndex("desc"));
                el.dateTime = new Date(paymentsCursor.getLong(paymentsCursor.getColumnIndex("device_date_time")));
                el.isEmergency = true;
                r.add(el);
            }
        if (paymentsCursor != null) paymentsCursor.close();
        return r;
    }


    /**
     * Reads every stored row with no filter and fills the full EmergencyPayment fields for each;
     * the list is empty when there are no rows or no cursor.
     */
    protected ArrayList<EmergencyPayment> loadPaymentList(Context c) {
        ContentResolver contentResolver = c.getContentResolver();

        Cursor paymentsCursor = contentResolver.query(EmergencyPaymentsTable.getContentUri(c),
                new String[]{"_id",
                        "amount",
                        "desc",
                        "lat",
                        "lon",
                        "vat",
                        "device_date_time",
                        "ecr_date_time",
                        "ecr_serial",
                        "receipt_num",
                        "receipt_doc_num",
                        "offline_num",
                        "data",
                        "hash"
                },
                null,
                null, null);

        ArrayList<EmergencyPayment> r = new ArrayList<>();
        if (paymentsCursor != null)
            while (paymentsCursor.moveToNext()) {
                EmergencyPayment el = new EmergencyPayment();
                el.id = paymentsCursor.getInt(paymentsCursor.getColumnIndex("_id"));
                el.amount = paymentsCursor.getDouble(paymentsCursor.getColumnIndex("amount"));
                el.description = paymentsCursor.getString(paymentsCursor.getColumnIndex("desc"));
                el.lat = paymentsCursor.getDouble(paymentsCursor.getColumnIndex("lat"));
                el.lon = paymentsCursor.getDouble(paymentsCursor.getColumnIndex("lon"));
                el.valueAddedTaxRate = paymentsCursor.getInt(paymentsCursor.getColumnIndex("vat"));
                el.deviceDateTime = new Date(paymentsCursor.getLong(paymentsCursor.getColumnIndex("device_date_time")));
                el.ecrDateTime = new Date(paymentsCursor.getLong(paymentsCursor.getColumnIndex("ecr_date_time")));
                el.ecrSerial = paymentsCursor.getString(paymentsCursor.getColumnIndex("ecr_serial"));
                el.receiptNum = paymentsCursor.getString(paymentsCursor.getColumnIndex("receipt_num"));
                el.receiptDocNum = paymentsCursor.getString(paymentsCursor.getColumnIndex("receipt_doc_num"));
                el.offlineNum = paymentsCursor.getString(paymentsCursor.getColumnIndex("offline_num"));
                el.data = paymentsCursor.getString(paymentsCursor.getColumnIndex("data"));
                el.hash = paymentsCursor.getString(paymentsCursor.getColumnIndex("hash"));
                r.add(el);
            }
        if (paymentsCursor != null) paymentsCursor.close();
        return r;
    }

    /**
     * Builds the detail view for one stored row, or returns null when no row has that _id.
     */
    protected PaymentDetail loadDetailPayment(Context c, int id) {
        ContentResolver contentResolver = c.getContentResolver();
        Cursor paymentsCursor = contentResolver.query(EmergencyPaymentsTable.getContentUri(c),
                new String[]{"_id",
                        "statistic_type",
                        "amount",
                        "desc",
                        "device_date_time",
                        "status",
                        "offline_num"

                },
                "_id =" + id,
                null, null);

        PaymentDetail r = null;
        if (paymentsCursor != null && paymentsCursor.moveToNext()) {
            r = new PaymentDetail();
            r.id = "" + paymentsCursor.getInt(paymentsCursor.getColumnIndex("_id"));
            r.amount = paymentsCursor.getDouble(paymentsCursor.getColumnIndex("amount"));
            r.description = paymentsCursor.getString(paymentsCursor.getColumnIndex("desc"));
            r.dateTime = new Date(paymentsCursor.getLong(paymentsCursor.getColumnIndex("device_date_time")));
            r.status = paymentsCursor.getString(paymentsCursor.getColumnIndex("status"));
        }
        if (paymentsCursor != null) paymentsCursor.close();
        return r;
    }
    /**
     * True only when the emergency_payment_available resource flag is set and the response is
     * either missing or has a result code equal to server_error, connection_timeout,
     * server_parser_error or system_service_error. A response whose result is null, or any other
     * code such as success, gives false. For example, with the flag on, a connection_timeout
     * result yields true.
     */
    protected boolean isEmergencyMode(ResponseBase res) {
        return context.getResources().getBoolean(R.bool.emergency_payment_available) &&
                (res == null ||
                        res.result != null &&
                                (res.result.code == APIResult.server_error.code ||
                                        res.result.code == APIResult.connection_timeout.code ||
                                        res.result.code == APIResult.server_parser_error.code ||
                                        res.result.code == APIResult.system_service_error.code
                                ));
    }
}
