package ru.drarelor.merchant.business.domain;

import java.io.IOException;
import java.util.Date;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes a date as Unix time in seconds, in JSON and in form fields.
 */
public class DateSerializer extends JsonSerializer<Date> {
    public static String serialize(Date date) {
        // Integer division drops the milliseconds, e.g. 1500000000999 ms gives "1500000000". A
        // null date throws.
        return String.valueOf(date.getTime() / 1000);
    }

    @Override
    public void serialize(Date value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // Uses the same seconds as the form field, so JSON and form requests agree.
        jgen.writeNumber(value.getTime() / 1000);
    }
}
