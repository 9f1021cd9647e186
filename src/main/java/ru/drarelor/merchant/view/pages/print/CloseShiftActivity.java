/*
 * Prints the close-shift report passed in the receipt4print extra through the base class's
 * connect-then-print cycle, and after a successful print leaves through finishActivity().
 */
package ru.drarelor.merchant.view.pages.print;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.ArrayList;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.report.Report;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.components.notify.Notify;
import ru.drarelor.merchant.view.pages.report.ReportUtils;

public class CloseShiftActivity extends APrintActivity {

	@Override
	public void nextStep() {
		finishActivity();
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	protected void print() {
		Report report = getIntent().getParcelableExtra("receipt4print");
		this.setCurrentState(State.printing);

		final BitmapFactory.Options options = new BitmapFactory.Options();
		// Keeps the logo at its stored pixel size instead of scaling it for screen density.
		options.inScaled = false;
		final String namePrefix = "logo";

		// getIdentifier returns 0 when no drawable named logo_header exists, which leaves logo
		// null.
		final int resId = getResources().getIdentifier(namePrefix + "_header", "drawable", getPackageName());
		Bitmap logo = null;
		if (resId > 0) {
			logo = BitmapFactory.decodeResource(getActivity().getResources(), resId, options);
		}
		Logger.log(logo == null ? "logo is null" : "logo size " + logo.getHeight() + "x" + logo.getWidth());

		// Without a report only a notice appears and no print starts, so success() is not reached
		// from here.
		if (report == null) {
			Notify.showLong(getActivity(), "Отчет не загружен");
		} else {
			ArrayList<String> lines = ReportUtils.generateCloseReport(getApplicationContext(), report);
			this.printReport(logo, settings.getCompany(), settings.getCompanyAddress(), settings.getPhone(), settings.getINN(), lines);
		}
	}

	@Override
	protected boolean isReceiptLocal() {
		return false;
	}

	@Override
	protected String getTopBarTitle() {
		return this.getString(R.string.close_session_ofd);
	}

}
