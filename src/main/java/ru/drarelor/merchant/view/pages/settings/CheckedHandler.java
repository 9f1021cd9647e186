package ru.drarelor.merchant.view.pages.settings;

import ru.drarelor.merchant.business.domain.settings.Setting;

/**
 * Told when a settings item is clicked or its check box changes.
 */
public interface CheckedHandler {
    /**
     * For check box items, setting.checked is the value that gets stored.
     */
    void Check(Setting setting);
}
