/*
 * Base class for the app's screens. onCreate takes the Def from the intent, or builds a default
 * one and puts it back into the intent. It then creates Settings, applies orientation, sets the
 * subclass layout, calls create() and wires the home and language buttons if the layout has them.
 * The menu, pay and card-reader screens also ask for a reader type when none is stored. While in
 * the foreground, each screen registers with the IApp stack and reports touches to it. The pay,
 * card-reader, signature and receipt screens also start the IApp schedule killer, which onPause
 * stops again.
 */
package ru.drarelor.merchant.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.StringWriter;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.DefaultValue;
import ru.drarelor.merchant.IApp;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.Def;
import ru.drarelor.merchant.business.domain.reader.ReaderType;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.LocaleTools;
import ru.drarelor.merchant.utils.OrientationTools;
import ru.drarelor.merchant.utils.Settings;
import ru.drarelor.merchant.view.components.dialogs.Chooser;
import ru.drarelor.merchant.view.pages.bill.PayActivity;
import ru.drarelor.merchant.view.pages.bill.ReceiptActivity;
import ru.drarelor.merchant.view.pages.bill.SignatureActivity;
import ru.drarelor.merchant.view.pages.external_api.ExternalQuery;
import ru.drarelor.merchant.view.pages.reader.CardReaderActivity;
import ru.drarelor.merchant.view.pages.reader.CardReaderTestActivity;
import ru.drarelor.merchant.view.pages.settings.ReaderArrayAdapter;

public abstract class AActivity extends SecureBoundActivity {

	protected Def def;
	protected Intent intent;
	protected Settings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		
		intent = getIntent();
		def = (Def) intent.getParcelableExtra("def");
		// A missing Def is replaced with the default and written back into the intent, so later
		// reads of the intent and refresh() restarts carry it.
		if (def == null) {
			Logger.log("!Def recreated!");
			def = ViewLocator.defaultDef(getApplicationContext());
			intent.putExtra("def", def);
		}
		// Settings must exist before updateView, because the orientation change reads it.
		settings = new Settings(getApplicationContext());

		updateView();

		setContentView(getLayout());

		create();

		int id;

