/*
 * Extends the print flow for e-commerce payments. When the desc extra contains fields, a single
 * receipt item is built from them instead of the usual items. Once printing succeeds with
 * receipt4Print unset, execute() is called. sendToService then reads the printer's receipt info
 * and uploads the fiscal data through ReportService.putReceipt. successResult copies the
 * fiscalization type and completes through the parent's success, while errorResult and faultResult
 * log and defer to the parent.
 */
package ru.drarelor.merchant.view.pages.print2;

import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.drarelor.lib.print.ReceiptInfo;
import ru.drarelor.lib.print.ReceiptItems;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.services.ReportService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.PaymentType;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.utils.QrCodeFormat;
import ru.drarelor.merchant.view.pages.secure.HashStore;

public class EcommercePrintActivity extends PrintActivity{
	
	/**
	 * Set in sendToService and read in successResult. It stays null if the upload never ran.
	 */
	ReceiptInfo receiptInfo = null;
	
	@Override
	protected void getItems(Intent intent, ArrayList<ReceiptItems> items) {
		if (intent.hasExtra(Extras.desc) && QrCodeFormat.hasFields(intent.getStringExtra(Extras.desc))) {
			Logger.log("getItems - ecommerce");
			Double amount = intent.getDoubleExtra(Extras.sum, 0);
			LinkedHashMap<String, String> parsedDesc = QrCodeFormat.simpleParse(intent.getStringExtra(Extras.desc));
			String desc;
			// A DESC field wins. Otherwise the first parsed field is used, in insertion order
			// because the map is a LinkedHashMap. For fields A=x;B=y, the description is x.
			if (parsedDesc.containsKey("DESC")) {
				desc = parsedDesc.get("DESC");
			} else {
				String key = parsedDesc.keySet().iterator().next();
				desc = parsedDesc.get(key);
			}
			Logger.log("desc '" + desc + "' sum " + amount);
			// The whole payment becomes one item with quantity 1, priced at the sum extra (default
			// 0).
			items.add(new ReceiptItems(desc, 1, amount));
		} else {
			super.getItems(intent, items);
		}
	}
	 
	@Override
	public ResponseBase sendToService(Object... args) {
		ArrayList<ReceiptItems> items = new ArrayList<>();
		getItems(intent, items);
		Double amount = intent.getDoubleExtra(Extras.sum, 0);
		Double deposit = intent.getDoubleExtra(Extras.deposit, 0);
		PaymentType paymentType = (PaymentType) intent.getSerializableExtra(Extras.paymentType);
        // For cash with no deposit given, the deposit becomes the amount. For example, a sum of
        // 400 is sent with a deposit of 400 instead of 0.
        if (paymentType != null && PaymentType.cash.equals(paymentType) && deposit == 0) {
            deposit = amount;
	    }
		// Requires a live printerManager. The receipt info supplies the serial and the receipt
		// number sent below.
		receiptInfo = printerManager.getReceiptInfo();
		String fiscalizationNumber = receiptInfo.serial;
		// "n/a" is used as the fiscalization number when the serial is empty. The last argument
		// still passes the raw serial.
		if (fiscalizationNumber == null || fiscalizationNumber.isEmpty())
			fiscalizationNumber = "n/a";
		Logger.log("ReceiptInfo: " + receiptInfo);
		return new ReportService(getActivity()).putReceipt(
				getActivity().getIntent().getStringExtra(Extras.paymentId),
                settings.getDeviceId(), HashStore.getHash(getActivity()),
                fiscalizationNumber, settings.getFiscalizationType(),
				String.valueOf(receiptInfo.receiptNumber),
				amount, intent.getStringExtra(Extras.desc), deposit, receiptInfo.serial);
	}
	
	public void successResult(ResponseBase response) {
		if (receiptInfo != null) {
			fiscalizationType = receiptInfo.type;
		}
		// super.success goes to the parent's success, not the override below. So this path ends
		// there without calling execute() again.
		super.success("Success put fiscal data");
	}
	
	public void errorResult(ResponseBase response) {
		Logger.log("Error put fiscal data");
		super.errorResult(response);
	}
	
	public void faultResult(ResponseBase response) {
		Logger.log("fault put fiscal data");
		super.faultResult(response);
	}
	
	public void showProgress() {
		super.showProgress();
	}
	
	public void dismissProgress() {
		super.dismissProgress();
	}

	public void success(String message) {
		Logger.log("success!");
		// With no receipt4Print, the fiscal data is uploaded first through execute(). When
		// receipt4Print is set, the parent's success handling runs straight away.
		if (receipt4Print == null) {
			execute();
		} else {
			super.success(message);
		}
	}


}
