/*
 * Refund screen: shows the payment's id, date and amount from the extras, takes an optional
 * reduced amount and a required reason, then refunds either through the card reader or through a
 * service call. The click handler re-reads the amount cap from the intent's sum extra, and it uses
 * the paymentId and paymentType captured from create. After a successful service refund, the
 * response's refund details are written into the intent for the print-or-send screen. The activity
 * then finishes with RESULT_FIRST_USER.
 */
package ru.drarelor.merchant.view.pages.bill;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.RefundResponse;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.business.services.PaymentService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.utils.PaymentTypeConverter;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.Builder;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.dialogs.WaitAlert;
import ru.drarelor.merchant.view.components.fields.AInput;
import ru.drarelor.merchant.view.pages.secure.HashStore;

public class RefundActivity extends AAsyncActivity {
    @Override
    protected void create() {
        Intent intent = getIntent();
        String paymentId = intent.getStringExtra(Extras.paymentId);
        String date = intent.getStringExtra(Extras.date);
        // Original payment amount; it is shown to the user and is the upper bound for a partial
        // refund.
        final Double sum = intent.getDoubleExtra(Extras.sum, 0);

        LinearLayout mainBox = (LinearLayout) findViewById(R.id.mainBox);

        mainBox.addView(Builder.create(getActivity(),
                getString(R.string.payment_id),
                paymentId,
                false));

        mainBox.addView(Builder.create(getActivity(),
                getString(R.string.date_time),
                date,
                false));

        mainBox.addView(Builder.create(getActivity(),
                getString(R.string.sum),
                (SystemTools.doubleFormat(sum) + " " + getString(R.string.r)),
                false));

        // The amount field is optional in layouts. When present, it is pre-filled with the full
        // amount and the cursor is placed at its end.
        int resId = getResources().getIdentifier("sumInput", "id", getPackageName());
        if (resId > 0 && findViewById(resId) != null) {
            AInput sumInput = (AInput) findViewById(resId);

            sumInput.setText(SystemTools.doubleFormat(sum));
            sumInput.setSelection(sumInput.getText().length());
        }

        final PaymentType paymentType = (PaymentType) getIntent().getSerializableExtra(Extras.paymentType);

        findViewById(R.id.btnRun).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Starts as the full amount, and stays so when the layout has no amount field.
                double value = getIntent().getDoubleExtra(Extras.sum, 0);

                int resId = getResources().getIdentifier("sumInput", "id", getPackageName());
                if(resId > 0 && findViewById(resId) != null) {
                    AInput sumInput = (AInput) findViewById(resId);

                    // A reduced amount is checked against the maximum and must be above zero;
                    // an empty field reads as zero.
                    double sum = SystemTools.tryParse(sumInput.getText().toString());

                    // With an original 1000, entering 1200 shows the must-be-less message and
                    // entering 0 shows must-be-positive. Entering 400 makes 400 the refund value.
                    if (sum > value || sum <= 0) {
                        Alert.show(getString(R.string.attention),
                                getString(sum > value ? R.string.payment_amount_must_be_less_back_amount : R.string.amount_must_be_positive),
                                getString(R.string.ok), null, getActivity());

                        sumInput.requestFocus();
                        sumInput.setSelection(sumInput.getText().length());

                        return;
                    } else {
                        value = sum;
                    }
                }

                String desc = ((EditText) findViewById(R.id.editDesc)).getText().toString();

                // An empty reason only marks the field with an error; nothing is refunded.
                if (desc.length() == 0) {
                    ((EditText) findViewById(R.id.editDesc))
                            .setError(getString(R.string.enter_back_describe));
                } else {
                    // Card refunds under this one host package go through the card reader with the
                    // updated intent instead of the service call.
                    if(PaymentType.card.equals(paymentType) && "ru.sbrf.mpos".equals(activity.getPackageName())) {
                        // The amount entered goes to the card reader, so a partial refund stays
                        // partial.
                        getIntent().putExtra(Extras.sum, value);
                        getIntent().putExtra(Extras.desc, desc);
                        getIntent().putExtra("receiptType", ReceiptType.refundCard);

                        ViewLocator.goToCardReader(getActivity(), getIntent(), true, false);
                    } else {
                        // The argument order must match the casts in sendToService: payment id,
                        // device id, hash, amount as Double, reason.
                        execute(paymentId, settings.getDeviceId(),
                                HashStore.getHash(getActivity()),
                                value,
                                desc);
                    }
                }
            }
        });

        if (PaymentType.cash.equals(paymentType)) {
            findViewById(R.id.textView3).setVisibility(View.GONE);
        }
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.refund_money);
    }

    @Override
    protected int getLayout() {
        return R.layout.backpay_act;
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
        PaymentType paymentType = (PaymentType) getIntent().getSerializableExtra(Extras.paymentType);
        ResponseBase response = null;

        // Cash payments use the cash refund call; every other type, card included, uses the
        // general refund.
        switch (paymentType) {
            case cash:
                response = new PaymentService(getApplicationContext())
                        .cashRefund((String) params[0], (String) params[1],
                                (String) params[2], (Double) params[3],
                                (String) params[4]);
                break;
            default:
                response = new PaymentService(getApplicationContext())
                        .refund((String) params[0], (String) params[1],
                                (String) params[2], (Double) params[3],
                                (String) params[4]);
                break;
        }

        return response;
    }

    @Override
    public void successResult(ResponseBase response) {
        // When doPrinting returns false the receipt screen is skipped, but the activity still
        // finishes below.
        if (DefaultValue.doPrinting(getActivity(), def)) {
            RefundResponse rr = (RefundResponse) response;

            Intent intent = getIntent();

            // Replaces the payment id with the one the response reports and adds the refund
            // amount, reason and transaction id for the receipt.
            intent.putExtra("refundSum", rr.refundModel.amount);
            intent.putExtra("refundDesc", rr.refundModel.refundReason);
            intent.putExtra(Extras.paymentId, rr.refundModel.paymentId);
            intent.putExtra("transactionId", rr.refundModel.id);

            PaymentType paymentType = (PaymentType) getIntent().getSerializableExtra(Extras.paymentType);

            // The receipt type comes from PaymentTypeConverter, given the payment type and true as
            // its second argument.
            ViewLocator.goToPrintOrSendReceipt(getActivity(), getIntent(), true, true, PaymentTypeConverter.get(paymentType, true), null);
        }

        finActivity();
    }

    private void finActivity() {
        // Sets RESULT_FIRST_USER whether or not the receipt screen was opened.
        getActivity().setResult(RESULT_FIRST_USER);
        getActivity().finish();
    }
}
