/*
 * Carries one step of the APDU exchange: the reader's last answer goes up in a form body with the
 * amount and the request time, and the server replies with the next command.
 */
package ru.drarelor.merchant.business.domain.bill;

import java.util.Date;

import ru.drarelor.merchant.business.domain.DateSerializer;
import ru.drarelor.merchant.business.domain.RequestBase;

/**
 * Sends the reader's answer to get the next command for it.
 */
public class ApduCommandRequest extends RequestBase {
    public String response;
    public int amount;
    public Date dateTime;

    public ApduCommandRequest(String device, String deviceHash, String response, int amount, Date dateTime) {
        super(device, deviceHash);
        this.response = response;
        this.amount = amount;
        this.dateTime = dateTime;
    }

    @Override
    public String toString() {
        // The fields follow the device and hash unencoded, and the time is sent in Unix seconds.
        return super.toString() + "&response=" + response + "&amount=" + amount + "&dateTime=" + DateSerializer.serialize(dateTime);
    }
}
