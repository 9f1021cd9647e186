/*
 * Builds the API3 history-list query: the base device fields, then from and till formatted by
 * DateSerializer.
 */
package ru.drarelor.merchant.business.domain.statistic;

import java.util.Date;

import ru.drarelor.merchant.business.domain.DateSerializer;
import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Asks for an API3 history list of the period from..till.
 */
public class StatisticsRequestApi3 extends RequestBase {
    public Date from;
    public Date till;

    public StatisticsRequestApi3(String device, String deviceHash, Date from, Date till) {
        super(device, deviceHash);
        this.from = from;
        this.till = till;
    }

    @Override
    public String toString() {
        // Unlike StatisticRequest, this adds no status parameter, so the query holds only the
        // period bounds after the base fields.
        return super.toString() + "&from=" + DateSerializer.serialize(from) + "&till=" + DateSerializer.serialize(till);
    }
}
