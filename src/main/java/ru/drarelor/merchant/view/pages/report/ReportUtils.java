package ru.drarelor.merchant.view.pages.report;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;

import ru.drarelor.merchant.business.domain.report.Report;
import ru.drarelor.merchant.utils.SystemTools;

/**
 * Turns a shift report into the lines the receipt printer prints.
 */
public class ReportUtils {

	/**
	 * A pair (shift and its number), a single line (when the report was made), then pairs of
	 * label and sum.
	 */
	public static ArrayList<String> generateCloseReport(Context context, Report report) {
		// The total is sales minus refunds: 1500 and 200 give 1300 before formatting. The printer
		// relies on the pair, single line, pair layout.
		return new ArrayList<String>(Arrays.asList("СМЕНА №", String.valueOf(report.shiftNumber),
				SystemTools.formatDate(report.dateTime.getTime()),
				"ПРОДАЖИ:", SystemTools.doubleFormat(report.salesAmount) + "р.",
				"ВОЗВРАТЫ:", SystemTools.doubleFormat(report.refundsAmount) + "р.",
				"ИТОГО:", SystemTools.doubleFormat(report.salesAmount - report.refundsAmount) + "р."));
	}
}
