package com.ixsadex.connectors.utils;

import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the logging context (MDC entries) a job's thread runs with, so every log line of the job
 * names its datasource and job id.
 */
public final class JobContext {

  public static final String DATASOURCE_ID = "datasource";
  public static final String COLLECTION = "collection";
  public static final String JOB_ID = "job_id";

  private final Map<String, String> context = new LinkedHashMap<>();

  private JobContext() {
  }

  public static JobContext builder() {
    return new JobContext();
  }

  public JobContext withConnectorJob(ConnectorJob job) {
    if (job.getId() != null) {
      context.put(JOB_ID, job.getId());
    }
    DataSource ds = job.getDataSource();
    if (ds != null) {
      context.put(DATASOURCE_ID, ds.getId());
      if (ds.getCollection() != null) {
        context.put(COLLECTION, ds.getCollection());
      }
    }
    return this;
  }

  public Map<String, String> build() {
    return new LinkedHashMap<>(context);
  }
}
