package ru.drarelor.merchant.business.connector;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * The one Jackson mapper shared by the app.
 */
public class JsonMapper {
    /**
     * Created once at class load, so every caller shares the same mapper.
     */
    private static final JsonMapper instance = new JsonMapper();

    public final ObjectMapper mapper = new ObjectMapper();

    public static JsonMapper getInstance() {
        return instance;
    }
}
