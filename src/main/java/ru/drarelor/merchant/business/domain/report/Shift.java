/*
 * Reads one closed shift from the list reply. Both times are parsed by DateDeserializer. There is
 * no serializer on them, so writing them goes through the mapper's default Date handling, not
 * DateSerializer.
 */
package ru.drarelor.merchant.business.domain.report;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.DateDeserializer;

/**
 * A closed shift: its number and when it started and ended.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class Shift {
    @JsonProperty("ShiftNumber")
    public int shiftNumber;
    @JsonProperty("StartDateTimeU")
    @JsonDeserialize(using = DateDeserializer.class)
    public Date startDateTime;
    @JsonProperty("EndDateTimeU")
    @JsonDeserialize(using = DateDeserializer.class)
    public Date endDateTime;
}
