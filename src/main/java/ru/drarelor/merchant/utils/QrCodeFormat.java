/*
 * Reads QR payload text made of lines of the form "Key: value" and turns it into an Order, an
 * ordered key/value map, or rows of labelled views. parse and simpleParse split the text the same
 * way, but parse fills fixed Order fields while simpleParse keeps every line in order; makeTable
 * builds on simpleParse and chooses a localized label for each known key.
 */
package ru.drarelor.merchant.utils;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.LinkedHashMap;

import ru.drarelor.merchant.R;
import ru.drarelor.merchant.business.domain.order.Order;
import ru.drarelor.merchant.view.components.Builder;
import ru.drarelor.merchant.view.components.fields.PhoneFormatter;

public class QrCodeFormat {
    public static final String NAME = "Name";
    public static final String TABLE_NUMBER = "TableNumber";
    public static final String CODE = "Code";
    public static final String AMOUNT = "Amount";
    public static final String PHONE = "Phone";
    public static final String DESC = "DESC";
    public static final String VAT = "VAT";
    private static final String QR_FIELD_DELIMITER = "\n";
    private static final String QR_KEY_DELIMITER = ": ";

    public static Order parse(String data) {
        // The checks are substring tests, so a key name appearing inside any value also satisfies
        // them.
        if (data == null || !data.contains(NAME) || !data.contains(TABLE_NUMBER) ||
                !data.contains(CODE) || !data.contains(AMOUNT) || !data.contains(PHONE)){
            return null;
        }

        // Splitting only on the line feed leaves a trailing carriage return on each value of CRLF
        // text, which is why the phone is stripped of it below.
        String[] fields = data.split(QR_FIELD_DELIMITER);
        HashMap<String, String> simpleList = new HashMap<>();
        for (String field : fields) {
            // Only the text between the first and second ": " is kept, so "DESC: a: b" yields a; a
            // line without the delimiter is stored with itself as both key and value, and a
            // repeated key keeps its last value.
            String[] fVals = field.split(QR_KEY_DELIMITER);
            if (fVals.length < 2) {
                simpleList.put(field, field);
            } else {
                simpleList.put(fVals[0], fVals[1]);
            }
        }

        Order order = new Order();

        if (simpleList.containsKey(NAME)) {
            order.name = simpleList.get(NAME);
        }

        if (simpleList.containsKey(TABLE_NUMBER)) {
            order.tableNumber = simpleList.get(TABLE_NUMBER);
        }

        if (simpleList.containsKey(CODE)) {
            order.numOrder = simpleList.get(CODE);
        }

        if (simpleList.containsKey(AMOUNT)) {
            // A comma decimal becomes a dot first, as in simpleParse, so "150,5" reads as 150.5.
            order.amount = Double.parseDouble(simpleList.get(AMOUNT).replace(',', '.'));
        }

        if (simpleList.containsKey(PHONE)) {
            order.phone = simpleList.get(PHONE).replace("\r", "");
        }

        return order;
    }

    /**
     * True when splitting on ": " leaves at least two parts: "Key: v" gives true, while "Key: "
     * gives false because trailing empty parts are dropped.
     */
    public static boolean hasFields(String data) {
        boolean has = false;
        if (data != null) {
            String[] fVals = data.split(QR_KEY_DELIMITER);
            if (fVals.length >= 2) {
                has = true;
            }
        }
        return has;
    }

    public static LinkedHashMap<String, String> simpleParse(String data) {
        if (data == null) {
            return null;
        }
        String[] fields = data.split(QR_FIELD_DELIMITER);
        // LinkedHashMap keeps the first position of each key, so rows appear in QR order even when
        // a later duplicate overwrites the value.
        LinkedHashMap<String, String> simpleList = new LinkedHashMap<>();
        for (String field : fields) {
            String[] fVals = field.split(QR_KEY_DELIMITER);
            if (fVals.length < 2) {
                simpleList.put(field, field);
            } else {
                simpleList.put(fVals[0], fVals[1]);
            }
        }
        // превращаем количество
        String amount = simpleList.get(AMOUNT);
        if(amount != null) {
            simpleList.put(AMOUNT, amount.replace(',', '.'));
        }

        return simpleList;
    }

    public static void makeTable(Context context, LinearLayout main, String data) {
        // Data must not be null, since simpleParse then returns null and keySet would throw.
        LinkedHashMap<String, String> table = simpleParse(data);
        for (String key : table.keySet()) {
            if (AMOUNT.equals(key)) {
                main.addView(Builder.create(context, context.getString(R.string.sum),
                        SystemTools.doubleFormat(SystemTools.tryParse(table.get(key))) + " " + context.getString(R.string.r), false));
            } else if (PHONE.equals(key)) {
                String phone = table.get(key);
                main.addView(Builder.create(context, context.getString(R.string.qr_phone), PhoneFormatter.format(phone), false));
            } else if (TABLE_NUMBER.equals(key)) {
                main.addView(Builder.create(context, context.getString(R.string.qr_table_number), table.get(key), false));
            } else if (NAME.equals(key)) {
                main.addView(Builder.create(context, context.getString(R.string.qr_name), table.get(key), false));
            } else if (DESC.equals(key)) {
                main.addView(Builder.create(context, context.getString(R.string.qr_desc), table.get(key), false));
            } else if (VAT.equals(key)) {
                main.addView(Builder.create(context, context.getString(R.string.qr_vat), table.get(key) + " %", false));
            } else if (CODE.equals(key)) {
                main.addView(Builder.create(context, context.getString(R.string.qr_num_order_), table.get(key), false));
            } else {
                // Unknown keys are shown under their own name; a line without the delimiter
                // appears as both label and value.
                main.addView(Builder.create(context, key + ":", table.get(key), false));
            }
        }
    }
}
