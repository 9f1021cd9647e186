/*
 * Main menu screen built on the base activity. create() attaches ViewLocator navigation to the
 * payment, history, settings and help items. It also wires the periodic write-off and catalog
 * items, which are found by name and may not be in the layout. The top bar shows the company from
 * Settings. Back asks IApp to kill the app. Child results are only logged, so the menu never
 * finishes the way the base class would.
 */
package ru.drarelor.merchant.view;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import ru.drarelor.merchant.IApp;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;

public class MenuActivity extends ALocationActivity {

	@Override
	protected void create() {

        findViewById(R.id.paymentMenu).setOnClickListener(new View.OnClickListener() {

			@Override
            public void onClick(View arg0) {
                ViewLocator.goToMakePayment(getActivity());
            }
        });

        // Looked up by name because the periodic and catalog items exist only in some layouts;
        // missing ones are skipped without error.
        int periodicResId = getActivity().getResources().getIdentifier("periodicWriteOffMenu", "id", getActivity().getPackageName());
        if(periodicResId > 0) {
            View view = findViewById(periodicResId);
            if(view != null) {
                view.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        ViewLocator.goToPeriodicWriteOff(getActivity());
                    }
                });
            }
        }

		findViewById(R.id.historyMenu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
                ViewLocator.goToPaymentMenu(getActivity());
			}
		});

		int catalogResId = getActivity().getResources().getIdentifier("catalogMenu", "id", getActivity().getPackageName());
		if (catalogResId > 0) {
			View view = findViewById(catalogResId);
			if (view != null) {
				// The catalog item is hidden, not wired, for this package when the stored type
				// face is fiz.
				if (("ru.drarelor.yandex".equals(getPackageName()) && TypeFace.fiz.equals(settings.getTypeFace()))) {
					view.setVisibility(View.GONE);
				} else {
					view.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							ViewLocator.goToCatalog(getActivity());
						}
					});
				}
			}
		}

		findViewById(R.id.settingsMenu).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				ViewLocator.goToSettings(getActivity());
			}
		});

        findViewById(R.id.helpMenu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                ViewLocator.goToHelp(getActivity());
            }
        });
    }


	@Override
	protected String getTopBarTitle() {
		return settings.getCompany();
	}

	@Override
	protected int getLayout() {
		return R.layout.main_menu;
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
            // There is no return after kill, so the key still goes on to super.onKeyDown.
            case KeyEvent.KEYCODE_BACK:
                ((IApp)getApplication()).kill(null);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Overrides the base so that a returning child never makes the menu set a result and finish.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResultLog(requestCode, resultCode, data);
	}
}
