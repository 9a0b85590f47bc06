package com.ixsadex.apollo.common.reports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Parameters of a report run, read from the request body. The date range bounds are Solr dates
 * or date math ("NOW-7DAYS", "*"); both must be set to filter by date.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportParams {
  @JsonProperty("dateRangeStart")
  public String dateRangeStart;
  @JsonProperty("dateRangeEnd")
  public String dateRangeEnd;

  public ReportParams() {
  }
}
