/*
 * Final screen of a payment or refund: it shows the operation and its amount, then lets the user
 * have the receipt sent by phone or email, print it, or close. Several views are looked up by name
 * through getIdentifier, so one class serves layouts that may lack them. The receipt box may be
 * either a phone-only field or a combined phone-and-email box. Sending goes through the async
 * base: sendReceipt validates input and calls execute, sendToService posts the contacts with the
 * payment id from the extras, and successResult closes the screen. The close button, Back and a
 * successful send each end in finishActivity, which chooses between returning a result and going
 * home.
 */
package ru.drarelor.merchant.view.pages.bill;

import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import ru.drarelor.api.APIResult;
import ru.drarelor.lib.print.config.PrinterSettings;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.FiscalizationType;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.business.services.BillService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.utils.bg.ofd.OFDStatus;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.box.Contact;
import ru.drarelor.merchant.view.components.box.receipt.IReceiptBox;
import ru.drarelor.merchant.view.components.dialogs.WaitAlert;
import ru.drarelor.merchant.view.components.fields.APhone;
import ru.drarelor.merchant.view.components.notify.Notify;
import ru.drarelor.merchant.view.pages.secure.HashStore;

public class ReceiptActivity extends AAsyncActivity {

    /**
     * Fiscalization mode from the extras. Only the ECR print path below forwards it, and it stays
     * null when the extra is absent.
     */
    FiscalizationType fiscalizationType = null;

    @Override
    protected void create() {
        Bundle bundle = getIntent().getExtras();

        // Checked separately from the null branch below because it runs first and must itself
        // tolerate a null bundle.
        if(bundle != null && bundle.containsKey("fiscalization")) {
            fiscalizationType = (FiscalizationType) bundle.get("fiscalization");
        }

        if (bundle == null) {
            Logger.log("ReceiptActivity bundle is null");
        } else {

            if (bundle.containsKey(Extras.hideKeyBoard)) {
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            }

            // A missing payment type is treated as card, which keeps the sent-receipt hint visible
            // further down.
            PaymentType paymentType = (PaymentType) getIntent().getSerializableExtra(Extras.paymentType);
            if (paymentType == null)
                paymentType = PaymentType.card;

            // getIdentifier returns 0 when no such id exists, so each optional view is guarded by
            // resId > 0. A phone passed in the extras pre-fills only the phone-only box.
            int resId = getResources().getIdentifier("receiptBox", "id", getPackageName());
            if (resId > 0) {
                View receiptView = findViewById(resId);

                if (receiptView instanceof APhone) {
                    APhone receiptBox = (APhone) receiptView;

                    if (bundle.containsKey("phone")) {
                        receiptBox.setValue(bundle.getString("phone"));
                    }
                }
            }

            Double sum = bundle.getDouble(Extras.sum, 0);

            String operationName;

            // Only refundCard switches the wording to a refund; a null or any other receipt type
            // reads as a payment.
            ReceiptType receiptType = (ReceiptType) getIntent().getSerializableExtra("receiptType");
            if(ReceiptType.refundCard.equals(receiptType))
                operationName = getString(R.string.refund_on_sum);
            else
                operationName = getString(R.string.payment_on_sum);

            // Built as HTML so the amount can be coloured. The result is one bold block: the
            // operation name, the formatted amount in the highlight colour, the currency, then the
            // held notice on a new line.
            String fragmentText = "<b>" + operationName + " <font color='" + getString(R.string.default_text_lighting) + "'>" + SystemTools.doubleFormat(sum)
                    + "</font> " + getString(R.string.r)
                    + "<br/>"
                    + getString(R.string.payment_on_sum_held2) + "</b>";

            // Only the build with this exact package name adds the red notice about returning the
            // card and the purchase.
            if("ru.drarelor.merchant.tanuki".equals(getPackageName())) {
                fragmentText += "<font color='" + getString(R.string.red_text) + "'>"
                        + "<br/>"
                        + "<br/>"
                        + "<b>"
                        + getString(R.string.return_card)
                        + "<br/>"
                        + getString(R.string.return_buy)
                        + "</font> "
                        + "</b>";
            }

            TextView tv = (TextView) findViewById(R.id.TextView01);

            tv.setText(Html.fromHtml(fragmentText), TextView.BufferType.SPANNABLE);

            resId = getResources().getIdentifier("tvWhenSentReceipt", "id", getPackageName());
            if (resId > 0 &&  findViewById(resId) != null) {
                TextView textView = (TextView) findViewById(resId);

                // Cash payments hide the hint; every other type, including the card default, shows
                // the held-notice text.
                if(PaymentType.cash.equals(paymentType)) {
                    textView.setVisibility(View.GONE);
                } else
                    textView.setText(getString(R.string.payment_on_sum_held3));
            }

            findViewById(R.id.button1).setOnClickListener(
                    new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendReceipt();
                        }
                    });

