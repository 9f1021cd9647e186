package ru.drarelor.merchant.business.domain.settings;

import java.util.List;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The settings list built on the device, or the reply with the remote feature settings.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class SettingResponse extends ResponseBase {
    @JsonProperty("Model")
    public RemoteSettings remoteSettings;
    /**
     * Ignored by JSON, so a server reply never fills it and serializing never writes it.
     */
    @JsonIgnore
    public List<Setting> settings;
}
