/*
 * Requests a report from the server according to the reportType extra and opens the print page
 * with it. sendToService maps the extra to a close-shift, X-report or Z-report request.
 * successResult stores the returned report under receipt4print, the key CloseShiftActivity.print
 * reads, and errorResult shows the server message before finishing with its code.
 */
package ru.drarelor.merchant.view.pages.print;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import java.util.Date;

import ru.drarelor.api.APIResult;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.report.CloseShiftResponse;
import ru.drarelor.merchant.business.domain.report.ReportResponse;
import ru.drarelor.merchant.business.services.ReportService;
import ru.drarelor.merchant.common.Extras;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.components.dialogs.Alert;
import ru.drarelor.merchant.view.pages.secure.HashStore;

public class GenerateReportActivity extends AAsyncActivity {

	/**
	 * Empty, so progress calls show nothing on this page.
	 */
	@Override
	public void showProgress() {}

	@Override
	public void dismissProgress() {}

	@Override
	protected void create() {
		execute();
	}

	@Override
	protected String getTopBarTitle() {
		return getString(R.string.generation_report);
	}

	@Override
	protected int getLayout() {
		return R.layout.wait_act;
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	protected ResponseBase response = null;

	@Override
	public ResponseBase sendToService(Object... args) {
		ResponseBase response = null;
		Logger.log("report will be " + getIntent().getStringExtra(Extras.reportType));
		// close_shift and x_report use the current time, while z_report uses the dateTime extra.
		// Any other value leaves the response null.
		PrintedReceiptType prt = PrintedReceiptType.fromString(getIntent().getStringExtra(Extras.reportType));
		Logger.log("converted " + prt);
		if (PrintedReceiptType.close_shift.equals(prt)) {
			response = new ReportService(getApplicationContext()).closeShift(settings.getDeviceId(), HashStore.getHash(getActivity()), new Date());
		} else if (PrintedReceiptType.x_report.equals(prt)) {
			response = new ReportService(getActivity()).printXReport(settings.getDeviceId(), HashStore.getHash(getActivity()), new Date());
		} else if (PrintedReceiptType.z_report.equals(prt)) {
			Date date = (Date) getIntent().getSerializableExtra(Extras.dateTime);
			response = new ReportService(getActivity()).printZReport(settings.getDeviceId(), HashStore.getHash(getActivity()), date);
		}
		return response;
	}

	@Override
	public void successResult(final ResponseBase response) {
		Logger.log("successResult " + response.status);
		// Both response types store their report under the same key, so the print page reads it
		// one way.
		if (response instanceof CloseShiftResponse) {
			CloseShiftResponse closeShiftResponse = (CloseShiftResponse) response;
			getIntent().putExtra("receipt4print", closeShiftResponse.report);
		} else if (response instanceof ReportResponse) {
			ReportResponse reportResponse = (ReportResponse) response;
			getIntent().putExtra("receipt4print", reportResponse.report);
		}
		goToPrint();

	}

	private void goToPrint() {
		ViewLocator.goToPrintReport(getActivity());
	}

	@Override
	public void errorResult(final ResponseBase response) {
		Logger.log("errorResult " + response.status);
		Alert.show(getString(R.string.error), response.result != null ? response.result.text : getString(R.string.unknown_error), getString(R.string.ok), new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Without a result in the response, the page finishes with unknown_error's code.
				setResult(response.result != null ? response.result.code : APIResult.unknown_error.code, getIntent());
				getActivity().finish();
			}
		}, getActivity());
	}

	@Override
	public void nextStep() {
		finishActivity();
	}

	/**
	 * Unlike APrintActivity's version there is no entry-point check. A packageName extra, or a
	 * missing goHome flag, ends with success; a set goHome flag goes home instead.
	 */
	protected void finishActivity() {
		if (getIntent().hasExtra("packageName")) {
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

}
