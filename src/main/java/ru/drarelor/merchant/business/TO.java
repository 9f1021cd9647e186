/*
 * Builds one display line per shift report: "#", the shift number, then the formatted start and
 * end dates, separated by spaces. Null or empty input gives an empty list.
 */
package ru.drarelor.merchant.business;

import java.util.ArrayList;

import ru.drarelor.merchant.business.domain.report.Shift;
import ru.drarelor.merchant.utils.SystemTools;

public class TO
{
	public static ArrayList<String> convert(ArrayList<Shift> zReports)
	{
		ArrayList<String> res;
		if(zReports == null || zReports.size() == 0)
		{
			res = new ArrayList<String>();
		}
		else
		{
			res = new ArrayList<String>();
			for(Shift zReport : zReports)
			{
				res.add("#" + zReport.shiftNumber + " " + SystemTools.formatDate(zReport.startDateTime.getTime()) + " " + SystemTools.formatDate(zReport.endDateTime.getTime()));
			}
		}
		return res;
	}
}
