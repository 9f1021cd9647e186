/*
 * A help menu where each row's click listener passes a fixed position to onItemClick. That method
 * turns the position into an intent: one of three web pages shown in WebBrowserActivity with a
 * title and URL, the about screen, or a payment screen flagged as a demo. The demo row exists only
 * when the layout defines a "demoPayment" id.
 */
package ru.drarelor.merchant.view.pages.help;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.drarelor.merchant.IApp;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.RequestHelper;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.view.ALocationActivity;
import ru.drarelor.merchant.view.pages.web.WebBrowserActivity;

public class HelpActivity extends ALocationActivity {
    @Override
    protected void create() {
        findViewById(R.id.instructionsMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(0);
            }
        });

        findViewById(R.id.rulesMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(1);
            }
        });

        findViewById(R.id.faqMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(2);
            }
        });

        findViewById(R.id.aboutMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onItemClick(3);
            }
        });

        // The demo row is looked up by name at runtime. getIdentifier returns 0 when no such id
        // exists, and the listener is set only when both the id and its view are found.
        int demoPaymentId = this.getResources().getIdentifier("demoPayment", "id", this.getPackageName());
        if (demoPaymentId > 0) {
            View demoPaymentView = findViewById(demoPaymentId);
            if (null != demoPaymentView) {
                demoPaymentView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onItemClick(4);
                    }
                });
            }
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.help_menu;
    }

    /**
     * Positions 0 to 2 build a browser bundle for instructions, rules and FAQ, using the title
     * resource and the URL from RequestHelper. Position 3 opens AboutAppActivity and position 4
     * opens the payment screen. The listeners in create pass only these five values.
     */
    public void onItemClick(int position) {
        Class clazz = null;
        Bundle data = null;

        if (position == 0) {
            data = this.createBrowserBundle(getString(R.string.instructions_title), RequestHelper.HELP_INSTRUCTIONS_URL(getApplicationContext()));
            clazz = WebBrowserActivity.class;
        } else if (position == 1) {
            data = this.createBrowserBundle(getString(R.string.rules_title), RequestHelper.HELP_RULES_URL(getApplicationContext()));
            clazz = WebBrowserActivity.class;
        } else if (position == 2) {
            data = this.createBrowserBundle(getString(R.string.faq_title), RequestHelper.HELP_FAQ_URL(getApplicationContext()));
            clazz = WebBrowserActivity.class;
        } else if (position == 3) {
            clazz = AboutAppActivity.class;
        } else if (position == 4) {
            // The payment activity class comes from the application's intent creator, not from a
            // class named in this file.
            clazz = ((IApp) getApplication()).getIIntentCreator().getMakePayment(this.getActivity());
        }


        Intent intent = new Intent(this, clazz);
        if (data != null) {
            intent.putExtras(data);
        }
        // Only the demo row adds the demo flag. The web pages get their title and URL extras from
        // the bundle instead.
        if (position == 4) {
            intent.putExtra(Extras.demo, true);
        }
        this.getActivity().startActivity(intent);
    }

    /**
     * Packs the page title and URL under the keys "title" and "url", which onItemClick copies into
     * the intent as extras.
     */
    private Bundle createBrowserBundle(String title, String url) {
        Bundle data = new Bundle();
        data.putString("title", title);
        data.putString("url", url);
        return data;
    }

    @Override
    protected String getTopBarTitle() {
        return getString(R.string.help);
    }

    @Override
    protected Activity getActivity() {
        return this;
    }
}
