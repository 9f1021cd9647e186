/*
 * Remote settings holding one flag, DelayedSignatureEnabled, which stays false when the JSON lacks
 * it; unknown keys are ignored.
 */
package ru.drarelor.merchant.business.domain.settings;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class RemoteSettings {
    @JsonProperty
    public boolean DelayedSignatureEnabled;
}
