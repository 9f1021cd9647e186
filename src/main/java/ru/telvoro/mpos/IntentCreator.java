/*
 * Tells the shared merchant code which activity, service or adapter class to use for each screen
 * or step. Most getters return a fixed class. Several return null where this build offers no such
 * screen, and callers get that null unchanged. The card reader service is the only lookup that
 * reads stored settings, and the statistic adapter is the only getter that builds an object.
 */
package ru.telvoro.mpos;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.google.zxing.client.android.CaptureActivity;

import ru.drd50.lib.CardReaderService;
import ru.drd50.lib.ConfigureReaderService;
import ru.telvoro.mpos.view.pages.reader.ConfirmCardActivity;
import ru.drarelor.merchant.IIntentCreator;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.FragmentTabs;
import ru.drarelor.merchant.view.MenuActivity;
import ru.drarelor.merchant.view.pages.bill.AuthActivity;
import ru.drarelor.merchant.view.pages.bill.PayQRActivity;
import ru.drarelor.merchant.view.pages.bill.PayQRNextActivity;
import ru.drarelor.merchant.view.pages.bill.ReceiptActivity;
import ru.drarelor.merchant.view.pages.bill.SignatureActivity;
import ru.drarelor.merchant.view.pages.catalog.CatalogActivity;
import ru.drarelor.merchant.view.pages.reader.CardReaderActivity;
import ru.drarelor.merchant.view.pages.secure.ActivationActivity;
import ru.drarelor.merchant.view.pages.statistic.PayInfoActivity;
import ru.drarelor.merchant.view.pages.statistic.PaymentsFragmentStack;
import ru.drarelor.merchant.view.pages.statistic.StatisticAdapter;
import ru.drarelor.merchant.view.pages.statistic.calendar.CalendarActivity;

public class IntentCreator implements IIntentCreator {
    @Override
    public Class getCardReader() {
        return CardReaderActivity.class;
    }

    @Override
    public Class getPayments() {
        return PaymentsFragmentStack.class;
    }

    @Override
    public Class getPaymentTypeMenu() {
        return FragmentTabs.class;
    }

    @Override
    public Class getPaymentInfo() {
        return PayInfoActivity.class;
    }

    @Override
    public Class getCatalog() {
        return CatalogActivity.class;
    }

    /**
     * No catalog item screen is configured, so null is returned.
     */
    @Override
    public Class getCatalogItem() {
        return null;
    }

    @Override
    public Class getConfirmCard() {
        return ConfirmCardActivity.class;
    }

    /**
     * The context is not used; the QR payment activity is returned in every case.
     */
    @Override
    public Class getMakePayment(Context context) {
        return PayQRActivity.class;
    }

    @Override
    public Class getReceipt() {
        return ReceiptActivity.class;
    }

    @Override
    public Class getActivation() {
        return ActivationActivity.class;
    }

    @Override
    public Class getActivationNext() {
        return null;
    }

    @Override
    public Class getReceiptBefore() {
        return null;
    }

    @Override
    public Class getMainMenu() {
        return MenuActivity.class;
    }

    @Override
    public Class getCardReaderService(Context context) {
        // ReaderType.valueOf throws IllegalArgumentException when the stored name matches no
        // constant, and NullPointerException when it is null. The setting must therefore hold an
        // exact constant name.
        ReaderType type = ReaderType.valueOf(new Settings(context).getReaderType());

        // A stored name of drd50 selects the CardReaderService from ru.drd50.lib. Every other
        // reader type selects the one from ru.cardreader.lib, which is written out in full because
        // both classes share a simple name.
        return ReaderType.drd50.equals(type) ? CardReaderService.class : ru.cardreader.lib.CardReaderService.class;
    }

    @Override
    public Class getConfigReaderService() {
        return ConfigureReaderService.class;
    }

    @Override
    public Class getAuth() {
        return AuthActivity.class;
    }

    @Override
    public Class getMakePaymentNext() {
        return PayQRNextActivity.class;
    }

    @Override
    public Class getMakePayment2() {
        return null;
    }

    @Override
    public Class getCalendar() {
        return CalendarActivity.class;
    }

    /**
     * Printing is not offered here, so null is returned regardless of the context passed in.
     */
    @Override
    public Class getPrint(Context context) {
        return null;
    }

    /**
     * Unlike the class getters, this builds a fresh adapter on every call, bound to the caller's
     * context.
     */
    @Override
    public ArrayAdapter getStatisticAdapter(Context context) {
        return new StatisticAdapter(context);
    }

    @Override
    public Class getSignatureActivity() {
        return SignatureActivity.class;
    }

    @Override
    public Class getPrintXReport(Context context) {
        return null;
    }

    /**
     * Cash payment, printer setup, both session-closing screens and the DPP 250 setup screen all
     * return null in this build.
     */
    @Override
    public Class getPaymentByCash() {
        return null;
    }

    @Override
    public Class getSetupPrintActivity() {
        return null;
    }

    @Override
    public Class getCloseSessionFPActivity() {
        return null;
    }

    @Override
    public Class getCloseSessionDPPActivity() {
        return null;
    }

    @Override
    public Class getSetupDpp250Activity() {
        return null;
    }

    @Override
    public Class getQRCodeScanActivity() {
        // QR code scanning is delegated to the ZXing capture activity.
        return CaptureActivity.class;
    }
}
