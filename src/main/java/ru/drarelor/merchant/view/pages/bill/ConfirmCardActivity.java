/*
 * Shows the sum, description, card icon and read-only last digits so the user can compare them
 * with the card presented. The match button, labelled "continue" for chip cards, passes the intent
 * unchanged to the auth screen. The not-match button, labelled "cancel" for chip cards, either
 * returns dont_use_card straight to an API3 caller or opens a confirmation alert that is given the
 * goHome handler. That handler returns dont_use_card to an external caller or goes home.
 */
package ru.drarelor.merchant.view.pages.bill;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.bill.CardType;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.ALocationActivity;
import ru.drarelor.merchant.view.components.dialogs.ConfirmAlert;
import ru.drarelor.merchant.view.components.fields.IInput;

public class ConfirmCardActivity extends ALocationActivity {

    /**
     * When the handler gets a message, it posts the navigation to run on a later pass of the
     * message queue instead of running it immediately.
     */
    private Handler goHome = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // переход откладывается до следующей обработки очереди сообщений
            post(new Runnable() {
                @Override
                public void run() {
                    // A packageName extra marks an external caller, which receives dont_use_card;
                    // otherwise the user is taken home.
                    if (getIntent().hasExtra("packageName")) { finishDontUse(); }
                    else { goHome(); }
                }
            });
        }
    };

    @Override
    protected void create() {
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            Logger.log("ConfirmCardActivity bundle is null");
        }
        else {
            // A missing sum reads as 0.0 and a missing card type as 0.
            Double sum = bundle.getDouble(Extras.sum, 0);
            String description = bundle.getString(Extras.desc);
            String cardNumber = bundle.getString(Extras.lastDigits);
            int cardType = bundle.getInt(Extras.cardType, 0);

            // Same lookup by name as elsewhere: a layout without the view is skipped, and the sum
            // is followed by the R.string.r suffix.
            int id = getActivity().getResources().getIdentifier("sumView", "id", getActivity().getPackageName());
            if (id > 0) {
                if (findViewById(id) != null)
                    ((TextView) findViewById(id)).setText(SystemTools.doubleFormat(sum) + " " + getString(R.string.r));
            }

            id = getActivity().getResources().getIdentifier("descView", "id", getActivity().getPackageName());
            if (id > 0) {
                if (findViewById(id) != null)
                    ((TextView) findViewById(id)).setText(description);
            }

            ((ImageView) findViewById(R.id.iconView)).setImageResource(CardType.getImageResource(cardType));

            ((IInput) findViewById(R.id.lastDigitsView)).setValue(cardNumber);
            ((IInput) findViewById(R.id.lastDigitsView)).setEditable(false);

            // isChip changes only the button labels; the click actions are the same either way.
            final boolean isChip = getIntent().getBooleanExtra("isChip", false);
            ((Button) findViewById(R.id.btnMatch)).setText(isChip ? getString(R.string.continue_cap) : getString(R.string.match));
            ((Button) findViewById(R.id.btnNotMatch)).setText(isChip ? getString(R.string.canceling) : getString(R.string.not_match));

            findViewById(R.id.btnMatch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewLocator.goToAuth(getActivity(), getIntent());
                }
            });
            findViewById(R.id.btnNotMatch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // EntryPoint.API3 -- сразу возвращаем результат вызывающему,
                    // иначе -- запрашиваем подтверждение
                    if (def.entryPoint == EntryPoint.API3) { finishDontUse(); }
                    else {
                        ConfirmAlert.show(
                            getString(R.string.attention),
                            getString(R.string.dont_use_card),
                            getString(R.string.ok),
                            null,
                            goHome, null,
                            getActivity()
                        );
                    }
                }
            });
        }
    }

    /**
     * Returns dont_use_card together with the current intent, then closes the screen.
     */
    private void finishDontUse() {
        setResult(APIResult.dont_use_card.code, getIntent());
        finish();
    }

    @Override
    protected String getTopBarTitle() {
        // The demo title depends only on the demo extra being present.
        return getIntent().getExtras().containsKey(Extras.demo) ? getString(R.string.demo_payment) : getString(R.string.payment);
    }

    @Override
    protected int getLayout() {
        return R.layout.confirm_card;
    }

    @Override
    protected Activity getActivity() {
        return this;
    }
}