		// Both buttons are looked up by resource name because not every layout has them; an id of
		// 0 means the resource does not exist, and a null view means this layout lacks it.
		id = getResources().getIdentifier("btnHome", "id", getPackageName());
		if (id > 0 && findViewById(id) != null) {
			findViewById(id).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					goHome();
				}
			});
		}

		id = getResources().getIdentifier("btnChangeLang", "id", getPackageName());
		if (id > 0 && findViewById(id) != null) {
			// The language button works only when a subclass returns a class from
			// getClassActivity; with the default null it gets no listener. The refresh restarts
			// that class with the current intent.
			final Class aClass = getClassActivity();
			if (aClass != null) {
				findViewById(id).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LocaleTools.change(getActivity());
						ViewLocator.refresh(getActivity(), intent, aClass);
					}
				});
			}
		}

		// A stored reader type of -1 means none has been chosen yet, so these screens prompt for
		// one on every create until a choice is saved.
		if((this instanceof  MenuActivity
				|| this instanceof PayActivity
				|| this instanceof CardReaderActivity
				|| this instanceof CardReaderTestActivity
		) && settings.getReaderType() == -1) {

			final ReaderType[] readerTypes = DefaultValue.getReaderTypes(getActivity());

			// With exactly one available reader type, it is saved without showing the chooser.
			if(readerTypes.length == 1) {

				setupReader(readerTypes[0].value());

			} else {

				final ReaderArrayAdapter adapterChooser = new ReaderArrayAdapter(getActivity(), readerTypes);

				Chooser.show(adapterChooser, getActivity().getString(R.string.reader_type_select), new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Bundle data = msg.getData();
						int index = data.getInt("index");
						Logger.log("Selected index " + index);
						// An index outside the array, such as -1, only logs, and the reader type
						// stays -1.
						if(index > -1 && readerTypes.length > index) {
							setupReader(readerTypes[index].value());
						} else {
							Logger.log("Cannot setup readerType. Selected index " + index);
						}

					}
				}, getActivity(), true);
			}
		}
	}

	/**
	 * Saves the type first. The drd50 reader then goes to the config screen, whose successful
	 * result onActivityResult keeps without finishing; every other type calls the
	 * successSetupReaderType hook, which is empty here.
	 */
	private void setupReader(int readerType) {
		new Settings(getActivity()).setReaderType(readerType);
		if(ReaderType.drd50.value() == readerType) {
			ViewLocator.goToConfigReader(getActivity(), false);
		} else {
			successSetupReaderType();
		}
	}

	protected void successSetupReaderType() {}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(this).activityStop(this);
	}

	@Override
	protected void onStart() {

		// initView runs before super.onStart on every start, including the first one after
		// onCreate.
		initView();
		
		if (settings != null)
			settings = new Settings(getApplicationContext());

		super.onStart();

		EasyTracker.getInstance(this).activityStart(this);

	}

	private void updateView() {
        // Signature screens are excluded from the orientation setting.
        if (!(this instanceof SignatureActivity)) {
		OrientationTools.change(getActivity(), settings);
		}
	}

	public boolean isInProgress() {
		return false;
	}

	@Override
	protected void onResume() {
		intent = getIntent();
		updateView();

		super.onResume();

		// The caption view is optional, like the buttons in onCreate; its text comes from the
		// subclass getTopBarTitle.
		int id = getResources().getIdentifier("caption", "id", getPackageName());
		if (id > 0 && findViewById(id) != null) {
			ViewBuilder.updateTitle((TextView) findViewById(id), getActivity(), getTopBarTitle(), new Settings(getActivity()));
		}
        ((IApp) getApplication()).addToStack(this);
        // Only payment-flow screens start the killer, but onPause stops it for every screen.
        if (this instanceof PayActivity || this instanceof CardReaderActivity || this instanceof SignatureActivity || this instanceof ReceiptActivity) {
            ((IApp) getApplication()).startScheduleKiller(this);
        }

    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        ((IApp) getApplication()).updateTouchTime();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onPause() {
        ((IApp) getApplication()).stopScheduleKiller(this);
        super.onPause();
    }

    protected void initView() {
	}

	protected void goHome() {
		ViewLocator.goHome(getActivity());
	}

	protected void nextStep() {
		goHome();
	}

	protected Class getClassActivity() {
		return null;
	}

	protected void setUpPin(String pin) {
		// The PIN is right here, so the wrong PINs counted from calling apps no longer hold.
		ExternalQuery.resetPinTries(getApplicationContext());
		// If the intent has no extras, a new bundle holding only the PIN is attached; otherwise
		// the PIN is added to the existing extras.
		if (intent.getExtras() == null){
			Bundle bundle = new Bundle();
			bundle.putString("Pin", pin);
			intent.putExtras(bundle);
		} else {
			intent.putExtra("Pin", pin);
		}
	}

	protected abstract void create();

	protected abstract Activity getActivity();

	protected abstract int getLayout();

	protected abstract String getTopBarTitle();

	protected void onActivityResultLog(int requestCode, int resultCode, Intent data) {
		StringWriter sw = new StringWriter();
		sw.write("onActivityResult ");
		sw.write(getClass().getCanonicalName());
		sw.write(" requestCode " + requestCode);
		// Requests started from a fragment carry its index in the upper 16 bits
		int fragmentId = (requestCode >> 16) & 0xFFFF;
		// Example: requestCode 131077 (0x20005) gives fragmentId 2 and originalRequest 5, logged
		// as "131077(2 + 5)"; a plain request such as 5 has fragmentId 0 and no brackets.
		int originalRequest = (requestCode) & 0xFFFF;
		if(fragmentId > 0) {
			sw.write("(");
			sw.write(String.valueOf(fragmentId));
			sw.write(" + ");
			sw.write(String.valueOf(originalRequest));
			sw.write(")");
		}
		sw.write(" resultCode " + resultCode);
		Logger.log(sw.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResultLog(requestCode, resultCode, data);
		// Only a successful return from the reader config screen leaves this screen open. Any
		// other result is copied to this screen's caller and the screen finishes, so a chain of
		// screens closes one by one back to the screen that started it.
		if(requestCode == ViewLocator.config_reader_result_code && resultCode == APIResult.success_config_reader.code) {
		} else {
			setResult(resultCode, data);
			finish();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		String name = getClass().getSimpleName();
		// Orientation changes are only logged here; any other orientation value logs nothing.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Logger.log("orientation changed to landscape " + name);
		} else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
			Logger.log("orientation changed to portrait " + name);
		}
    }

}
