/*
 * Fetches receipt data from the server and routes to the next page. create() chooses between two
 * ReportService requests through the arguments it passes to execute, and sendToService issues the
 * matching one. successResult stores a fetched receipt in the intent under receipt4print;
 * errorResult shows the server message. The entry point, the fiscalization option and the intent
 * extras then decide whether to print, send, or return a result to the caller.
 */
package ru.drarelor.merchant.view.pages.print;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.DoOption;
import ru.drarelor.merchant.business.domain.EntryPoint;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.print.Receipt4Print;
import ru.drarelor.merchant.business.domain.print.Receipt4PrintResponse;
import ru.drarelor.merchant.business.domain.print.ReceiptType;
import ru.drarelor.merchant.business.services.ReportService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.PaymentTypeConverter;
import ru.drarelor.merchant.utils.SystemTools;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.pages.secure.HashStore;

public class GenerateReceiptActivity extends AAsyncActivity {


	/**
	 * Both progress hooks are left empty, so progress calls show nothing on this page.
	 */
	@Override
	public void showProgress() {
	}

	@Override
	public void dismissProgress() {
	}

	@Override
	protected void create() {
		Logger.log("GenerateReceiptActivity - create");
		// The cash-register flag makes execute pass an argument, which sendToService reads as a
		// request for the receipt4Print variant with description and sum.
		if (getResources().getBoolean(R.bool.use_4_cash_register)) {
			execute(true);
		}else{
			execute();
		}
	}

	@Override
	protected String getTopBarTitle() {
		return getString(R.string.generation_receipt);
	}

	@Override
	protected int getLayout() {
		return R.layout.wait_act;
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	public ResponseBase sendToService(Object... args) {
		ResponseBase response;
		// Any argument selects this branch, and its value is not read. A missing sum extra becomes
		// 0 before formatting.
		if (args != null && args.length > 0) {
			response = new ReportService(getActivity())
					.receipt4Print(getIntent().getStringExtra(Extras.paymentId), settings.getDeviceId(), HashStore.getHash(getActivity()),
							getIntent().getStringExtra(Extras.desc),
							SystemTools.doubleFormat(getIntent().getDoubleExtra(Extras.sum, 0)),
							true);
		} else {
			// An explicit receiptType extra wins; otherwise the type is derived from the payment
			// type extra. The last argument flags API3 launches.
			ReceiptType receiptType = null;
			if(getIntent().hasExtra("receiptType")){
				receiptType = (ReceiptType) getIntent().getSerializableExtra("receiptType");
			}
			if(receiptType == null){
				PaymentType paymentType = (PaymentType) getIntent().getSerializableExtra(Extras.paymentType);
				receiptType = PaymentTypeConverter.get(paymentType, false);
			}
			 response = new ReportService(getActivity())
					.receipt4print(getIntent().getStringExtra(Extras.paymentId), settings.getDeviceId(), HashStore.getHash(getActivity()), receiptType,
							def.entryPoint == EntryPoint.API3);
		}
		return response;
	}

	@Override
	public void errorResult(final ResponseBase response) {
		final APIResult result = response.result != null ? response.result : APIResult.unknown_error;
		Alert.show(getString(R.string.error), response.result != null ? response.result.text : getString(R.string.unknown_error), getString(R.string.ok), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (def.entryPoint == EntryPoint.API3) {
					Logger.log("APIv3 - can not get OFD receipt");
					// Like the message above, these branches fall back to unknown_error when the
					// response carries no result.
					setResult(result.code, getIntent());
					getActivity().finish();
				} else if (getIntent().hasExtra("packageName")) {
					Receipt4Print receipt4Print = new Receipt4Print();
					receipt4Print.errorMessage = result.text;
					getIntent().putExtra("receipt4print", receipt4Print);
					setResult(APIResult.success.code, getIntent());
					getActivity().finish();
				} else {
					setResult(result.code, getIntent());
					getActivity().finish();
				}
			}
		}, getActivity());
	}

	@Override
	public void successResult(final ResponseBase response) {
		Logger.log("GenerateReceiptActivity - successResult");
		// Exact class match, so a subclass of Receipt4PrintResponse would not be read here.
		if (response.getClass() == Receipt4PrintResponse.class) {
			Logger.log("got Receipt4PrintResponse");
			Receipt4Print receipt4Print = ((Receipt4PrintResponse) response).receipt4Print;
			if (receipt4Print != null) {
				getIntent().putExtra("receipt4print", receipt4Print);
			}
		}
		// Reads the extra back, so an extra left from the launching intent is used when the
		// response carried none. If neither exists, it is null.
		Receipt4Print receipt4Print = getIntent().getParcelableExtra("receipt4print");
		Logger.log(String.valueOf(receipt4Print));
		// API3 without fiscalization goes to the print-or-send page with a card receipt type. API2
		// with local fiscalization returns success at once, and every other case opens the print
		// page.
		if (def.entryPoint == EntryPoint.API3 && def.fiscalization == DoOption.DoNot) {
			Logger.log("gonna send receipt");
			ViewLocator.goToPrintOrSendReceipt(this, intent, false, false, ReceiptType.card, null);
		}else if(def.entryPoint == EntryPoint.API2 && getIntent().getBooleanExtra(Extras.isLocalFiscalization, false)){
			setResult(APIResult.success.code, getIntent());
			getActivity().finish();
		}else {
			ViewLocator.goToPrintReport(getActivity());
		}
	}
}
