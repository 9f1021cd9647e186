/*
 * Reads the list of closed shifts, which arrives as the Model array of the reply. A reply without
 * Model leaves the list null.
 */
package ru.drarelor.merchant.business.domain.report;

import java.util.ArrayList;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The reply listing the closed shifts.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ShiftReportsResponse extends ResponseBase {
    @JsonProperty("Model")
    public ArrayList<Shift> shifts;
}
