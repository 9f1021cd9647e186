/*
 * Asks the user to type a card's last digits and checks them against the digits passed in the
 * intent extras. A match forwards the same intent to authorization. A wrong four-digit entry is
 * counted in the intent, and after enough misses the user is sent home through the shared goHome
 * handler, which both failure dialogs use.
 */
package ru.telvoro.mpos.view.pages.reader;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import ru.telvoro.mpos.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.bill.CardType;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.view.AActivity;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.dialogs.ConfirmAlert;
import ru.drarelor.merchant.view.components.fields.IInput;
import ru.drarelor.merchant.view.components.fields.OnCodeInputListener;

public class ConfirmCardActivity extends AActivity {

	/**
	 * Posts goHome to this handler's own queue, so navigation runs only after the dialog's message
	 * has been handled.
	 */
	private Handler goHome = new Handler() {
		public void handleMessage(Message msg) {
			post(new Runnable() {

				@Override
				public void run() {
					goHome();
				}
			});
		};
	};

	@Override
	protected void create() {
		int icon = CardType.getImageResource(getIntent().getExtras()
				.getInt(Extras.cardType));
		// A resource id of zero or less means the card type has no logo, so the image is hidden.
		if (icon > 0) {
			((ImageView) findViewById(R.id.cardLogo)).setImageResource(icon);
		} else {
			findViewById(R.id.cardLogo).setVisibility(View.GONE);
		}
		IInput numberInput = ((IInput) findViewById(R.id.lastDigitsInput));
		numberInput.focus();
		numberInput.setCodeInputListener(new OnCodeInputListener() {

			@Override
			public void onChanged(String value) {
				// The exact match is tested first, so a correct entry never counts as a miss.
				// Mismatches are judged only once at least four characters are typed.
				if (value.equals(getIntent().getExtras().getString(
						Extras.lastDigits))) {
					match();
				} else if (value.length() >= 4) {
					int notMatchCount = getIntent().getExtras().getInt(
							Extras.notMatch);
					// The count starts at 0 when absent. Misses 1 and 2 store 1 and 2 and offer a
					// retry, and the third miss (count 2) ends the check.
					if (notMatchCount >= 2) {
						notMatch();
					} else {
						getIntent().putExtra(Extras.notMatch,
								notMatchCount + 1);
						notMatchTryAgain();
					}
				}

			}
		});
	}

	@Override
	protected String getTopBarTitle() {
		return getString(R.string.check_card);
	}

	@Override
	protected int getLayout() {
		return R.layout.confirm_card;
	}

	private void notMatch() {
		Alert.show(getString(R.string.attention),
				getString(R.string.not_match), getString(R.string.ok),
				goHome, getActivity());
	}

	private void notMatchTryAgain() {
		ConfirmAlert.show(getString(R.string.attention),
				getString(R.string.not_match_try_again),
				getString(R.string.repeat), getString(R.string.cancel),
				new Handler() {
					// Repeat clears the input for another try, while cancel goes home.
					public void handleMessage(Message msg) {
						((IInput) findViewById(R.id.lastDigitsInput)).clear();
					}
				}, goHome, getActivity());
	}

	private void match() {
		// Posting to the input view defers navigation until the listener callback has returned.
		findViewById(R.id.lastDigitsInput).post(new Runnable() {

			@Override
			public void run() {
				getIntent().getExtras();
				ViewLocator.goToAuth(getActivity(), getIntent());
			}
		});
	}

	@Override
	protected Activity getActivity() {
		return this;
	}
}
