package ru.drarelor.merchant.view.pages.statistic;

import android.app.Activity;
import android.view.View;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * Detail of one payment, refund or chargeback with the void, refund, receipt and signature
 * buttons that fit it.
 */
public class PayInfoActivity extends PayInfoBaseActivity {

    @Override
    protected void create() {
        findViewById(R.id.btnVoid).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doBack();
            }
        });
        findViewById(R.id.btnRefund).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doRefund();
            }
        });
        findViewById(R.id.btnReceipt).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doReceipt();
            }
        });
        findViewById(R.id.btnSign).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                doSignature();
            }
        });
    }

    @Override
    public void successResult(ResponseBase response) {
        super.successResult(response);
        // The buttons follow the loaded record: void and refund for approved card payments,
        // refund for cash, signature for an unsigned (alert) payment, receipt when the server
        // allows it.
        boolean card = StatisticType.approved.equals(statisticType) || StatisticType.installment.equals(statisticType);
        // A null payment hides every button, and the && chains then never read its fields.
        boolean loaded = payment != null;
        show(R.id.btnVoid, loaded && card);
        show(R.id.btnRefund, loaded && (card || StatisticType.cash.equals(statisticType)));
        show(R.id.btnSign, loaded && card && payment.alert);
        // Null actions hides the receipt button instead of failing.
        show(R.id.btnReceipt, loaded && payment.actions != null && payment.actions.actionReceipt);
    }

    private void show(int id, boolean visible) {
        // GONE, not INVISIBLE, so hidden buttons leave no gap.
        findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected Activity getActivity() {
        return this;
    }
}
