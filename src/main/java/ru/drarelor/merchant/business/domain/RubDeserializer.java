/*
 * Reads a ruble amount as an exact decimal and returns whole kopecks, the inverse of
 * RubSerializer.
 */
package ru.drarelor.merchant.business.domain;

import java.io.IOException;
import java.math.RoundingMode;

import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

/**
 * Reads an amount sent in rubles into kopecks, e.g. 123.45 as 12345.
 */
public class RubDeserializer extends JsonDeserializer<Integer> {
    @Override
    public Integer deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
        // Moving the point two places turns 123.456 into 12345.6, and HALF_UP rounding then gives
        // 12346 kopecks.
        return jp.getDecimalValue().movePointRight(2).setScale(0, RoundingMode.HALF_UP).intValue();
    }
}
