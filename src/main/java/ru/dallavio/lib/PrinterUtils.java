/*
 * Prints sales receipts, reports and shift-close slips on a Datecs printer. The public entry
 * points printReceipt and the two printReport overloads call the private section printers in a
 * fixed order, and the paper feed comes last. Before printing text, most sections reset the
 * printer and select code table 17. Each line of text goes through convert and is sent as
 * utf-16be, followed by a {br} tag. Layout assumes a 32-character line: toCenterIfPossible centres
 * text and printPair right-aligns a value. Each section returns true or throws, and its result is
 * only logged.
 */
package ru.dallavio.lib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.datecs.api.printer.Printer;

import java.io.IOException;
import java.util.ArrayList;

import ru.drarelor.merchant.common.logger.Logger;

public class PrinterUtils {

    // Shifts Cyrillic characters down so they land in the printer's code table
    public static StringBuilder convert(StringBuilder s)
    {
        int diff = 848;
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            if (c >= 'А') {
                s.setCharAt(i, (char)(c-diff));
            }
        }
        return s;
    }

    /**
     * Builds n spaces by filling a char array of '\0' values and replacing them. If n is negative,
     * the array allocation throws NegativeArraySizeException.
     */
    private static String nSpaces(int n)
    {
        return new String(new char[n]).replace("\0", " ");
    }

    /**
     * Prints a label and value on one 32-character line, with the value flush right. When the two
     * would not fit with at least one space between them, it prints the label on its own
     * left-aligned line and the value right-aligned on the next.
     */
    private static void printPair(Printer mPrinter, String s1, String s2) throws IOException
    {
        if (s1.length() + s2.length() + 1 > 32 ) {
            mPrinter.printTaggedText("{reset}{left}");
            mPrinter.printTaggedText(convert(new StringBuilder(s1)).toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");

            mPrinter.printTaggedText("{reset}{right}");
            mPrinter.printTaggedText(convert(new StringBuilder(s2)).toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");
        }
        else
        {
            mPrinter.printTaggedText("{reset}{left}");
            mPrinter.printTaggedText(convert(new StringBuilder(s1+ nSpaces(32-s1.length()-s2.length()) +s2)).toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");
        }
    }

    /**
     * Section order is logo, header, fiscal lines, signature, thank-you line, QR code, then feed.
     * The logo, signature and QR bitmaps are recycled once printed, so callers must not reuse them
     * afterwards. A failing section throws, and the later sections are not printed.
     */
    public static void printReceipt(Printer printer, Bitmap logo, Bitmap signature,
                                    String title, String company, String companyAddress, String phone, String inn,
                                    String offlineNum, String cardType,
                                    String sum, String vatSum, int vat, String deposit, String change,
                                    String desc, String dateTime, String cashier, int typeReceipt,
                                    String[] OFDPrintText, Bitmap QrCode
    ) throws Exception {

        boolean res = false;

        if (logo != null)
        {
            res = printLogo(printer, logo);
            Logger.log("printed logo " +res);
        }

        res = printHeader(printer, title, company, companyAddress, phone, inn, cardType, sum, vatSum, vat, deposit, change, desc, dateTime, cashier, typeReceipt, offlineNum);
        Logger.log("printed header "+ res);

        res = printFP(printer,offlineNum, OFDPrintText);
        Logger.log("printed footer "+ res);

        if (signature != null) {
            res = printSignature(printer,signature);
            Logger.log("printed signature " +res);
        }

        res = printEnd(printer);
        Log.d("2can","printed end "+res);

        if (QrCode != null)
        {
            res = printLogo(printer, QrCode);
            Logger.log("printed QrCode " + res);
        }

        printer.feedPaper(200); //PADDING AFTER


    }

    /**
     * Report with free-form lines, which printHeader lays out mostly as label/value pairs and ends
     * with a divider.
     */
    public static void printReport(Printer printer, Bitmap logo, String company, String companyAddress, String phone, String inn, ArrayList<String> lines) throws Exception {

        boolean res = false;

        if (logo != null)
        {
            res = printLogo(printer, logo);
            Logger.log("printed logo " +res);
        }

        res = printHeader(printer, company, companyAddress, phone, inn, lines);
        Logger.log("printed header "+ res);

        res = printFin(printer);
        Log.d("2can","printed fin "+res);

        printer.feedPaper(200); //PADDING AFTER

    }

    /**
     * Shift-close slip. The okpo string is printed verbatim and must not be null, since new
     * StringBuilder(null) throws.
     */
    public static void printReport(Printer printer, Bitmap logo, String company, String companyAddress, String phone, String inn, String okpo) throws Exception {

        boolean res = false;

        if (logo != null)
        {
            res = printLogo(printer, logo);
            Logger.log("printed logo " +res);
        }

        res = printCloseShiftHeader(printer, company, companyAddress, phone, inn, okpo);
        Logger.log("printed header "+ res);

        res = printFin(printer);
        Log.d("2can","printed fin "+res);

        printer.feedPaper(200); //PADDING AFTER

    }


    /**
     * title and company must be non-null because toCenterIfPossible reads their length. The
     * address, INN and cashier fall back to empty text, while the phone, description and deposit
     * lines are skipped when null. Totals print the label, then a {reset}{right} tag and the
     * value.
     */
    private static boolean printHeader(Printer mPrinter, String title, String company, String companyAddress, String phone, String inn,
                                    String cardType,
                                    String sum, String vatSum, int vat, String deposit, String change,
                                    String desc, String dateTime, String cashier, int typeReceipt, String offlineNum) throws Exception
    {

        StringBuilder sbCompany = new StringBuilder();
        mPrinter.reset();
        mPrinter.selectCodetable(17);

        mPrinter.printText(convert(toCenterIfPossible(title)).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        mPrinter.printText(convert(toCenterIfPossible(company)).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        mPrinter.printText(convert(new StringBuilder(toCenterIfPossible(companyAddress==null?"":companyAddress))).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        mPrinter.printText(convert(new StringBuilder("ИНН: "+(inn==null?"":inn))).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        if(phone!=null) {
            mPrinter.printText(convert(new StringBuilder("Тел: "+phone)).toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");
        }

        // When cardType is set but deposit is null, sbCompany is still empty, so only a blank line
        // is printed.
        if(cardType!=null) {
            sbCompany.setLength(0);
            if(deposit!=null)
            {
                sbCompany = convert(new StringBuilder("Наличными"));
            }
            mPrinter.printTaggedText(sbCompany.toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");
        }



        // Receipt types 3 through 6 inclusive get the return label; every other value, including 0
        // and negatives, gets the sale label.
        if (typeReceipt>=3 && typeReceipt<=6) {
            mPrinter.printText(convert(new StringBuilder("ВОЗВРАТ ПРОДАЖИ: ")).toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");
        }
        else {
            mPrinter.printText(convert(new StringBuilder("ПРОДАЖА: ")).toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");
        }

        // The item line always shows a quantity of 1 next to the total sum.
        if(desc!=null) {
            mPrinter.printText(convert(new StringBuilder(desc + "  1  " + sum + "р.")).toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");
        }

        sbCompany.setLength(0);
        sbCompany = convert(new StringBuilder("ИТОГО: "));
        mPrinter.printText(sbCompany.toString(), "utf-16be");
        mPrinter.printTaggedText("{reset}{right}");
        sbCompany.setLength(0);
        sbCompany = convert(new StringBuilder(sum+"р."));
        mPrinter.printTaggedText(sbCompany.toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        sbCompany.setLength(0);
        sbCompany = convert(new StringBuilder("в т.ч. НДС " +vat+"%: "));
        mPrinter.printText(sbCompany.toString(), "utf-16be");
        mPrinter.printTaggedText("{reset}{right}");
        sbCompany.setLength(0);
        sbCompany = convert(new StringBuilder(vatSum+"р."));
        mPrinter.printTaggedText(sbCompany.toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        // Deposit and change print only together and only when deposit is non-null. A null change
        // is then printed as the text "null" before "р.".
        if(deposit!=null) {
            sbCompany.setLength(0);
            sbCompany = convert(new StringBuilder("ВНЕСЕНО: "));
            mPrinter.printText(sbCompany.toString(), "utf-16be");
            mPrinter.printTaggedText("{reset}{right}");
            sbCompany.setLength(0);
            sbCompany = convert(new StringBuilder(deposit + "р."));
            mPrinter.printTaggedText(sbCompany.toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");

            sbCompany.setLength(0);
            sbCompany = convert(new StringBuilder("СДАЧА: "));
            mPrinter.printText(sbCompany.toString(), "utf-16be");
            mPrinter.printTaggedText("{reset}{right}");
            sbCompany.setLength(0);
            sbCompany = convert(new StringBuilder(change + "р."));
            mPrinter.printTaggedText(sbCompany.toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");
        }



        sbCompany.setLength(0);
        sbCompany = convert(new StringBuilder("ДАТА/ВРЕМЯ: "));
        mPrinter.printText(sbCompany.toString(), "utf-16be");
        mPrinter.printTaggedText("{reset}{left}");
        sbCompany.setLength(0);
        sbCompany = convert(new StringBuilder(dateTime));
        mPrinter.printTaggedText(sbCompany.toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        sbCompany.setLength(0);
        sbCompany = convert(new StringBuilder("КАССИР: "+(cashier==null?"":cashier)));
        mPrinter.printText(sbCompany.toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        mPrinter.feedPaper(20);

        return true;

    }

    /**
     * lines must hold at least three entries or get() throws. Entries 0 and 1 form a pair, and
     * entry 2 prints alone. Pairs then run from index 3 in steps of two.
     */
    private static boolean printHeader(Printer mPrinter, String company, String companyAddress, String phone, String inn,
                                    ArrayList<String> lines) throws Exception
    {

        mPrinter.reset();
        mPrinter.selectCodetable(17);

        mPrinter.printText(convert(toCenterIfPossible(company)).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        mPrinter.printText(convert(new StringBuilder(toCenterIfPossible(companyAddress==null?"":companyAddress))).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        mPrinter.printText(convert(new StringBuilder("ИНН: "+(inn==null?"":inn))).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        if(phone!=null) {
            mPrinter.printText(convert(new StringBuilder("Тел: "+phone)).toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");
        }

        printPair(mPrinter, lines.get(0), lines.get(1));

        mPrinter.printText(convert(new StringBuilder(lines.get(2))).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");
        // The bound i < size-1 keeps i+1 in range. Example: with 8 entries, the pairs (3,4) and
        // (5,6) print, while index 7 has no partner and is not printed.
        for (int i=3; i<lines.size()-1; i++,i++)
        {
            printPair(mPrinter, lines.get(i), lines.get(i+1));
        }


        mPrinter.feedPaper(20);

        return true;
    }

    private static boolean printCloseShiftHeader(Printer mPrinter, String company, String companyAddress, String phone, String inn,
                                       String okpo) throws Exception
    {
        mPrinter.reset();
        mPrinter.selectCodetable(17);

        mPrinter.printText(convert(toCenterIfPossible("СМЕНА ЗАКРЫТА")).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        mPrinter.printText(convert(toCenterIfPossible(company)).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        mPrinter.printText(convert(new StringBuilder(toCenterIfPossible(companyAddress==null?"":companyAddress))).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        mPrinter.printText(convert(new StringBuilder("ИНН: "+(inn==null?"":inn))).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        if(phone!=null) {
            mPrinter.printText(convert(new StringBuilder("Тел: "+phone)).toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");
        }

        mPrinter.printText(convert(new StringBuilder(okpo)).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        mPrinter.feedPaper(20);

        return true;

    }

    private static boolean printLogo(Printer mPrinter, Bitmap bitmap) throws Exception
    {
        // The pixels are read in rows of width ints, starting at offset 0, so the array must hold
        // width*height entries. A large bitmap therefore allocates a large int array.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The caller's bitmap is recycled here, after its pixels have been copied.
        bitmap.recycle();

		/*
		 * Print image
		 */
        mPrinter.reset();
        mPrinter.printImage(pixels, width, height, 1, true);

        mPrinter.feedPaper(20);

        return true;
    }

    /**
     * Prints the signature label in the current code table, then resets and prints the bitmap the
     * same way printLogo does. The label comes before the reset, so it prints with whatever state
     * the header and fiscal sections left.
     */
    private static boolean printSignature(Printer mPrinter, Bitmap bitmap) throws Exception
    {
        mPrinter.printText(convert(new StringBuilder("ПОДПИСЬ КЛИЕНТА: ")).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        mPrinter.reset();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];

        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();

		/*
		 * Print image
		 */
        mPrinter.reset();
        mPrinter.printImage(pixels, width, height, 1, true);

        mPrinter.feedPaper(20);

        return true;
    }

    private static boolean printFP(Printer mPrinter, String offlineNum, String[] OFDPrintText) throws Exception
    {
        // Reset first, then select code table 17, as the header methods do; a reset drops it.
        mPrinter.reset();
        mPrinter.selectCodetable(17);
        // The FP banner line appears only for receipts without an offline number. Every entry of
        // OFDPrintText then prints on its own line, and a null array throws at the loop.
        if(offlineNum==null) {
            mPrinter.printText(convert(new StringBuilder("============ ФП ============")).toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");
        }
        for(String str: OFDPrintText)
        {
            mPrinter.printText(convert(new StringBuilder(str)).toString(), "utf-16be");
            mPrinter.printTaggedText("{br}");
        }

        return true;
    }

    private static boolean printEnd(Printer mPrinter) throws Exception
    {
        mPrinter.reset();
        mPrinter.selectCodetable(17);

        // The leading spaces roughly centre the thank-you text within the 32-character line.
        mPrinter.printText(convert(new StringBuilder("        Спасибо за покупку!")).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        return true;
    }

    /**
     * Prints a dashed divider closing both report variants.
     */
    private static boolean printFin(Printer mPrinter) throws Exception
    {
        mPrinter.selectCodetable(17);
        mPrinter.reset();

        mPrinter.printText(convert(new StringBuilder("---------------------------")).toString(), "utf-16be");
        mPrinter.printTaggedText("{br}");

        return true;
    }

    /**
     * Left padding is (32 - length) / 2 with integer division, clamped at zero. Example: "СМЕНА
     * ЗАКРЫТА" has 13 characters, so (32 - 13) / 2 gives 9 spaces. Text of 32 characters or more
     * gets no padding, and a null argument throws.
     */
    private static StringBuilder toCenterIfPossible(String what)
    {
        StringBuilder sbCompany = new StringBuilder();
        int nSpaces = Math.max(0, (32 - what.length()) / 2);
        for (int i = 0; i < nSpaces; i++) {
            sbCompany.append(" ");
        }
        sbCompany.append(what);
        return sbCompany;
    }

}
