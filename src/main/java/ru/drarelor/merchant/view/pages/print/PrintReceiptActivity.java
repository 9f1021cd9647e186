/*
 * Turns a receipt into the arguments for printReceipt and picks one of three ways to fill them.
 * print() does nothing once printFinished is set. A local receipt (cash-register flag off and no
 * payment id extra) is printed as an emergency receipt, built from settings, intent extras and
 * fixed OFD lines. Any other receipt reads the static receipt4Print, which onResume copies from
 * the "receipt4print" extra, and prints it with or without a card type depending on the
 * cash-register flag. The back key is swallowed, and nextStep either continues to the
 * print-or-send step for card receipts or finishes.
 */
package ru.drarelor.merchant.view.pages.print;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import java.util.Date;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.print.Receipt4Print;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.utils.qrcode.QrCodeGenerator;

public class PrintReceiptActivity extends APrintActivity {

    /**
     * Static, so the value outlives this activity instance and is shared by later ones. onResume
     * overwrites it only when the intent carries the extra, so an older receipt can stay in place.
     * The non-local print path only logs when it is still null.
     */
    static Receipt4Print receipt4Print;

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.receipt);
    }

    @Override
    protected boolean isReceiptLocal() {
        // Both conditions must hold. With the flag false and no paymentId extra the result is
        // true. If either the flag is true or a paymentId is present, the result is false and the
        // stored receipt4Print is used instead.
        return !getResources().getBoolean(R.bool.use_4_cash_register) && !getIntent().hasExtra(Extras.paymentId);
    }

    @Override
    protected void print() {
        if (!printFinished) {
            if (isReceiptLocal()) {
                printEmergencyReceipt();
            } else {
                if (receipt4Print == null) {
                    Logger.log("PrintReceiptActivity - receipt IS NULL!");
                } else {
                    // The non-local branch is reached either because the flag is on or because a
                    // payment id was passed. So both outcomes of this check are possible here.
                    if (getResources().getBoolean(R.bool.use_4_cash_register))
                        printForCashRegister(receipt4Print);
                    else
                        print(receipt4Print);
                }
            }
        }
    }

    private void print(Receipt4Print receipt4Print) {
        Logger.log("APrintActivity - print");
        setCurrentState(APrintActivity.State.printing);

        BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
        // With inScaled false the bitmap is decoded at the resource's own pixel size instead of
        // being scaled for screen density. That size is what the log line below reports.
        bitmapFatoryOptions.inScaled = false;

        // getIdentifier returns 0 when no drawable named logo_header exists. The logo then stays
        // null and printReceipt gets no logo.
        int logoId = getResources().getIdentifier("logo_header", "drawable", getPackageName());

        Bitmap logo = null;
        if (logoId > 0)
            logo = BitmapFactory.decodeResource(getActivity().getResources(), logoId, bitmapFatoryOptions);

        Logger.log(logo == null ? "logo is null" : "logo size " + logo.getHeight() + "x" + logo.getWidth());

        Bitmap signature = null;
        if (getIntent().hasExtra(Extras.receipt)) {
            signature = getIntent().getParcelableExtra(Extras.receipt);
        }

        String title = getString(R.string.print_receipt_title);

        String company = receipt4Print.company;
        String companyAddress = receipt4Print.companyAddress;
        String phone = receipt4Print.phone;
        String offlineNum = receipt4Print.offlineNum;

        // Unlike printForCashRegister, this path passes the card type on, as its string form.
        String cardType = String.valueOf(receipt4Print.cardType);

        String dateTime = SystemTools.formatDate4(receipt4Print.dateTime.getTime());

        String desc = getIntent().getStringExtra(Extras.desc);

        // The intent sum and desc are only fallbacks. When the receipt has items, the first item's
        // amount and desc replace them and any later items are ignored. For example, with an extra
        // of 500 and items [300, 200], the receipt prints 300.
        Double sum = getIntent().getDoubleExtra(Extras.sum, 0);
        if (receipt4Print.items != null && receipt4Print.items.size() > 0){
            sum = receipt4Print.items.get(0).amount;
            desc = receipt4Print.items.get(0).desc;
        }
        double sumVat = receipt4Print.vatSum;
        int vat = receipt4Print.vatRate;
        String[] OFDText = receipt4Print.getOFDPrintText();

        Bitmap QrCode = QrCodeGenerator.getQrCode(receipt4Print.URLQRcode);

        // A deposit of -1 means the extra is absent. Change is computed only for a positive
        // deposit, e.g. deposit 1000 and sum 750 give change 250. Otherwise both deposit and
        // change are passed as null.
        Double deposit = getIntent().getDoubleExtra(Extras.deposit, -1);
        Double change = null;
        if (deposit > 0)
            change = deposit - sum;
        String inn = receipt4Print.inn;

        printReceipt(logo, signature,
                title, company, companyAddress, phone, inn, offlineNum, cardType,
                SystemTools.doubleFormat(sum), SystemTools.doubleFormat(sumVat), vat,
                deposit > 0 ? SystemTools.doubleFormat(deposit) : null, change != null ? SystemTools.doubleFormat(change) : null, desc, dateTime, OFDText, QrCode);
    }

    private void printForCashRegister(Receipt4Print receipt4Print) {
        Logger.log("APrintActivity - print2");
        setCurrentState(APrintActivity.State.printing);

        BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
        bitmapFatoryOptions.inScaled = false;

        int logoId = getResources().getIdentifier("logo_header", "drawable", getPackageName());

        Bitmap logo = null;
        if (logoId > 0)
            logo = BitmapFactory.decodeResource(getActivity().getResources(), logoId, bitmapFatoryOptions);

        Logger.log(logo == null ? "logo is null" : "logo size " + logo.getHeight() + "x" + logo.getWidth());

        Bitmap signature = null;
        if (getIntent().hasExtra(Extras.receipt)) {
            signature = getIntent().getParcelableExtra(Extras.receipt);
        }

        String title = getString(R.string.print_receipt_title);

        String company = receipt4Print.company;
        String companyAddress = receipt4Print.companyAddress;
        String phone = receipt4Print.phone;
        String offlineNum = receipt4Print.offlineNum;

        // The cash-register path passes no card type at all.
        String cardType = null;
        String dateTime = SystemTools.formatDate4(receipt4Print.dateTime.getTime());
        Double sum = getIntent().getDoubleExtra(Extras.sum, 0);
        String desc = getIntent().getStringExtra(Extras.desc);
        if (receipt4Print.items != null && receipt4Print.items.size() > 0){
            sum = receipt4Print.items.get(0).amount;
            desc = receipt4Print.items.get(0).desc;
        }
        double sumVat = receipt4Print.vatSum;
        int vat = receipt4Print.vatRate;
        String[] OFDText = receipt4Print.getOFDPrintText();

        Double deposit = getIntent().getDoubleExtra(Extras.deposit, -1);
        Double change = null;
        if (deposit > 0)
            change = deposit - sum;

        Bitmap QrCode = QrCodeGenerator.getQrCode(receipt4Print.URLQRcode);
        String inn = receipt4Print.inn;

        printReceipt(logo, signature,
                title, company, companyAddress, phone, inn, offlineNum, cardType,
                SystemTools.doubleFormat(sum), SystemTools.doubleFormat(sumVat), vat,
                deposit > 0 ? SystemTools.doubleFormat(deposit) : null, change != null ? SystemTools.doubleFormat(change) : null, desc, dateTime, OFDText, QrCode);
    }

    private void printEmergencyReceipt() {
        Logger.log("APrintActivity - printEmergencyReceipt");
        setCurrentState(APrintActivity.State.printing);

        BitmapFactory.Options bitmapFatoryOptions = new BitmapFactory.Options();
        bitmapFatoryOptions.inScaled = false;

        int logoId = getResources().getIdentifier("logo_header", "drawable", getPackageName());

        Bitmap logo = null;
        if (logoId > 0)
            logo = BitmapFactory.decodeResource(getActivity().getResources(), logoId, bitmapFatoryOptions);

        Logger.log(logo == null ? "logo is null" : "logo size " + logo.getHeight() + "x" + logo.getWidth());

        Bitmap signature = null;
        if (getIntent().hasExtra(Extras.receipt)) {
            signature = getIntent().getParcelableExtra(Extras.receipt);
        }

        String title = getString(R.string.print_emergency_receipt_title);

        String company = settings.getCompany();
        String companyAddress = settings.getCompanyAddress();
        String phone = settings.getPhone();
        String kkmId = settings.getOfdKkmId();
        String offlineNum = getIntent().getStringExtra(Extras.offlineNumber);

        String cardType = "foo";
        // The time is the moment of printing, because no receipt object exists on this path.
        String dateTime = SystemTools.formatDate4(new Date().getTime());
        Double sum = getIntent().getDoubleExtra(Extras.sum, 0);
        String desc = getIntent().getStringExtra(Extras.desc);
        // The VAT rate comes from the "vat" extra as a percentage, default 0. The VAT is taken out
        // of the gross sum, so sum 118 and vat 18 give 118*18/118 = 18. A rate of 0 yields 0.
        int vat = getIntent().getIntExtra("vat", 0);
        double sumVat = sum*vat/(vat+100);
        Double deposit = getIntent().getDoubleExtra(Extras.deposit, -1);
        Double change = null;
        if (deposit > 0)
            change = deposit - sum;
        String inn = settings.getINN();

        // Six fixed lines stand in for the receipt's own OFD text. Because there is no QR url on
        // this path, null is passed as the QR code.
        String[] OFDText = new String[6];
        OFDText[0] = "Аварийный кассовый чек";
        OFDText[1] = "ОФД - ФГУП ГНИВЦ ФНС России";
        OFDText[2] = "Чек #"+offlineNum;
        OFDText[3] = "Код ККТ: "+kkmId;
        OFDText[4] = "Время: "+dateTime;
        OFDText[5] = "Для проверки чека зайдите на сайт: https://" + getString(R.string.site);

        printReceipt(logo, signature,
                title, company, companyAddress, phone, inn, offlineNum, cardType,
                SystemTools.doubleFormat(sum), SystemTools.doubleFormat(sumVat), vat,
                deposit > 0 ? SystemTools.doubleFormat(deposit) : null, change != null ? SystemTools.doubleFormat(change) : null, desc, dateTime, OFDText, null);
    }

    @Override
    public void nextStep(){
        // Only card receipts go on to the next screen, with the same intent. Every other receipt
        // type simply finishes this activity.
        if (getTypeReceipt() == ReceiptType.card) {
            ViewLocator.goToPrintOrSendReceipt(getActivity(), getIntent(), true, false, getTypeReceipt(), null);
        } else {
            finishActivity();
        }
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean consumed = false;
        switch (keyCode) {
            // Back is reported as handled and never reaches the superclass, so the screen cannot
            // be left with the back key.
            case KeyEvent.KEYCODE_BACK:
                consumed = true;
                break;
            default:
                consumed = super.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume. Only a present extra replaces the static receipt, so a resume
        // without it keeps the previous value.
        if (getIntent().hasExtra("receipt4print")) {
            Logger.log("PrintReceiptActivity - save receipt4print");
            receipt4Print = getIntent().getParcelableExtra("receipt4print");
        }
    }
}
