package ru.drarelor.merchant.business.domain.report;

import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Asks for the list of closed shifts.
 */
public class ShiftReportsRequest extends RequestBase {
    /**
     * Needs only the device credentials and adds no form fields.
     */
    public ShiftReportsRequest(String device, String deviceHash) {
        super(device, deviceHash);
    }
}
