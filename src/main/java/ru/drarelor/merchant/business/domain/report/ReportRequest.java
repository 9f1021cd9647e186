/*
 * Builds the form request for a report at a given time. The time goes after the base fields,
 * formatted by DateSerializer.serialize.
 */
package ru.drarelor.merchant.business.domain.report;

import java.util.Date;

import ru.drarelor.merchant.business.domain.DateSerializer;
import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Asks for an X or Z report at the given time.
 */
public class ReportRequest extends RequestBase {
    public Date dateTime;

    public ReportRequest(String device, String deviceHash, Date dateTime) {
        super(device, deviceHash);
        this.dateTime = dateTime;
    }

    @Override
    public String toString() {
        return super.toString() + "&dateTime=" + DateSerializer.serialize(dateTime);
    }
}
