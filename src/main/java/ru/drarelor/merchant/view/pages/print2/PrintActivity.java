/*
 * Builds a printable receipt from the launching intent's extras, then prints it and steers the
 * user on from the printer's callbacks. create() fills receipt, receiptType and isRefund; each
 * onResume schedules doPrint() six seconds later, and onPause cancels it. The listener callbacks
 * success, error and inProgress reset the printInProgress and printed flags and show dialogs, and
 * those dialogs end in nextStep(). Whether a ready-made Receipt4Print came in decides which of
 * three printer calls doPrint makes.
 */
package ru.drarelor.merchant.view.pages.print2;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;

import ru.drarelor.api.APIResult;
import ru.drarelor.lib.print.CommonPrinterErrors;
import ru.drarelor.lib.print.IPrinterListener;
import ru.drarelor.lib.print.Receipt;
import ru.drarelor.lib.print.ReceiptItems;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.FiscalizationType;
import ru.drarelor.merchant.business.domain.order.Invoice;
import ru.drarelor.merchant.business.domain.print.Receipt4Print;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.PaymentTypeConverter;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.components.dialogs.ConfirmAlert;

public class PrintActivity extends AEcrActivity implements IPrinterListener {

	Receipt receipt;
	boolean printInProgress = false;
	boolean printed = false;
	boolean isRefund = false;
	Receipt4Print receipt4Print = null;

	ReceiptType receiptType = null;

	protected FiscalizationType fiscalizationType = null;

