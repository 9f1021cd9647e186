/*
 * Reads the configuration reply, whose Model object holds a Chunks list of strings. Unknown
 * properties are skipped at both levels.
 */
package ru.drarelor.merchant.business.domain.reader;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The reply with the reader configuration, split in chunks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ConfigResponse extends ResponseBase {
    @JsonProperty("Model")
    public Chunks chunks;

    /**
     * Stands for the JSON Model object, so the chunk list is read one level down, as Model.Chunks.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Chunks {
        @JsonProperty("Chunks")
        public ArrayList<String> chunks;
    }
}
