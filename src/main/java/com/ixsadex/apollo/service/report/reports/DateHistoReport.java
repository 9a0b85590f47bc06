/*
 * Defines the dateHisto report, bound as one of several Report singletons: it reuses the inherited
 * date filter and turns the range bounds and time interval into a range aggregation over
 * timestamp_tdt.
 */
package com.ixsadex.apollo.service.report.reports;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.reports.DateHistoReportParams;
import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.service.report.ReportErrors;
import com.ixsadex.apollo.service.report.impl.Aggregation;
import com.ixsadex.apollo.service.report.impl.RangeAggregation;
import com.netflix.governator.annotations.AutoBindSingleton;

import javax.ws.rs.core.Response;

@Singleton
@AutoBindSingleton(baseClass = Report.class, multiple = true)
public class DateHistoReport extends DateFilterableReport implements SearchLogsReport {

  public static final String NAME = "dateHisto";

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public Aggregation getAggregation(ReportParams reportParams) throws RESTError {
    // The cast relies on the caller parsing parameters into the class returned by getParamsClass;
    // any other type throws ClassCastException.
    DateHistoReportParams params = (DateHistoReportParams)reportParams;

    // All three values are required; the filter alone needs only the two bounds, but bucketing
    // also needs the interval.
    if (params.dateRangeStart != null && params.dateRangeEnd != null && params.timeInterval != null) {
      return new RangeAggregation("timestamp_tdt", params.dateRangeStart, params.dateRangeEnd, params.timeInterval);
    } else {
      // A missing parameter is reported with status NOT_FOUND.
      throw new RESTError(Response.Status.NOT_FOUND, ReportErrors.MissingRequeriedParams,
          "At least one of the required parameters is missing");
    }
  }

  @Override
  public Class<? extends ReportParams> getParamsClass() {
    return DateHistoReportParams.class;
  }
}
