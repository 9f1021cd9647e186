/*
 * Shows the detail of one transaction whose id comes from the launching intent, and offers void,
 * refund, receipt and signature actions on it. onCreate picks a layout from the intent's statistic
 * type and starts a load with execute(true, type). sendToService reads its first argument as a
 * flag: true fetches the detail record for the type, false voids the payment. successResult stores
 * the loaded payment and its fiscalization type for the do* action methods, so those actions rely
 * on a load having finished first. Setting isInvalidated before leaving for the receipt screen
 * makes onStart reload when the user returns.
 */
package ru.drarelor.merchant.view.pages.statistic;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.FiscalizationType;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.bill.Refund;
import ru.drarelor.merchant.business.domain.bill.VoidResponse;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.business.domain.statistic.CashDetailResponse;
import ru.drarelor.merchant.business.domain.statistic.CashRefundDetailResponse;
import ru.drarelor.merchant.business.domain.statistic.ChargebackDetailResponse;
import ru.drarelor.merchant.business.domain.statistic.InsuranceDetailResponse;
import ru.drarelor.merchant.business.domain.statistic.Payment;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetail;
import ru.drarelor.merchant.business.domain.statistic.PaymentDetailResponse;
import ru.drarelor.merchant.business.domain.statistic.RefundBack;
import ru.drarelor.merchant.business.domain.statistic.RefundDetailResponse;
import ru.drarelor.merchant.business.services.PaymentService;
import ru.drarelor.merchant.business.services.StatisticsService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.dialogs.ConfirmAlert;
import ru.drarelor.merchant.view.components.dialogs.WaitAlert;
import ru.drarelor.merchant.view.components.notify.Notify;
import ru.drarelor.merchant.view.pages.secure.HashStore;
import ru.drarelor.merchant.view.pages.statistic.adapter.IInfoAdapter;

public abstract class PayInfoBaseActivity extends AAsyncActivity {
    /**
     * Read from the intent in onCreate. It selects the layout, the detail service call, and the
     * payment and receipt types passed to other screens.
     */
    protected StatisticType statisticType;
    /**
     * Stays null until a detail response that carries fiscalization arrives. An installment
     * response leaves it as it was, so the receipt screen may get null.
     */
    protected FiscalizationType fiscalizationType = null;
    /**
     * Null until successResult runs. doRefund, doReceipt and doSignature dereference it without a
     * check.
     */
    protected Payment payment;
    /**
     * Set by doReceipt and cleared by onStart, which then reloads the details.
     */
    protected boolean isInvalidated = false;

