/*
 * Keeps one shared manager that remembers the latest listener and activity, builds a Datecs
 * Printer in tryConnect, and prints receipts or reports on a new thread through PrinterUtils. The
 * print jobs hand PrinterUtils whatever printer tryConnect last built, or null after destroy.
 * Progress reaches the listener at once, and the outcome is posted back to the activity's UI
 * thread.
 */
package ru.dallavio.lib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.datecs.api.printer.Printer;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Connects to the Datecs DPP-250 receipt printer by its Bluetooth address and prints receipts
 * and reports on it, reporting to the page through OnPrinterListener on the UI thread.
 */
public class PrinterManager {

    public interface OnPrinterListener {
        void connecting();

        void connected(Drawable image, String name);

        void inProgress(String message);

        void done();

        void success();

        void error(String message);

        void toast(String message);
    }

    private interface Job {
        void run() throws Exception;
    }

    private static PrinterManager instance;
    private OnPrinterListener listener;
    private Activity activity;
    private Printer printer;

    /**
     * Each call replaces the listener and activity on the single instance, so callbacks from later
     * calls go only to the newest page.
     */
    public static PrinterManager getInstance(OnPrinterListener listener, Activity activity) {
        if (instance == null) {
            instance = new PrinterManager();
        }
        instance.listener = listener;
        instance.activity = activity;
        return instance;
    }

    public void tryConnect(String mac) throws IOException {
        listener.connecting();
        printer = new Printer();
        // The name comes from the device found by its Bluetooth address, and connected is posted
        // to the UI thread with the printer image and that name.
        final String name = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).getName();
        activity.runOnUiThread(() -> listener.connected(activity.getResources().getDrawable(R.drawable.printer), name));
    }

    public void destroy() {
        printer = null;
    }

    public void printReceipt(Bitmap logo, Bitmap signature, String title, String company, String companyAddress, String phone, String inn,
                             String offlineNum, String cardType, String sum, String vatSum, int vat, String deposit, String change,
                             String desc, String dateTime, String cashier, int typeReceipt, String[] OFDPrintText, Bitmap QrCode) {
        print(() -> PrinterUtils.printReceipt(printer, logo, signature, title, company, companyAddress, phone, inn, offlineNum, cardType,
                sum, vatSum, vat, deposit, change, desc, dateTime, cashier, typeReceipt, OFDPrintText, QrCode));
    }

    public void printReport(Bitmap logo, String company, String companyAddress, String phone, String inn, ArrayList<String> lines) {
        print(() -> PrinterUtils.printReport(printer, logo, company, companyAddress, phone, inn, lines));
    }

    /**
     * Prints off the UI thread; the page hears success, or the error, when it is over.
     */
    private void print(final Job job) {
        // The listener is captured now, so a page that calls getInstance while a print is running
        // does not receive this job's outcome.
        final OnPrinterListener l = listener;
        l.inProgress(activity.getString(R.string.msg_printing_text));
        new Thread(() -> {
            try {
                // Any exception from the job, checked or unchecked, ends in one error callback
                // with a fixed message, and the cause is not passed on.
                job.run();
                activity.runOnUiThread(() -> {
                    l.done();
                    l.success();
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> l.error(activity.getString(R.string.msg_failed_to_print_text)));
            }
        }).start();
    }
}