            resId = getResources().getIdentifier("button2", "id", getPackageName());
            if (resId > 0 &&   findViewById(resId) != null) {
                findViewById(resId).setOnClickListener(
                        new android.view.View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finishActivity();
                            }
                        });
            }

            resId = getResources().getIdentifier("btnPrint", "id", getPackageName());
            if (resId > 0 && findViewById(resId) != null) {
                // This settings printer check, together with OFD registration, takes priority over
                // the ECR check. It passes null as the fiscalization type, while the ECR branch
                // forwards the one read from the extras. With neither printer configured, the
                // print button is hidden.
                if(settings.isDpp250Configured() && def.ofdRegistrationStatus == OFDStatus.REGISTERED) {
                    findViewById(resId).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The goHome extra defaults to false when absent, and the receipt type
                            // is read from the intent at click time.
                            ViewLocator.goToPrintOrSendReceipt(getActivity(), getIntent(),
                                    getIntent().getBooleanExtra(Extras.goHome, false),
                                    true, (ReceiptType) getIntent().getSerializableExtra("receiptType"), null);
                        }
                    });

                    findViewById(resId).setVisibility(View.VISIBLE);
                } else if (PrinterSettings.isEcrConfigured(getApplicationContext())) {
                    Logger.log("printer configured");
                    findViewById(resId).setOnClickListener(new android.view.View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            ViewLocator.goToPrintOrSendReceipt(getActivity(), getIntent(),
                                    getIntent().getBooleanExtra(Extras.goHome, false),
                                    true, (ReceiptType) getIntent().getSerializableExtra("receiptType"), fiscalizationType);
                        }
                    });

                    findViewById(resId).setVisibility(View.VISIBLE);
                } else {
                    Logger.log("printer is not configured");
                    findViewById(resId).setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Validates whichever kind of receipt box the layout has and passes the resulting contacts to
     * execute. Invalid input sets an error and focus and sends nothing.
     */
    private void sendReceipt() {
        int resId = getResources().getIdentifier("receiptBox", "id", getPackageName());
        if (resId > 0) {
            View receiptView = findViewById(resId);

            if (receiptView instanceof APhone) {
                APhone receiptBox = (APhone) receiptView;
                // For the phone-only box, the phone is the single required contact and is sent as
                // SMS.
                if (receiptBox.isValid()) {
                    execute(new Contact[]{new Contact(receiptBox.getPhone(), Contact.Type.SMS)});
                } else {
                    receiptBox.setError(getString(R.string.enter_phone_number));
                    receiptBox.phoneRequestFocus();
                }
            } else if (receiptView instanceof IReceiptBox) {
                IReceiptBox receiptBox = (IReceiptBox) receiptView;

                // Order matters: a filled but malformed phone is reported first, then a filled but
                // malformed email. If neither field is valid, a prompt asks for one, so a single
                // valid contact is enough to send.
                if (!receiptBox.phoneIsEmpty() && !receiptBox.phoneIsValid()) {
                    receiptBox.setPhoneError(getString(R.string.phone_number_is_wrong));
                    receiptBox.phoneRequestFocus();
                } else if (!receiptBox.emailIsEmpty() && !receiptBox.emailIsValid()) {
                    receiptBox.setEmailError(getString(R.string.email_is_wrong));
                    receiptBox.emailRequestFocus();
                } else if (!receiptBox.phoneIsValid() && !receiptBox.emailIsValid()) {
                    Notify.show(this, getString(R.string.enter_email_or_phone_number));
                } else {
                    execute(receiptBox.getValues());
                }
            } else {
                Logger.log("cannot found view by id");
            }
        }
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.receipt);
    }

    @Override
    protected int getLayout() {
        return R.layout.receipt_act;
    }

    @Override
    protected AActivity getActivity() {
        return this;
    }

    @Override
    public void showProgress() {
        WaitAlert.show(null, getString(R.string.please_wait), getActivity());
    }

    @Override
    public void dismissProgress() {
        WaitAlert.hide();
    }

    @Override
    public ResponseBase sendToService(Object... params) {
        // Reads getExtras() without a null check; create wires the send button only when the
        // bundle exists.
        String paymentId = getIntent().getExtras().getString(Extras.paymentId);
        // Only a contacts array leads to a service call; any other params make this return null.
        if (params instanceof Contact[])
            return new BillService(getApplicationContext()).receipt(paymentId,
                    settings.getDeviceId(), HashStore.getHash(getActivity()),
                    (Contact[]) params);

        return null;
    }

    @Override
    public void successResult(ResponseBase response) {
        Notify.show(getActivity(), getString(R.string.receipt_send_to_queue));
        finishActivity();
    }

    private void finishActivity() {
        // An API launch, marked by a packageName extra or the API3 entry point, returns success to
        // the caller. This also happens when the user leaves with Back without sending.
        if (getIntent().hasExtra("packageName") || def.entryPoint == EntryPoint.API3) {
            Logger.log("ReceiptAcvitity - finish because API");

            setResult(APIResult.success.code, getIntent());
            getActivity().finish();
        } else {
            // Outside API launches, the goHome extra decides between the home screen and finishing
            // with a success result.
            if (getIntent().getBooleanExtra(Extras.goHome, false)) {
                Logger.log("ReceiptAcvitity - goHome because has goHome");

                goHome();
            } else {
                setResult(APIResult.success.code, getIntent());

                Logger.log("ReceiptAcvitity - finish otherwise");
                setResult(APIResult.success.code, getIntent());
                getActivity().finish();
            }
        }
    }

    @Override
    protected Class getClassActivity() {
        return ReceiptActivity.class;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes through finishActivity so the caller still gets its result; Search is
        // consumed and does nothing.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finishActivity();
                return true;
            case KeyEvent.KEYCODE_SEARCH:
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
