package ru.drarelor.merchant.view.pages.print;

/**
 * Prints a Z report of a past shift, taken from the receipt4print extra, the same way as the
 * shift-close report.
 */
public class PrintZReportActivity extends CloseShiftActivity {
}
