/*
 * Prints one fixed receipt through PrinterUtils.printReceipt into a Printer, then searches the
 * printer's transcript for expected text lines. The two tests differ only in the company address;
 * the null address checks that the name and the closing line are still printed.
 */
package ru.dallavio.lib;

import static org.junit.Assert.assertTrue;

import com.datecs.api.printer.Printer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The receipt as the DPP-250 prints it (the Datecs stand-in's transcript). */
@RunWith(RobolectricTestRunner.class)
public class PrinterUtilsTest {

    private static String receipt(String companyAddress) throws Exception {
        Printer printer = new Printer();
        // Apart from the address, every argument is fixed, and many of them are null, so each test
        // exercises only the address difference.
        PrinterUtils.printReceipt(printer, null, null, "КАССОВЫЙ ЧЕК", "Кофейня", companyAddress, null, "7701234567", null, "Visa",
                "150.00", "0.00", 0, null, null, "Кофе", "05.03.24 14:07", "#1", 1, new String[]{"ФН 9999078900001001"}, null);
        return printer.transcript.toString();
    }

    @Test
    public void theFiscalLinesAndTheThanksPrintInCyrillic() throws Exception {
        String printed = receipt("Москва");
        // The fiscal line passed in as a one-item array must appear right after the ФП header
        // line.
        assertTrue(printed, printed.contains("============ ФП ============\nФН 9999078900001001\n"));
        assertTrue(printed, printed.contains("Спасибо за покупку!\n"));
    }

    @Test
    public void aMerchantWithNoAddressGetsItsReceipt() throws Exception {
        String printed = receipt(null);
        // With no address, the company name line must still be printed.
        assertTrue(printed, printed.contains("Кофейня\n"));
        assertTrue(printed, printed.contains("Спасибо за покупку!\n"));
    }
}
