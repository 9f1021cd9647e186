package ru.drarelor.merchant.business.domain;

import java.util.HashMap;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Base of the requests: the device id and its hash, written as form fields or a multipart map.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RequestBase {
    /**
     * Version of the app sent with cash uploads.
     */
    public static String appVersion;
    public String device;
    public String deviceHash;

    public RequestBase() {
    }

    public RequestBase(String device, String deviceHash) {
        this.device = device;
        this.deviceHash = deviceHash;
    }

    @JsonIgnore
    public HashMap<String, Object> getMap() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("device", device);
        // The key is "hash", as in the form string, not "deviceHash".
        map.put("hash", deviceHash);
        return map;
    }

    @Override
    public String toString() {
        // With no device this part is empty, so a subclass string then starts with '&' and carries
        // no device or hash.
        return device == null ? "" : "device=" + device + "&hash=" + deviceHash;
    }
}
