/*
 * Named setting keys, each a shared static instance that pairs a string key with a default
 * boolean, which callers read through getType and getDefaultValue. Of the listed constants, only
 * save_desc, reader_type and lock_screen default to true.
 */
package ru.drarelor.merchant.business.domain.settings;

public class SettingType {
    public static SettingType undefined = new SettingType("undefined", false);
    public static SettingType pin = new SettingType("pin", false);
    public static SettingType activation = new SettingType("activation", false);
    public static SettingType save_desc = new SettingType("save_desc", true);
    public static SettingType reader_type = new SettingType("reader_type", true);
    public static SettingType init_reader = new SettingType("init_reader", false);
    public static SettingType close_session = new SettingType("close_session", false);
    public static SettingType close_session_ofd = new SettingType("close_session_ofd", false);
    public static SettingType print_x_report = new SettingType("print_x_report", false);
    public static SettingType connect_ecr = new SettingType("connect_ecr", false);
    public static SettingType disconnect_ecr = new SettingType("disconnect_ecr", false);
    public static SettingType connect_dpp250 = new SettingType("connect_dpp250", false);
    public static SettingType disconnect_dpp250 = new SettingType("disconnect_dpp250", false);
    public static SettingType use_cash_register = new SettingType("use_cash_register", false);
    public static SettingType cash_payment = new SettingType("cash_payment", false);
    public static SettingType ofd_status = new SettingType("ofd_status", false);
    public static SettingType delayed_signature_status = new SettingType("delayed_signature_status", false);
    public static SettingType lock_screen = new SettingType("lock_screen", true);
    public static SettingType history_shift = new SettingType("history_shift", false);

    /**
     * The constructor never assigns this field, so it holds 0 until some code writes it after
     * construction.
     */
    public int code;

    private String type;
    private boolean defaultValue;

    /**
     * No equals is defined, so two instances built with the same key and default are still
     * different objects, and comparisons must go through getType to match them by key.
     */
    public SettingType(String type, boolean defaultValue) {
        this.type = type;
        this.defaultValue = defaultValue;
    }

    public boolean getDefaultValue() {
        return defaultValue;
    }

    public String getType() {
        return type;
    }
}
