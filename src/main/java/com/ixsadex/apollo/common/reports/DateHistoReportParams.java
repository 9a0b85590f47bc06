package com.ixsadex.apollo.common.reports;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/** Parameters of a date histogram report: the date range and the bucket width ("+1DAY"). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DateHistoReportParams extends ReportParams {
  @JsonProperty("timeInterval")
  public String timeInterval;

  public DateHistoReportParams() {
  }
}
