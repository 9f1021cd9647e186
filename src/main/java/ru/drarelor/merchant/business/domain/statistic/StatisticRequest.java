/*
 * Builds the query string for a history list: the base device fields, then from, till and status,
 * with both dates formatted by DateSerializer.
 */
package ru.drarelor.merchant.business.domain.statistic;

import java.util.Date;

import ru.drarelor.merchant.business.domain.DateSerializer;
import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Asks for a history list of the period from..till; status -1 means any status.
 */
public class StatisticRequest extends RequestBase {
    public Date from;
    public Date till;
    /**
     * status is public and not set by the constructor, so callers change it on the object
     * afterwards. toString always sends it, -1 included.
     */
    public int status = -1;

    public StatisticRequest(String device, String deviceHash, Date from, Date till) {
        super(device, deviceHash);
        this.from = from;
        this.till = till;
    }

    @Override
    public String toString() {
        return super.toString() + "&from=" + DateSerializer.serialize(from) + "&till=" + DateSerializer.serialize(till) + "&status=" + status;
    }
}
