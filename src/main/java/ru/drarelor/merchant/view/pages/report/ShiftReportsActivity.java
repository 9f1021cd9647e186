/*
 * Fetches the shift list once on create through the async base class and shows it without any
 * progress dialog. Each row's text comes from TO.convert, and a tap hands that shift's start time
 * to the Z report print screen.
 */
package ru.drarelor.merchant.view.pages.report;

import android.app.Activity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.ViewLocator;
import ru.drarelor.merchant.business.TO;
import ru.drarelor.merchant.business.domain.ResponseBase;
import ru.drarelor.merchant.business.domain.report.Shift;
import ru.drarelor.merchant.business.domain.report.ShiftReportsResponse;
import ru.drarelor.merchant.business.services.ReportService;
import ru.drarelor.merchant.view.async.AAsyncActivity;
import ru.drarelor.merchant.view.pages.secure.HashStore;

/**
 * List of closed shifts (Z reports) from the server; picking one prints its Z report again.
 */
public class ShiftReportsActivity extends AAsyncActivity {

	private ArrayList<Shift> shifts;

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
		return getString(R.string.history_shift);
	}

	@Override
	protected int getLayout() {
		return R.layout.payments;
	}

	@Override
	protected Activity getActivity() {
		return this;
	}

	@Override
	public ResponseBase sendToService(Object... params) {
		// HashStore.getHash may decrypt the hash from this screen's Pin or Pin2 extra when none is
		// kept in memory, and gives null when neither is there.
		return new ReportService(getActivity()).getZReport(settings.getDeviceId(), HashStore.getHash(getActivity()));
	}

	@Override
	public void successResult(ResponseBase response) {
		// Keeping the list in a field lets the click handler look up the tapped shift by the row's
		// position.
		shifts = ((ShiftReportsResponse) response).shifts;
		ListView list = findViewById(R.id.listView);
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, TO.convert(shifts)));
		list.setOnItemClickListener((parent, view, position, id) -> ViewLocator.goToPrintZReport(getActivity(), shifts.get(position).startDateTime));
	}
}
