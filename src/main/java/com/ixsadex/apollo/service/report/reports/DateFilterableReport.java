/*
 * Builds the date filter shared by date-based reports: when both range bounds are set, one clause
 * matches either timestamp field in that range; otherwise the filter list stays empty.
 */
package com.ixsadex.apollo.service.report.reports;

import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.service.report.impl.AggregationContext;

import java.util.ArrayList;
import java.util.List;

public abstract class DateFilterableReport extends Report {

  @Override
  public AggregationContext getAggregationContext(ReportParams params) {
    List<String> filters = new ArrayList<>();
    if (params.dateRangeStart != null && params.dateRangeEnd != null) {
      String start = rangeBound(params.dateRangeStart);
      String end = rangeBound(params.dateRangeEnd);
      filters.add(
          "timestamp_tdt:[" + start + " TO " + end + "] OR " +
              "timestamp_dt:[" + start + " TO " + end + "]");
    }
    return new AggregationContext(filters);
  }

  private static String rangeBound(Object value) {
    String s = String.valueOf(value);
    if ("*".equals(s)) {
      return s;
    }
    // Backslashes are doubled before quotes are escaped, so a"b becomes "a\"b"; the reverse order
    // would double the added backslash.
    return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }
}
