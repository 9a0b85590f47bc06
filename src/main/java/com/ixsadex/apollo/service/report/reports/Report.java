package com.ixsadex.apollo.service.report.reports;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.reports.ReportParams;
import com.ixsadex.apollo.service.report.impl.Aggregation;
import com.ixsadex.apollo.service.report.impl.AggregationContext;

/**
 * A named report over a collection: the documents it covers (its aggregation context) and how it
 * buckets them (its aggregation), both derived from the parameters of a run.
 */
public abstract class Report {

  /** The name a report is run by, unique among the bound reports. */
  public abstract String getName();

  /** The filters that select the documents of a run; none by default. */
  public AggregationContext getAggregationContext(ReportParams params) {
    return new AggregationContext(java.util.Collections.emptyList());
  }

  public abstract Aggregation getAggregation(ReportParams params) throws RESTError;

  /** The type the body of a run is read as. */
  public Class<? extends ReportParams> getParamsClass() {
    return ReportParams.class;
  }
}
