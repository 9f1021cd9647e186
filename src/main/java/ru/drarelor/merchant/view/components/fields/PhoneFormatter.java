package ru.drarelor.merchant.view.components.fields;

/**
 * Shows an 11-digit phone number as +7 (XXX) XXX-XX-XX; any other text is returned unchanged.
 */
public class PhoneFormatter {

    public static String format(String phone) {
        // A null number yields "" here, and null is then returned unchanged.
        String d = phone == null ? "" : phone.replaceAll("\\D", "");
        if (d.length() != 11)
            return phone;
        // The leading digit is replaced by 7: "71234567890" gives "+7 (123) 456-78-90".
        return "+7 (" + d.substring(1, 4) + ") " + d.substring(4, 7) + "-" + d.substring(7, 9) + "-" + d.substring(9);
    }
}
