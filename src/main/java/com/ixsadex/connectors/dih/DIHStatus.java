package com.ixsadex.connectors.dih;

import java.util.Collections;
import java.util.Map;

/**
 * Outcome of a DataImportHandler run: its final status, the error message when it failed and
 * the statistics DIH reported (documents processed, time taken, ...).
 */
public class DIHStatus {

  public enum Status {
    COMPLETED,
    FAILED,
    ABORTED
  }

  private final Status status;
  private final String error;
  private final Map<String, Object> statistics;

  public DIHStatus(Status status, String error, Map<String, Object> statistics) {
    this.status = status;
    this.error = error;
    this.statistics = statistics == null ? Collections.emptyMap() : statistics;
  }

  public Status getStatus() {
    return status;
  }

  public String getError() {
    return error;
  }

  public Map<String, Object> getStatistics() {
    return statistics;
  }

  @Override
  public String toString() {
    return "DIHStatus{status=" + status + (error != null ? ", error=" + error : "") + ", statistics=" + statistics + "}";
  }
}
