/*
 * Final screen after a payment: shows the sum in bold, with the amount in a highlight colour, and
 * waits for the user to leave. Touching the screen or pressing search returns success to an
 * external caller when a packageName extra is present, and goes home otherwise. Back always
 * records success as the result and goes home.
 */
package ru.drarelor.merchant.view.pages.bill;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.ALocationActivity;

public class NotifyActivity extends ALocationActivity {

    @Override
    protected void create() {
        // The sum stays 0 when there are no extras or no sum key.
        double sum = 0;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey(Extras.sum)) {
            sum = bundle.getDouble(Extras.sum, 0);
        }

        ((TextView) findViewById(R.id.infoView)).setText(
                Html.fromHtml("<b>"
                        + getString(R.string.payment_on_sum)
                        + " <font color='" + getString(R.string.default_text_lighting) + "'>"
                        + SystemTools.doubleFormat(sum)

                        + "</font> " + getString(R.string.r)
                        + "<br/>" + getString(R.string.payment_on_sum_held2) + "</b>"),
                TextView.BufferType.SPANNABLE);
        // The string resource default_text_lighting is used as the font colour of the amount.
        findViewById(R.id.mainBox).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                finActivity();
                // Returning false leaves the touch unconsumed, so other handlers still see it.
                return false;
            }
        });
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.payment_finish);
    }

    @Override
    protected int getLayout() {
        return R.layout.notify_act;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }

    private void finActivity(){
        // вызов из внешнего приложения -- возвращаем ему результат,
        // иначе -- возврат на главный экран
        if (getIntent().hasExtra("packageName")) {
            setResult(APIResult.success.code, getIntent());
            finish();
        }
        else { goHome(); }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back records success but always goes home, whether or not packageName is
                // present.
                setResult(APIResult.success.code, getIntent());
                goHome();
                result = true;
                break;
            case KeyEvent.KEYCODE_SEARCH:
                finActivity();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
                break;
        }
        return result;
    }
}
