package ru.drarelor.merchant.business.domain.settings;

/**
 * One item of the settings screen: its caption, check state and kind.
 */
public class Setting {
    public String title;
    public boolean checked;
    /**
     * Has no JSON annotations and is built in code for the settings screen.
     */
    public SettingType type;
}
