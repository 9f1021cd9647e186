/*
 * Lets the user choose one of two register kinds and hands that choice to a DeviceListBox, which
 * searches for and connects to a device and reports back through the listener methods. Choosing a
 * kind hides the choice buttons and shows the device box; each onStart shows the choice again, and
 * each onStop destroys the box's work. After a successful connection the box's settings are saved,
 * and the screen closes once the user confirms the alert.
 */
package ru.drarelor.merchant.view.pages.print2;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import ru.drarelor.lib.print.view.DeviceListBox;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.ALocationActivity;
import ru.drarelor.merchant.view.components.dialogs.Alert;

public class SetupPrinterActivity extends ALocationActivity implements DeviceListBox.OnDeviceListListener {


	/**
	 * Request code for a Bluetooth pairing result; such results are consumed in onActivityResult
	 * without further action.
	 */
	private int REQUEST_PAIR_BLUETOOTH = 0xFE;

	private Button btnAtol;
	private Button btnShtrih;

	private LinearLayout disconnectedBox;
	private LinearLayout sortList;

	@Override
	protected void create() {
		Logger.log("APrintActivity - create");

		disconnectedBox = (LinearLayout)findViewById(R.id.disconnectedBox);
		sortList = (LinearLayout)findViewById(R.id.sortList);

		btnAtol = (Button) findViewById(R.id.btnAtol);
		btnShtrih = (Button) findViewById(R.id.btnShtrih);

		btnAtol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.log("clock on atol");
				gotSortClick("atol");
			}
		});

		btnShtrih.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.log("clock on shtrih");
				gotSortClick("shtrih");
			}
		});

	}

	/**
	 * Starts the device search with the chosen kind string and this activity as listener, then
	 * swaps the visible panel to the device box.
	 */
	private void gotSortClick(String sort) {
		Logger.log("gotSortClick " + sort);
		getBox().start(sort, this);
		sortList.setVisibility(View.GONE);
		disconnectedBox.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Returning to the screen always brings back the kind choice, so a search interrupted by
		// onStop has to be started again by a new click.
		sortList.setVisibility(View.VISIBLE);
		disconnectedBox.setVisibility(View.GONE);
	}


	@Override
	protected void onStop() {
		getBox().destroy();
		super.onStop();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResultLog(requestCode, resultCode, data);


		if (requestCode == REQUEST_PAIR_BLUETOOTH) {

		} else
			super.onActivityResult(requestCode, resultCode, data);
	}


	@Override
	public void success(String result) {
		Logger.log("SetupPrinterActivity - success " + result);

		// Settings are saved before the alert appears, so they persist even if the user never
		// presses OK.
		getBox().saveECRSettings();

		Alert.show(getString(R.string.attention), "Фискальный регистратор настроен", getString(R.string.ok), new Handler() {
			public void handleMessage(Message msg) {

				finish();
			}
		}, getActivity());
	}

	@Override
	public void info(String message, Handler handler) {
		Alert.show(getString(R.string.attention), message, getString(R.string.ok), handler, getActivity());
	}

	@Override
	public void inProgress(String message) {
		Logger.log("SetupPrinterActivity - inProgress " + message);
	}


	/**
	 * The box is looked up on every call rather than kept in a field, so every use depends on
	 * deviceListBox being in the current layout.
	 */
	DeviceListBox getBox(){
		return ((DeviceListBox)findViewById(R.id.deviceListBox));
	}


	@Override
	protected String getTopBarTitle() {
		return getString(R.string.connect_ecr_short);
	}

	@Override
	protected int getLayout() {
		return R.layout.setup_printer_act;
	}

	@Override
	protected Activity getActivity() {
		return this;
	}



	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The search key is consumed so it does nothing on this screen; all other keys get the
		// default handling.
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}
}
