/*
 * Lists the OFD registration states with their numeric codes, and converts a code to a constant or
 * a constant to a localized caption.
 */
package ru.drarelor.merchant.utils.bg.ofd;

import android.content.Context;

import ru.drarelor.merchant.R;

public enum OFDStatus {
    REGISTERED_UNDEFINED(-1),
    NOT_REGISTERED(1),
    REGISTERED(2),
    NOT_REQUIRED(3);
    private final int value;

    OFDStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * This is a linear search over values(). Any code without a match, e.g. 0 or 4, falls back to
     * REGISTERED_UNDEFINED, the same as -1.
     */
    public static OFDStatus fromInt(int value) {
        for (int i = 0; i < OFDStatus.values().length; i++) {
            if (OFDStatus.values()[i].getValue() == value) {
                return OFDStatus.values()[i];
            }
        }
        return REGISTERED_UNDEFINED;
    }

    /**
     * Each of the four constants has its own case, so the result is one of four string resources
     * read through the given context.
     */
    public static String getCaption(Context context, OFDStatus ofdStatus) {
        String caption = null;
        switch (ofdStatus) {
            case REGISTERED_UNDEFINED:
                caption = context.getString(R.string.undefined_registration_in_ofd);
                break;
            case NOT_REGISTERED:
                caption = context.getString(R.string.registration_in_ofd_not_done);
                break;
            case REGISTERED:
                caption = context.getString(R.string.registered_in_ofd);
                break;
            case NOT_REQUIRED:
                caption = context.getString(R.string.registration_in_ofd_dont_need);
                break;
        }
        return caption;
    }
}
