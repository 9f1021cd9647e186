/*
 * Turns a JSON number of Unix seconds into a Date, the inverse of DateSerializer.
 */
package ru.drarelor.merchant.business.domain;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Reads a date sent as Unix time in seconds.
 */
public class DateDeserializer extends JsonDeserializer<Date> {
    @Override
    public Date deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // Date counts milliseconds, so the seconds are multiplied by 1000: 60 becomes 60000, one
        // minute after the epoch.
        return new Date(jp.getLongValue() * 1000);
    }
}
