/*
 * Shows a payment's details before the user picks card or cash, taking the amount and description
 * from the launching intent's extras. When the description holds QR-code fields, it is drawn as a
 * table. If no amount came in, the amount and VAT are read from those fields and written back into
 * the same intent. Otherwise the description and amount are shown as two plain rows. The card and
 * cash buttons forward that same intent, so the values written in create travel with it.
 */
package ru.drarelor.merchant.view.pages.bill;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import java.util.LinkedHashMap;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.QrCodeFormat;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.utils.bg.ofd.OFDStatus;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.components.Builder;

public class PayQRNextActivity extends AActivity {
    @Override
    protected void create() {
        Bundle bundle = getIntent().getExtras();

        if (bundle == null) {
            Logger.log("AuthActivity bundle is null");
        } else {
            LinearLayout ll = (LinearLayout) findViewById(R.id.headerBox);

            // A missing amount reads as 0, and that zero is the signal below that the amount must
            // come from the QR fields.
            Double sum = bundle.getDouble(Extras.sum, 0);
            String val = bundle.getString(Extras.desc);

            if (QrCodeFormat.hasFields(val)) {
                QrCodeFormat.makeTable(getActivity(), ll, val);

                // The QR fields are used for amount and VAT only when no amount was passed. An
                // amount already in the extras is left alone, and no vat extra is set.
                if (sum == 0) {
                    LinkedHashMap<String, String> dict = QrCodeFormat.simpleParse(val);

                    if (dict.containsKey("Amount")) {
                        // Read as an amount is typed, so "1 500,00" gives 1500; text that is no
                        // number gives 0.
                        sum = SystemTools.tryParse(dict.get("Amount"));

                        // A parsed amount of 0 or less is not written, so the intent keeps its
                        // zero sum.
                        if (sum > 0) {
                            getIntent().putExtra(Extras.sum, sum);
                        }
                    }

                    // The vat extra is set only when fiscal registration is complete; otherwise
                    // later screens get no vat extra at all.
                    if (settings.getOFDRegStatus() == OFDStatus.REGISTERED) {
                        if (dict.containsKey("VAT")) {
                            // Read like the amount, so "10\r" or "10,0" gives 10; text that is no
                            // number gives 0.
                            Integer vatVal = (int) SystemTools.tryParse(dict.get("VAT"));
                            Logger.log("found vat " + vatVal);

                            getIntent().putExtra("vat", vatVal);
                        } else {
                            // With no VAT field in the QR data, 18 is written as the vat value.
                            getIntent().putExtra("vat", Integer.valueOf(18));
                        }
                    }
                }
            } else {
                ll.addView(Builder.create(getActivity(),
                        getString(R.string.desc),
                        val,
                        true));

                ll.addView(
                        Builder.create(getActivity(),
                                getString(R.string.sum),
                                (SystemTools.doubleFormat(sum) + " "
                                        + getString(R.string.r)),
                                true));
            }

            findViewById(R.id.btnCard)
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Passes this activity's own intent, so any amount and vat written
                            // above reach the card reader.
                            ViewLocator.goToCardReader(getActivity(),
                                    getIntent(), true, true);
                        }
                    });

            // Cash is offered only when settings allow it; otherwise the button is removed from
            // the layout with GONE.
            if(settings.isCashAvailable()) {
                findViewById(R.id.btnCash).setVisibility(View.VISIBLE);
                findViewById(R.id.btnCash).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewLocator.goToPayByCash(getActivity(), getIntent());
                    }
                });
            } else
                findViewById(R.id.btnCash).setVisibility(View.GONE);
        }
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.payment_title);
    }

    @Override
    protected int getLayout() {
        return R.layout.pay_act_next;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

}
