package com.ixsadex.apollo.common.models;

import java.util.Date;
import java.util.Map;

/**
 * One event in the history of a service or of one of its items.
 */
public class HistoryEvent {
  public Date start;
  public Date end;
  public String source;
  public String type;
  public String status;
  public Map<String, String> details;

  public HistoryEvent() {
  }
}
