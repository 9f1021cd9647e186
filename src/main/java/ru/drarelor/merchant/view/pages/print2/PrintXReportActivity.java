/*
 * Prints an X report as soon as the screen is created, shows printer progress in a text view, and
 * closes the screen after the user confirms the success alert.
 */
package ru.drarelor.merchant.view.pages.print2;

import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import ru.drarelor.lib.print.IPrinterListener;
import ru.drarelor.merchant.R;
import ru.drarelor.merchant.common.logger.Logger;
import ru.drarelor.merchant.view.components.dialogs.Alert;

public class PrintXReportActivity extends AEcrActivity implements IPrinterListener {

	@Override
	protected void create() {
		super.create();
		// The print job starts straight after the base class set-up, with no delay and no guard
		// against starting it twice.
		printerManager.printXReport();
	}

	@Override
	protected String getTopBarTitle() {
		return getString(R.string.print_x_report);
	}

	@Override
	protected int getLayout() {
		return R.layout.close_session;
	}


	// IPrinterListener

	@Override
	public void success(String result) {
		Logger.log("PrintXReportActivity === success");
		info("Отчет напечатан");
		Alert.show(getString(R.string.attention),
				getString(R.string.report_printed),
				getString(R.string.ok), new Handler() {
					public void handleMessage(Message msg) {
						// Only the alert's OK closes the screen; the activity gives no result to
						// its caller.
						PrintXReportActivity.this.finish();
					}
				}, getActivity());
		Logger.log("PrintXReportActivity success: "+result);

	}


	@Override
	public void inProgress(String message) {
		Logger.log("CloseSessionActivity inProgress " + message);
		info(message);
	}


	private void info(String message){
		// The text view is found by name at run time; when closeInfoText is absent from the
		// layout, progress text is dropped without error.
		int viewId = getActivity().getResources().getIdentifier("closeInfoText", "id", getActivity().getPackageName());
		if(viewId>0 && findViewById(viewId)!=null){
			TextView text = (TextView)findViewById(viewId);
			text.setText(message);
		}
	}

}
