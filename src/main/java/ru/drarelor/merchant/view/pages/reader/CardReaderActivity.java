/*
 * Drives the visible part of the card-reader screen for a payment or refund, on top of the state
 * machine in CardReaderBaseActivity. The base create() calls initReaderActivity() to bind the
 * views, then initPage() to fill the header from intent extras, then enters readerNotFound. So
 * every later hook (showLoader, readCard, readerNotFound) may assume its views are bound. Each
 * hook swaps which prompt box is visible for the current step. The changeCurrentState override
 * switches between the signature (auth) box and the reader box before the base handles the state.
 * confirmCardNumber stores the read card in the intent and moves on to confirmation.
 */
package ru.drarelor.merchant.view.pages.reader;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.QrCodeFormat;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.components.Builder;
import ru.drarelor.merchant.view.components.fields.PhoneFormatter;

/**
 * Concrete reader screen whose layout may or may not contain the optional auth, reader and
 * enter-or-swipe views, so those are looked up defensively.
 */
public class CardReaderActivity extends CardReaderBaseActivity {

    /**
     * Stays null when the layout has no "readerBox" id, which also disables the auth/reader
     * switching in changeCurrentState.
     */
    private View readerBox;
    private View authBox;
    private View progressBar;
    private TextView messageView;
    /**
     * Prompt shown when no reader is connected, and hidden in every other step.
     */
    private View enterCardReaderBox;
    /**
     * Optional view, null when the layout lacks it, so most uses check it first.
     */
    private View enterOrSwipeCardBox;
    private View readCardBox;
    private View headerBox;
    private View framePreparing;