    @SuppressLint("WrongViewCast")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.caption)).setText("#" + getIntent().getStringExtra(Extras.paymentId));

        // The type extra may be absent, giving null. Null falls to pay_info_box here and to the
        // default detail call in sendToService.
        statisticType = (StatisticType) getIntent().getSerializableExtra(Extras.type);

        int resId;
        // chargeback uses back_info_box, refunds and cashrefunds use refund_info_box, and every
        // other type, including null, uses pay_info_box. Each of these layouts must contain an
        // infoBox view implementing IInfoAdapter, because the next statements cast it.
        if (StatisticType.chargeback.equals(statisticType)) {
            resId = R.layout.back_info_box;
        } else if (StatisticType.refunds.equals(statisticType) || StatisticType.cashrefunds.equals(statisticType)) {
            resId = R.layout.refund_info_box;
        } else {
            resId = R.layout.pay_info_box;
        }

        getActivity().getLayoutInflater().inflate(resId, (LinearLayout) findViewById(R.id.mainBox));

        ((IInfoAdapter) findViewById(R.id.infoBox)).onClick(new View.OnClickListener() {
            public void onClick(View v) {
                // Only refund-type records link back to the payment they reverse, opened as an
                // approved payment. A click before the load finishes, or on any other payment
                // class, does nothing.
                if (payment != null) {
                    if (payment instanceof Refund) {
                        ViewLocator.goToPayment(getActivity(), ((Refund) payment).paymentId, StatisticType.approved);
                    } else if (payment instanceof RefundBack) {
                        ViewLocator.goToPayment(getActivity(), ((RefundBack) payment).paymentId, StatisticType.approved);
                    }
                }
            }
        });

        // First load with readInfo set to true. The type is passed along as objects[1].
        isInvalidated = false;
        execute(true, statisticType);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only a return from the receipt screen sets the flag, so an ordinary restart does not
        // trigger a reload.
        if (isInvalidated) {
            isInvalidated = false;
            execute(true, statisticType);
        }
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.payment);
    }

    @Override
    protected int getLayout() {
        return R.layout.pay_info;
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
    public ResponseBase sendToService(Object... objects) {
        // Every service call sends the device id, the stored hash and the payment id from the
        // intent.
        String dev = settings.getDeviceId();
        String hash = HashStore.getHash(getActivity());
        String id = getIntent().getStringExtra(Extras.paymentId);

        ResponseBase resp;

        // objects[0] must be a Boolean; unboxing null would throw. doBack passes only this flag,
        // which is enough because objects[1] is read only when the flag is true.
        boolean readInfo = (boolean) objects[0];

        if (readInfo) {
            StatisticType statisticType = (StatisticType)objects[1];
            // A missing type reads as approved, which takes the default payment detail.
            switch (statisticType != null ? statisticType : StatisticType.approved) {
                case chargeback:
                    resp = new StatisticsService(getApplicationContext()).chargebackDetail(dev, hash, id);
                    break;
                case refunds:
                    resp = new StatisticsService(getApplicationContext()).refundDetail(dev, hash, id);
                    break;
                case installment:
                    resp = new StatisticsService(getApplicationContext()).insuranceDetail(dev, hash, id);
                    break;
                case cash:
                    resp = new StatisticsService(getApplicationContext()).cashDetail(dev, hash, id);
                    break;
                case cashrefunds:
                    resp = new StatisticsService(getApplicationContext()).cashRefundDetail(dev, hash, id);
                    break;
                default:
                    resp = new StatisticsService(getApplicationContext()).paymentDetail(dev, hash, id);
                    break;
            }
        } else {
            // The void call takes its arguments in the order id, device, hash, unlike the
            // statistics calls, which take device, hash, id.
            resp = new PaymentService(getApplicationContext()).pVoid(id, dev, hash);
        }

        return resp;
    }

    @Override
    public void successResult(ResponseBase response) {
        Intent intent = getIntent();
        // A VoidResponse only comes from the void path, and the voided payment is marked as a card
        // payment.
        if (response instanceof VoidResponse) {
            intent.putExtra(Extras.paymentType, PaymentType.card);

            // A receipt is offered only when DefaultValue.doPrinting allows it and the intent has
            // no "packageName" extra. Otherwise the screen ends with RESULT_FIRST_USER, which
            // makes the payments list reload.
            if (DefaultValue.doPrinting(getActivity(), def) && !intent.hasExtra("packageName")) {
                intent.putExtra("refundSum", payment.amount);
                intent.putExtra(Extras.paymentId, payment.id);
                ViewLocator.goToPrintOrSendReceipt(getActivity(), intent, true, true, ReceiptType.refundCard, null);
            } else {
                setResult(RESULT_FIRST_USER);
                getActivity().finish();
            }
        } else {
            ((IInfoAdapter) findViewById(R.id.infoBox)).init(response);

            // PaymentDetailResponse and CashDetailResponse hold a PaymentDetail, while the refund,
            // cash-refund and chargeback responses hold a RefundBack. The casts rely on that
            // pairing.
            if (response instanceof PaymentDetailResponse) {
                payment = ((PaymentDetailResponse) response).paymentDetail;
                fiscalizationType = ((PaymentDetail) payment).fiscalization;
            } else if (response instanceof RefundDetailResponse) {
                payment = ((RefundDetailResponse) response).refundModel;
                fiscalizationType = ((RefundBack) payment).fiscalization;
            } else if (response instanceof CashRefundDetailResponse) {
                payment = ((CashRefundDetailResponse) response).refundModel;
                fiscalizationType = ((RefundBack) payment).fiscalization;
            } else if (response instanceof ChargebackDetailResponse) {
                payment = ((ChargebackDetailResponse) response).back;
                fiscalizationType = ((RefundBack) payment).fiscalization;
            } else if (response instanceof InsuranceDetailResponse) {
                // Installment detail sets the payment but has no fiscalization to read.
                payment = ((InsuranceDetailResponse) response).paymentDetail;
            } else if (response instanceof CashDetailResponse) {
                payment = ((CashDetailResponse) response).paymentDetail;
                fiscalizationType = ((PaymentDetail) payment).fiscalization;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        onActivityResultLog(requestCode, resultCode, data);

        // Result 1 from the refund screen (request 1) means the refund finished, so this screen
        // closes too.
        if (requestCode == 1 && resultCode == RESULT_FIRST_USER) {
            getActivity().finish();
        }
    }

    /**
     * The handler given after the button labels runs execute(false), which sends the void request.
     * Its response then returns through successResult as a VoidResponse.
     */
    protected void doBack() {
        ConfirmAlert.show(getString(R.string.confirming), getString(R.string.confirm_void), getString(R.string.yes), getString(R.string.no), new Handler() {
            public void handleMessage(Message msg) {
                execute(false);
            }

        }, null, getActivity());
    }

    protected void doRefund() {
        // The refund screen gets the payment id, the date formatted "dd.MM.yyyy, HH:mm", the
        // amount, and the payment type derived from statisticType.
        ViewLocator.goToRefund(getActivity(), getIntent().getStringExtra(Extras.paymentId), SystemTools.formatDateTime("dd.MM.yyyy, HH:mm", payment.dateTime), payment.amount, StatisticTypeConverter.toPaymentType(statisticType));
    }

    protected void doReceipt() {
        getIntent().putExtra(Extras.paymentId, getIntent().getStringExtra(Extras.paymentId));
        // Amount and description are copied onto this screen's intent, which is itself handed to
        // the receipt screen.
        getIntent().putExtra(Extras.sum, payment.amount);
        getIntent().putExtra(Extras.desc, payment.description);

        // Set before navigating, so that onStart reloads the details when the user comes back.
        isInvalidated = true;
        ViewLocator.goToPrintOrSendReceipt(getActivity(), getIntent(), false, false, StatisticTypeConverter.toReceiptType(statisticType), fiscalizationType);
    }

    protected void doSignature() {
        Intent intent = getIntent();
        PaymentType paymentType = StatisticTypeConverter.toPaymentType(statisticType);

        // Only card payments can be signed. Any other type just shows a toast naming the payment
        // type.
        if (!PaymentType.card.equals(paymentType)) {
            Notify.showLong(getActivity(), getString(R.string.payment) + " " + paymentType);
        } else {
            intent.putExtra(Extras.paymentType, paymentType);
            String description = payment.description;
            // Drops the five-character "TEST " prefix, for example "TEST Coffee" becomes "Coffee".
            if (description.startsWith("TEST ")) {
                description = description.substring(5, description.length());
            }

            intent.putExtra(Extras.sum, payment.amount);
            intent.putExtra(Extras.desc, description);
            // Card payments load as PaymentDetail, which is the class that carries authCode.
            ViewLocator.goToSign(getActivity(), getIntent().getStringExtra(Extras.paymentId), ((PaymentDetail) payment).authCode, payment.amount, false, true, false, null);
        }
    }
}
