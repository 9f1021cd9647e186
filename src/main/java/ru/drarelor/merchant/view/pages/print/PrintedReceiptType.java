package ru.drarelor.merchant.view.pages.print;

/**
 * Kind of a printed report: shift closing, X report or Z report.
 */
public enum PrintedReceiptType {
    close_shift,
    x_report,
    z_report;

    /**
     * The type with this name, or null for null or an unknown name.
     */
    public static PrintedReceiptType fromString(String name) {
        for (PrintedReceiptType type : values())
            if (type.name().equals(name)) return type;
        return null;
    }
}