	@Override
	protected void create() {
		super.create();
		Logger.log("APrintActivity - create");

		Intent intent = getIntent();

		Button skipButton = (Button) findViewById(R.id.doNotPrintButton);
		if (skipButton != null) {
			skipButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.log("APrintActivity  - main cancel button");
					nextStep();
				}
			});
		}


		// When a complete receipt4print extra is present, the whole block below is skipped, so
		// receipt stays null and isRefund stays false, and doPrint prints receipt4Print instead.
		receipt4Print = getIntent().getParcelableExtra("receipt4print");
		PaymentType paymentType = (PaymentType)getIntent().getSerializableExtra(Extras.paymentType);
		receiptType = (ReceiptType)getIntent().getSerializableExtra("receiptType");
		// With no receiptType extra, the type is derived from the payment type; both extras may be
		// absent, so receiptType can still be null here.
		if(receiptType == null) receiptType = PaymentTypeConverter.get(paymentType, false);

		if(receipt4Print == null) {
			Logger.log("PrintActivity paymentType " + paymentType + " receiptType " + receiptType);
			// A missing payment type is inferred from the receipt type: cash, refundCash and
			// voidCash give cash, and any other non-null type gives card. For example, receiptType
			// refundCash with no paymentType extra yields PaymentType.cash.
			if(paymentType == null && receiptType != null) paymentType = ReceiptType.cash.equals(receiptType) || ReceiptType.refundCash.equals(receiptType) || ReceiptType.voidCash.equals(receiptType)? PaymentType.cash : PaymentType.card;

			if(paymentType == null) paymentType = PaymentType.card;

			// A refund receipt carries only the payment id, payment type and the refund sum; card
			// data, description and items are null and the deposit is 0.0.
			if (intent.hasExtra("refundSum")) {
				isRefund = true;
				Double sum = intent.getDoubleExtra("refundSum", 0);
				this.receipt = new Receipt(intent.getStringExtra(Extras.paymentId),
						null, null, paymentType, null,
						sum, 0.0, null);
			} else {
				isRefund = false;
				ArrayList<ReceiptItems> items = new ArrayList<>();
				getItems(intent, items);

				Double sum = intent.getDoubleExtra(Extras.sum, 0);
				Double deposit = intent.getDoubleExtra(Extras.deposit, 0);
				// For cash, a missing or zero deposit is treated as the exact sum paid. For
				// example, sum 500 with no deposit extra reads deposit 0, which becomes 500.
				if(PaymentType.cash.equals(paymentType) && deposit == 0) deposit = sum;
				this.receipt = new Receipt(intent.getStringExtra(Extras.paymentId),
						intent.getStringExtra(Extras.cardType),
						intent.getStringExtra(Extras.lastDigits),
						paymentType, intent.getStringExtra(Extras.descfull),
						sum, deposit, items);
			}
		}
	}

	/**
	 * The handler is static, so every instance shares it; onPause clears all of its pending
	 * runnables, not only this activity's.
	 */
	static final Handler handler = new Handler();

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume schedules a new attempt, including a return from the close-session screen;
		// the flags in doPrint stop a second job while one runs or after the receipt is printed.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				doPrint();
			}
		}, 6000l);
	}

	@Override
	protected void onPause() {
		handler.removeCallbacksAndMessages(null);
		super.onPause();
	}

	/**
	 * printInProgress blocks a second job while one is running. It is set only if a printer
	 * manager exists, and success or error resets it, which allows a retry; after a success,
	 * printed keeps the receipt from being printed again.
	 */
	private void doPrint() {
		if (!printInProgress && !printed) {
			startPrinterManager();
			if (printerManager != null) {
				if (receipt4Print != null) {
					printerManager.printCompleteRecepit(receiptType, receipt4Print);
				} else if (isRefund) {
					printerManager.printRefund(receipt);
				} else {
					printerManager.printBuy(receipt);
				}
				printInProgress = true;
			}
		}
	}


	/**
	 * Fills the caller's list. It adds one item per Invoice when an invoiceItems extra exists, so
	 * an empty invoice list adds nothing. Otherwise it adds a single item with the desc extra,
	 * quantity 1 and the full sum as its price.
	 */
	protected void getItems(Intent intent, ArrayList<ReceiptItems> items) {
		Logger.log("getItems - common");
		if (intent.hasExtra("invoiceItems")) {
			ArrayList<Invoice> invoices = intent.getParcelableArrayListExtra("invoiceItems");
			for (Invoice invoice : invoices) {
				items.add(new ReceiptItems(invoice.name, invoice.quantity, invoice.oneUnitCost));
			}
		}else{
			items.add(new ReceiptItems(intent.getStringExtra(Extras.desc), 1, intent.getDoubleExtra(Extras.sum, 0)));
		}
	}

	// IPrinterListener
	@Override
	public void success(String result) {
		Logger.log("APrintActivity - success " + result);
		printInProgress = false;
		printed = true;
		// If showing the alert throws, the exception is only logged and nextStep is not reached
		// from here, so the user stays on this screen.
		try{
			Alert.show(getString(R.string.attention), "Чек распечатан", getString(R.string.ok), new Handler() {
				public void handleMessage(Message msg) {
					nextStep();
				}
			}, getActivity());
		}catch (Exception e){
			Logger.log("ups...");
		}
		Logger.log("APrintActivity success: " + result);
	}


	@Override
	protected String getTopBarTitle() {
		return getString(R.string.printer);
	}

	@Override
	protected int getLayout() {
		return R.layout.print_print_act;
	}

	@Override
	protected Activity getActivity() {
		return this;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_SEARCH:
				return true;
			default:
				return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void error(int errorCode, String message) {
		Logger.log("APrintActivity  error: " + errorCode + " " + message);
		// Clearing the flag first lets each branch below retry through doPrint.
		printInProgress = false;

		if (errorCode == CommonPrinterErrors.EC_NEED_CONFIGURATION) {
			configurePrinter(message);
			return;
		} else if (errorCode == CommonPrinterErrors.EC_HARDWARE) {
			ConfirmAlert.show(getString(R.string.error), message, getString(R.string.another_attempt), getString(R.string.cancel), new Handler() {
				public void handleMessage(Message msg) {
					Logger.log("PrintActivity  - ok button");
					// Retries the same job; printed is still false, so doPrint accepts it.
					doPrint();
				}
			}, new Handler() {
				public void handleMessage(Message msg) {
					Logger.log("PrintActivity  - cancel button");
					nextStep();
				}
			}, getActivity());
			return;
		}else if (errorCode == CommonPrinterErrors.EC_NEED_CLOSE_SESSION) {
			ConfirmAlert.show(getString(R.string.error), message, getString(R.string.close_session), getString(R.string.cancel), new Handler() {
				public void handleMessage(Message msg) {
					Logger.log("APrintActivity  - ok button");
					// The close-session screen returns under close_session_result_code, which
					// onActivityResult turns into another doPrint call.
					ViewLocator.goToCloseSessionECR(getActivity(), getActivity().getIntent());
				}
			}, new Handler() {
				public void handleMessage(Message msg) {
					Logger.log("APrintActivity  - cancel button");
					nextStep();
				}
			}, getActivity());
			return;
		}

		// Error codes not handled above go to the base class handling.
		super.error(errorCode, message);

	}


	@Override
	protected void nextStep(){
		stopPrinterManager();
		// The payment type is read again from the raw extra, not from the value inferred in
		// create. With no paymentType extra, even a card receipt type ends in the finish branch
		// below.
		PaymentType paymentType = (PaymentType)getIntent().getSerializableExtra(Extras.paymentType);

		// Only a non-refund card payment goes on to the print-or-send receipt screen; cash,
		// refunds and a missing extra finish with a success result and return the original intent.
		if(!isRefund && paymentType != null && PaymentType.card.equals(paymentType)) {
			Logger.log("go to receipt...");
			ViewLocator.goToPrintOrSendReceipt(
					getActivity(),
					getIntent(),
					true,
					false,
					null,
					fiscalizationType);
		}else{
			Logger.log("go out...");
			this.setResult(APIResult.success.code, getIntent());
			getActivity().finish();
		}


	}

	@Override
	public void inProgress(String message) {

		Logger.log("APrintActivity inProgress " + message);
		// The progress view is looked up by name at run time, so a layout without
		// printProgressInfo silently skips the text update.
		int viewId = getActivity().getResources().getIdentifier("printProgressInfo", "id", getActivity().getPackageName());
		if(viewId>0 && findViewById(viewId)!=null){
			TextView text = (TextView)findViewById(viewId);
			text.setText(message);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if(requestCode == ViewLocator.close_session_result_code){
			Logger.log("strin printing after closing the session");
			doPrint();
		}else {
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
