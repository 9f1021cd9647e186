/*
 * Drives a Bluetooth receipt printer through a connect-then-print cycle for its subclasses.
 * onStart obtains a PrinterManager, and onResume checks the adapter, asking the system to enable
 * Bluetooth when it is off. waitForDevice then checks that the configured printer is bonded,
 * starts a 50-second watchdog and calls tryConnect. PrinterManager answers through the listener
 * methods: connected() triggers the subclass's print(), while success(), error() and the watchdog
 * timeout each end the attempt with nextStep(), a retry dialog or finish(). The scheduler field
 * serves as the attempt-in-progress marker, and state mirrors the current phase in the status box.
 */
package ru.drarelor.merchant.view.pages.print;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ru.dallavio.lib.PrinterManager;
import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.ALocationActivity;
import ru.drarelor.merchant.view.components.dialogs.ConfirmAlert;
import ru.drarelor.merchant.view.components.notify.Notify;

/**
 * Page for printing receipt
 */

public abstract class APrintActivity extends ALocationActivity implements PrinterManager.OnPrinterListener {
	/**
	 * Passed as the cashier argument of each receipt printed through printReceipt.
	 */
	public static final String FAKE_CASHIER = "#1";
	/**
	 * Reset to false when an attempt begins, and set true on success, on error and on watchdog
	 * timeout.
	 */
	protected boolean printFinished = false;
	private PrinterManager printerManager;
	/**
	 * Non-null only while a watchdog runs; waitForDevice does nothing while it is set.
	 */
	CountDownTimer scheduler;
	/**
	 * Holds the last alert from waitForDevice or error(), so onPause can dismiss it.
	 */
	Dialog dialog;
	private State state;
	/**
	 * True between onStart and onStop; printReceipt only recreates the manager while this holds.
	 */
	protected boolean isActive = false;
	/**
	 * Request codes that onActivityResult uses to tell the Bluetooth-enable answer from the device
	 * answer.
	 */
	private static final int REQUEST_ENABLE_BT = 1301;
	private static final int REQUEST_DEVICE = 1302;
	protected enum State {
		disconnected, connected, connecting, printing
	}
	/**
	 * The user's answer returns to onActivityResult under REQUEST_ENABLE_BT, which calls
	 * waitForDevice again on RESULT_OK.
	 */
	private void enableBluetooth() {
		Logger.log("enableBluetooth");
		Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
		startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
	}

