package ru.drarelor.merchant.business.domain;

import java.io.IOException;
import java.util.Locale;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes a money amount in rubles with two decimals and a point, e.g. 123.45.
 */
public class DecimalSerializer extends JsonSerializer<Double> {
    public static String serialize(Double value) {
        // Locale.US keeps a point where the Russian locale would print a comma, e.g. 1234.5 gives
        // "1234.50".
        return String.format(Locale.US, "%.2f", value);
    }

    @Override
    public void serialize(Double value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // Written as raw number text, so the two decimals reach the JSON, e.g. 5.0 as 5.00.
        jgen.writeNumber(serialize(value));
    }
}