    @Override
    protected void initReaderActivity() {
        progressBar = findViewById(R.id.progressBar);
        messageView = findViewById(R.id.messageView);
        enterCardReaderBox = findViewById(R.id.enterCardReaderBox);
        enterOrSwipeCardBox = findViewById(R.id.enterOrSwipeCardBox);
        readCardBox = findViewById(R.id.readCardBox);
        framePreparing = findViewById(R.id.frame_preparing);
        headerBox = findViewById(R.id.headerBox);

        // The id is looked up by name because not every layout defines it; getIdentifier returns 0
        // when the name is unknown, and that case is skipped.
        int resId = getResources().getIdentifier("readerNotFoundIView", "id", getPackageName());
        if (resId > 0 && findViewById(resId) != null) {
            ImageView iv = (ImageView) findViewById(resId);
            // A DRD50 reader gets its own "not found" picture; every other reader type gets the
            // generic one.
            if (ReaderType.drd50.value() == settings.getReaderType()) {
                iv.setImageResource(R.drawable.reader_not_found_drd);
            } else {
                iv.setImageResource(R.drawable.reader_not_found);
            }
        }

        // The reader box starts visible and the auth box hidden, so the screen opens on the
        // reading step.
        resId = getResources().getIdentifier("readerBox", "id", getPackageName());
        if (resId > 0) {
            readerBox = findViewById(resId);
            if (readerBox != null) {
                readerBox.setVisibility(View.VISIBLE);
            }
        }

        resId = getResources().getIdentifier("authBox", "id", getPackageName());
        if (resId > 0) {
            authBox = findViewById(resId);
            if (authBox != null) {
                authBox.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void changeCurrentState(CardReaderActivityState state) {
        // The caption and box switching only happen when both boxes exist; otherwise only the base
        // state logic runs.
        if (authBox != null && readerBox != null) {
            TextView capView = findViewById(R.id.caption);
            if (capView != null) {
                capView.setText(getTopBarTitle());
            }
            // In auth a sale shows the signature box, while a refund keeps the reader box, where
            // the base shows a "refund, please wait" loader.
            if (state == CardReaderActivityState.auth) {
                if (!isRefund()) {
                    authBox.setVisibility(View.VISIBLE);
                    readerBox.setVisibility(View.GONE);

                } else {
                    authBox.setVisibility(View.GONE);
                    readerBox.setVisibility(View.VISIBLE);
                }

            } else {
                authBox.setVisibility(View.GONE);
                readerBox.setVisibility(View.VISIBLE);
            }
        }
        // This runs after the visibility switch and even for a repeated state, which the base then
        // ignores.
        super.changeCurrentState(state);
    }

    @Override
    protected void initPage() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String desc = bundle.getString(Extras.desc);
            // getDouble falls back to 0 when the extra is missing, and 0 is later treated as "no
            // sum supplied".
            Double sum = bundle.getDouble(Extras.sum, 0);
            LinearLayout main = findViewById(R.id.headerBox);
            // The header has three forms: a table parsed from a QR-format description, order
            // details when "numOrder" is present, or a plain description with sum and optional
            // VAT.
            if (QrCodeFormat.hasFields(desc)) {
                QrCodeFormat.makeTable(getActivity(), main, desc);
                // With no sum extra, the amount is taken from the QR "Amount" field and written
                // back to the intent only when positive, so later screens see it. For example, an
                // "Amount" of 150.5 stores 150.5, while 0 leaves the extra unset. A value that is
                // no number reads as 0.
                if (sum == 0) {
                    LinkedHashMap<String, String> map = QrCodeFormat.simpleParse(desc);
                    if (map.containsKey("Amount")) {
                        sum = SystemTools.tryParse(map.get("Amount"));
                        if (sum > 0) {
                            getIntent().putExtra(Extras.sum, sum);
                        }
                    }
                }

            } else if (bundle.getString("numOrder") != null) {
                String numOrder = bundle.getString("numOrder");
                String tableNumber = bundle.getString("tableNumber");
                String name = bundle.getString("name");
                sum = bundle.getDouble(Extras.sum, 0);
                String phone = bundle.getString("phone");
                // Each row is added to the header box in the order shown; the boolean passed to
                // Builder.create differs between rows and is kept as given.
                main.addView(Builder.create(getActivity(), getString(R.string.num_order_), numOrder, false));
                main.addView(Builder.create(getActivity(), getString(R.string.table_number), tableNumber, false));
                main.addView(Builder.create(getActivity(), getString(R.string.name), name, false));
                main.addView(Builder.create(getActivity(), getString(R.string.sum), SystemTools.doubleFormat(sum) + " " + getString(R.string.r), true));
                main.addView(Builder.create(getActivity(), getString(R.string.phone), PhoneFormatter.format(phone), true));

            } else {
                sum = bundle.getDouble(Extras.sum, 0);
                // VAT comes from an int extra that defaults to 0, and the row appears only when it
                // is positive; for example 20 adds a row "20 %".
                Integer vat = getIntent().getIntExtra("vat", 0);
                main.addView(Builder.create(getActivity(), getString(R.string.desc), desc, true));
                main.addView(Builder.create(getActivity(), getString(R.string.sum), SystemTools.doubleFormat(sum) + " " + getString(R.string.r), true));
                if (vat > 0) {
                    main.addView(Builder.create(getActivity(), getString(R.string.vat_title), vat + " %", true));
                }
            }
        }
    }

    /**
     * Left empty: an unsupported device changes nothing on this screen.
     */
    @Override
    public void deviceIsNotSupport() {

    }


    @Override
    public void showLoader(String message) {
        Logger.log("showLoader " + message);
        messageView.setText(message);
        progressBar.setVisibility(View.VISIBLE);
        enterCardReaderBox.setVisibility(View.GONE);
        if (null != enterOrSwipeCardBox) {
            enterOrSwipeCardBox.setVisibility(View.GONE);
        }
        readCardBox.setVisibility(View.GONE);
        framePreparing.setVisibility(View.VISIBLE);
    }

    @Override
    protected boolean readCard() {
        // The base returns false when the intent carries isStopped=true; then no view changes and
        // false is passed back.
        if (super.readCard()) {
            // A DRD50 reader shows the combined insert-or-swipe prompt and hides the progress bar;
            // other readers show the read-card box and the header.
            if (ReaderType.drd50.value() == settings.getReaderType()) {
                progressBar.setVisibility(View.GONE);
                enterOrSwipeCardBox.setVisibility(View.VISIBLE);
                enterCardReaderBox.setVisibility(View.GONE);
                readCardBox.setVisibility(View.GONE);
                framePreparing.setVisibility(View.GONE);
            } else {
                enterCardReaderBox.setVisibility(View.GONE);
                if (null != enterOrSwipeCardBox) {
                    enterOrSwipeCardBox.setVisibility(View.GONE);
                }
                framePreparing.setVisibility(View.GONE);
                readCardBox.setVisibility(View.VISIBLE);
                headerBox.setVisibility(View.VISIBLE);
            }
            return true;
        }
        return false;
    }

    @Override
    protected void readerNotFound() {
        // The base call hides any wait-timeout alert before this screen asks for the reader to be
        // connected.
        super.readerNotFound();
        readCardBox.setVisibility(View.GONE);
        framePreparing.setVisibility(View.GONE);
        enterCardReaderBox.setVisibility(View.VISIBLE);
        if (null != enterOrSwipeCardBox) {
            enterOrSwipeCardBox.setVisibility(View.GONE);
        }
        headerBox.setVisibility(View.VISIBLE);
    }

    @Override
    public void confirmCardNumber(int type, String cardNumber) {
        // The card type and number are stored on this activity's intent, which is then handed to
        // the confirmation screen so it carries every earlier extra too.
        getIntent().putExtra(Extras.cardType, type);
        getIntent().putExtra(Extras.lastDigits, cardNumber);
        ViewLocator.goToConfirmCard(getActivity(), getIntent());
    }

    /**
     * Left empty: reaching the confirm state shows nothing more here.
     */
    @Override
    protected void showResult() {
    }

    @Override
    protected Activity getActivity() {
        return this;
    }
}
