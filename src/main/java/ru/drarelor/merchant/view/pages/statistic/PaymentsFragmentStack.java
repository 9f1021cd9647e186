package ru.drarelor.merchant.view.pages.statistic;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.view.AActivity;

/**
 * Shows the payments list of the single type given by the Extras.type extra (refunds,
 * chargebacks, cash...) in one PaymentsFragment.
 */
public class PaymentsFragmentStack extends AActivity {

    private PaymentsFragment fragment;

    @Override
    protected void create() {
        // A missing packageName extra gives null to the fragment.
        fragment = PaymentsFragment.newInstance((StatisticType) getIntent().getSerializableExtra(Extras.type), getIntent().getStringExtra("packageName"));
        getSupportFragmentManager().beginTransaction().add(R.id.content, fragment).commit();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The fragment sees every touch first; the value returned stays the activity's own.
        fragment.dispatchTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The log gets the full code; for example 0x10003 is passed on as 3.
        onActivityResultLog(requestCode, resultCode, data);
        // The fragment index sits in the upper 16 bits; the fragment expects its own code.
        fragment.onActivityResult(requestCode & 0xFFFF, resultCode, data);
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.payments_menu);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_stack;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }
}
