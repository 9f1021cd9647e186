/*
 * Adds QR bill scanning to the payment screen. create shows the barcode button, which opens the
 * scanner with its own request code. A successful scan lands in onActivityResult; the scanned
 * object is kept and, if the text parses into fields, that text becomes the description for the
 * next payment screen. Every other result is handled by the parent, and onCreate copies a Pin2
 * extra into Pin first.
 */
package ru.drarelor.merchant.view.pages.bill;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;

import java.util.LinkedHashMap;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.QrCodeFormat;
import ru.drarelor.merchant.view.components.notify.Notify;

public class PayQRActivity extends PayActivity {

    /**
     * Tells the scanner's result apart from the parent's request codes.
     */
    private static final int CAPTURE_REQUEST_CODE = 39030;

    @Override
    protected void create() {
        // The parent's setup runs first; the button is shown only if the layout has one.
        super.create();
        int btnId = getResources().getIdentifier("btnBarcode", "id", getPackageName());
        if (btnId > 0 && findViewById(btnId) != null) {
            findViewById(btnId).setVisibility(View.VISIBLE);
            findViewById(btnId).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewLocator.goToQRCodeScan(getActivity(), CAPTURE_REQUEST_CODE);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResultLog(requestCode, resultCode, data);
        // Only an accepted scan with data is handled here; cancellations and other results go to
        // PayActivity.
        if (requestCode == CAPTURE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            resultProcessing(data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void resultProcessing(Intent data) {
        // Stored before the text is checked, so even an unparseable scan leaves insuranceQrCode in
        // the intent.
        getIntent().putExtra("insuranceQrCode", (Parcelable) data.getParcelableExtra("data"));
        if (data.getExtras().containsKey("value")) {
            String value = data.getStringExtra("value");
            LinkedHashMap<String, String> fields = QrCodeFormat.simpleParse(value);
            // Text without "Key: Value" fields is not in the expected QR format.
            if (fields != null && QrCodeFormat.hasFields(value)) {
                nextStep(value);
            } else {
                Notify.showLong(getActivity(), getString(R.string.cannot_parse_qr_code));
            }
        }
    }

    private void nextStep(String value) {
        // The whole scanned text becomes the description, not one parsed field.
        getIntent().putExtra(Extras.desc, value);
        getIntent().putExtra(Extras.goHome, true);
        // The next step shows the bill's fields and takes its Amount and VAT, even when only card
        // payment is offered.
        ViewLocator.goToMakePaymentNext(getActivity(), getIntent());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log("ecommerce PayActivity - onCreate");
        Logger.log(getIntent().getExtras());
        // Pin2 overwrites any existing Pin before the parent's onCreate logs the extras.
        if (getIntent().hasExtra("Pin2")) {
            getIntent().putExtra("Pin", getIntent().getStringExtra("Pin2"));
        }
        super.onCreate(savedInstanceState);
    }
}