	/**
	 * Acts only when the state actually changes; the first call compares against a null field, so
	 * it always applies. The argument must be non-null because equals is called on it.
	 * Disconnected only reveals the status box and leaves the progress bar as it was, connecting
	 * and printing show the bar, and connected hides it.
	 */
	public void setCurrentState(State state){
		if(!state.equals(this.state)){
			/*current runtime status*/
			this.state = state;
			/*log*/
			Logger.log("Change state: "+this.state);
			/*make visible state rect*/
			final View stateRect = findViewById(R.id.connectedBox);
			stateRect.setVisibility(View.VISIBLE);
			/*binding to view*/
			if(!State.disconnected.equals(this.state)){
				if (State.connected.equals(this.state)) {
					findViewById(R.id.progressBarRenamed).setVisibility(View.GONE);
				} else if (State.connecting.equals(this.state)) {
					findViewById(R.id.progressBarRenamed).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.progressBarRenamed).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	protected int getLayout() {
		return R.layout.print_receipt_act;
	}

	@Override
	protected void create() {
		setCurrentState(State.disconnected);
		printFinished = false;
	}

	@Override
	protected void onPause() {
		try {
			// Dismissing can throw once the window is gone, so any exception here is ignored.
			if (dialog != null && dialog.isShowing()) {
				dialog.dismiss();
				dialog = null;
			}
		} catch (Exception e) {}
		super.onPause();
	}

	@Override
	protected void onStop() {
		Logger.log("APrintActivity - onStop");
		isActive = false;
		watchdogStop();
		// The manager is released on each stop and obtained again in onStart, so it is not usable
		// between onStop and the next onStart.
		printerManager.destroy();
		printerManager = null;
		super.onStop();
	}

	@Override
	protected void onResume() {
		Logger.log("APrintActivity - onResume");
		super.onResume();
		BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// A null default adapter means the device has no Bluetooth at all.
		if (bluetoothAdapter != null) {
			if (bluetoothAdapter.isEnabled()) {
				waitForDevice();
			} else {
				enableBluetooth();
			}
		} else {
			closePage();
		}
	}

	/**
	 * Returns success to the caller for API3 launches or when a packageName extra is present;
	 * otherwise the goHome extra chooses between going home and finishing with success.
	 */
	protected void finishActivity() {
		if (def.entryPoint == EntryPoint.API3) {
			setResult(APIResult.success.code, getIntent());
			getActivity().finish();
		} else if (getIntent().hasExtra("packageName")) {
			setResult(APIResult.success.code, getIntent());
			getActivity().finish();
		} else {
			if (getIntent().getBooleanExtra(Extras.goHome, false)){
				goHome();
			}else{
				setResult(APIResult.success.code, getIntent());
				getActivity().finish();
			}
		}
	}

	@Override
	protected void onStart() {
		Logger.log("APrintActivity - onStart");
		super.onStart();
		setCurrentState(State.disconnected);
		printerManager = PrinterManager.getInstance(this, getActivity());
		isActive = true;
	}

	@Override
	protected void onDestroy() {
		Logger.log("APrintActivity - onDestroy");
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResultLog(requestCode, resultCode, data);
		// Android delivers this before onResume, which also calls waitForDevice; the scheduler
		// guard there stops the second call from starting another connection while the first
		// attempt's watchdog runs.
		switch(requestCode){
			case REQUEST_ENABLE_BT : {
				Logger.log("AprintActivity onActivityResult - REQUEST_ENABLE_BT");
				if(resultCode == RESULT_OK){
					waitForDevice();
				} else {
					closePage();
				}
			}
			break;
			case REQUEST_DEVICE : {
				Logger.log("AprintActivity onActivityResult - REQUEST_DEVICE");
				// RESULT_OK marks the printer as connected without waiting for a PrinterManager
				// callback.
				if (resultCode == RESULT_OK) {
					setCurrentState(State.connected);
				} else {
					closePage();
				}
			}
			break;
			default: {
				Logger.log("AprintActivity onActivityResult - go to parents");
				super.onActivityResult(requestCode, resultCode, data);
			}
			break;
		}
	}



	protected abstract void print();

	protected abstract boolean isReceiptLocal();

	@Override
	public abstract void nextStep();

	/**
	 * Does nothing while a watchdog runs. A stored MAC of fewer than three characters counts as
	 * not configured, and a configured one must also be bonded to the adapter. If Bluetooth was
	 * switched off meanwhile, it asks to enable it and returns without starting the watchdog.
	 */
	private void waitForDevice() {
		Logger.log("APrintActivity - waitForDevice");
		if (scheduler == null) {
			printFinished = false;
			setCurrentState(State.connecting);
			String mac = settings.getDpp250();
			boolean dpp250found = mac != null && mac.length() > 2;
			if (dpp250found) {
				BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				if (bluetoothAdapter.isEnabled()) {
					BluetoothDevice device = bluetoothAdapter.getRemoteDevice(mac);
					dpp250found = device != null && device.getBondState() == BluetoothDevice.BOND_BONDED;
				}else{
					enableBluetooth();
					return;
				}
			}
			if (!dpp250found) {
				Logger.log("APrintActivity - DPP is not configured");
				try {
					if (dialog != null && dialog.isShowing()) {
						Logger.log("APrintActivity - dismiss the dialog");
						dialog.dismiss();
					}
				} catch (Exception e) {}
				// Connect opens the printer setup page with the current intent; escape skips
				// printing through nextStep().
				dialog = ConfirmAlert.show(getString(R.string.error), getString(R.string.dpp250_disconnected), getString(R.string.connect), getString(R.string.esc), new Handler() {
					@Override
					public void handleMessage(Message msg) {
						ViewLocator.goToConfigDpp250(getActivity(), getActivity().getIntent());
					}
				}, new Handler() {
					@Override
					public void handleMessage(Message msg) {
						nextStep();
					}
				}, getActivity());
				Logger.log("APrintActivity - end of alert");
			} else {
				// Started before tryConnect, so a connection that never reports back still ends in
				// the timeout dialog.
				watchdogStart();
				if(printerManager == null){
					printerManager = PrinterManager.getInstance(this, getActivity());
				}
				try {
					printerManager.tryConnect(mac);
				} catch (IOException e) {
					Logger.log(e);
				}
			}
		}
	}

	@Override
	public void connecting(){
		setCurrentState(State.connecting);
		Logger.log("APrintActivity - connecting");
	}

	@Override
	public void inProgress(final String message) {
		Logger.log("APrintActivity - inProgress");
		setCurrentState(State.printing);
	}

	@Override
	public void done() {
		Logger.log("APrintActivity - done");
	}

	/**
	 * The watchdog is stopped here, so another attempt can start and no second failure dialog
	 * follows.
	 */
	@Override
	public void error(final String message) {
		Logger.log("APrintActivity - error: " + message);
		watchdogStop();
		printFinished = true;
		// Another attempt calls waitForDevice again; cancelling calls finish() directly, so no
		// result is set on this path.
		dialog = ConfirmAlert.show(getString(R.string.error), getString(R.string.connect_failed), getString(R.string.another_attempt), getString(R.string.canceling), new Handler(){
			@Override
			public void handleMessage(Message msg) {
				waitForDevice();
			}
		}, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				finish();
			}
		}, getActivity());
	}

	@Override
	public void toast(final String message) {
		Logger.log("APrintActivity - toast: " + message);
		Notify.show(getActivity(), message);
	}

	@Override
	public void connected(Drawable image, String name) {
		Logger.log("APrintActivity - connected");
		setCurrentState(State.connected);
		((TextView) findViewById(R.id.tvPrinterName)).setText(name);
		((TextView) findViewById(R.id.tvPrinterName)).setCompoundDrawables(image, null, null, null);
		// Printing starts only from here, so each subclass's print() runs after PrinterManager has
		// reported a connection.
		print();
	}

	/**
	 * Falls back to card when the launching intent carries no receiptType extra.
	 */
	protected ReceiptType getTypeReceipt() {
		ReceiptType receiptType = (ReceiptType) getIntent().getSerializableExtra("receiptType");
		if (receiptType == null) {
			receiptType = ReceiptType.card;
		}
		return receiptType;
	}

	@Override
	public void success() {
		Logger.log("APrintActivity - success");
		watchdogStop();
		printFinished = true;
		Notify.show(getActivity(), getString(R.string.receipt_printed));

		// Leaves the page through the subclass's nextStep() after the printed notice.
		nextStep();
	}

	private void closePage() {
		Logger.log("closePage");

	}

	protected void printReceipt(Bitmap logo, Bitmap signature, String title, String company, String companyAddress, String phone, String inn, String offlineNum, String cardType,
								String sum, String vatSum, int vat, String deposit, String change, String desc, String dateTime,
								final String[] OFDPrintText, Bitmap QrCode) {
		Logger.log("printerManager.printReceipt start");
		// Recreates a released manager, but only while the page is active.
		if(printerManager == null && isActive){
			printerManager = PrinterManager.getInstance(this, getActivity());
		}
		// The receipt type is handed over in its value() form.
		printerManager.printReceipt(logo, signature, title, company, companyAddress, phone, inn, offlineNum, cardType,
									sum, vatSum, vat, deposit, change, desc, dateTime, APrintActivity.FAKE_CASHIER, getTypeReceipt().value(),
									OFDPrintText, QrCode);
		Logger.log("printerManager.printReceipt done");
	}

	protected void printReport(Bitmap logo, String sCompanyName, String sCompanyAddress, String sPhone, String sCompanyInn, ArrayList<String> lines) {
		Logger.log("printerManager.printReport start");
		printerManager.printReport(logo, sCompanyName, sCompanyAddress, sPhone, sCompanyInn, lines);
		Logger.log("printerManager.printReport done");
	}

/**********************************************ALL ABOUT WATCHDOG*********************************************/

	private synchronized void watchdogStart() {
		Logger.log("APrintActivity - watchdog - start");
		// Cancels any earlier timer first, so at most one watchdog counts down at a time.
		if (scheduler != null) {
			scheduler.cancel();
		}
		// The timer finishes after 50 seconds; the 40-second interval only drives the onTick log.
		scheduler = new CountDownTimer(TimeUnit.SECONDS.toMillis(50), TimeUnit.SECONDS.toMillis(40)) {

			@Override
			public void onTick(long millisUntilFinished) {
				Logger.log("APrintActivity - watchdog - onTick");
			}

			@Override
			public void onFinish() {
				Logger.log("APrintActivity - watchdog - onFinish");
				// The attempt is over, so another one may start.
				scheduler = null;
				try {
					Logger.log("yeeeee");
					printFinished = true;
					// Bluetooth is switched off before the alert, so a retry goes through
					// enableBluetooth and the REQUEST_ENABLE_BT result back into waitForDevice.
					BluetoothAdapter.getDefaultAdapter().disable();
					ConfirmAlert.show(getString(R.string.error), getString(R.string.connect_failed), getString(R.string.another_attempt), getString(R.string.canceling), new Handler(){
						@Override
						public void handleMessage(Message msg) {
							setCurrentState(State.disconnected);
							APrintActivity.this.enableBluetooth();
						}
					}, new Handler() {
						@Override
						public void handleMessage(Message msg) {
							nextStep();
						}
					}, getActivity());


				} catch (Exception e) {
					// Any failure while switching off Bluetooth or showing the alert is only
					// logged.
					Logger.log("shit...");
					Logger.log("CountDownTimer onFinish");
				}
			}
		};
		scheduler.start();
	}

	/**
	 * Does nothing when no timer runs; clearing the field lets waitForDevice start a new attempt.
	 */
	private synchronized void watchdogStop() {
		if (scheduler != null) {
			Logger.log("APrintActivity - watchdog - cancel");
			scheduler.cancel();
			scheduler = null;
		}
	}

}
