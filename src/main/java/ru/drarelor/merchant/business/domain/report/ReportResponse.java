package ru.drarelor.merchant.business.domain.report;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import ru.drarelor.merchant.business.domain.ResponseBase;

/**
 * The reply to an X or Z report request: the report.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class ReportResponse extends ResponseBase {
    /**
     * Has the same Report shape as a shift closing reply; null if no model comes back.
     */
    @JsonProperty("Model")
    public Report report;
}
