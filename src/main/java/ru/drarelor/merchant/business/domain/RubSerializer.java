/*
 * Writes an amount kept in kopecks as a ruble decimal with two places, the inverse of
 * RubDeserializer.
 */
package ru.drarelor.merchant.business.domain;

import java.io.IOException;
import java.math.BigDecimal;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

/**
 * Writes an amount held in kopecks as rubles, e.g. 12345 as 123.45.
 */
public class RubSerializer extends JsonSerializer<Integer> {
    @Override
    public void serialize(Integer value, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        // valueOf with scale 2 divides exactly by 100, so 5 is written as 0.05 and 12345 as
        // 123.45, with none of a double's rounding.
        jgen.writeNumber(BigDecimal.valueOf(value, 2));
    }
}
