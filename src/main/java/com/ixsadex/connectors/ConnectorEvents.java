/*
 * Records history events for one data source, stamping each with the current date and the id
 * stored by setDataSourceId. Both add overloads that take a type and status build a HistoryEvent
 * in the synchronized four-argument add, which turns a throwable into a RESTError and keeps at
 * most 50 events by dropping the oldest.
 */
package com.ixsadex.connectors;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.HistoryEvent;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the most recent history events of a data source.
 */
public class ConnectorEvents {
  private static final Logger LOG = LoggerFactory.getLogger(ConnectorEvents.class);
  private String dataSourceId;
  private List<HistoryEvent> events = new LinkedList<>();

  public void setDataSourceId(String dataSourceId) {
    this.dataSourceId = dataSourceId;
  }

  // details are given as alternating key/value pairs
  public void add(String type, String status, Throwable throwable, Object... details) {
    Map<String, Object> detailsMap = null;
    if (details != null && details.length > 0) {
      detailsMap = new HashMap<>();
      // Pairs are read two at a time, so ("count", 3, "path", "/a") becomes {count=3, path=/a};
      // keys go through String.valueOf, and an odd count of details throws at index+1.
      for (int index = 0; index < details.length; index+=2) {
        detailsMap.put(String.valueOf(details[index]), details[index+1]);
      }
    }

    add(type, status, detailsMap, throwable);
  }

  public synchronized void add(String type, String status, Map<String, Object> details, Throwable throwable) {
    LOG.info("Adding event, type: {}, status: {}, details: {}", type, status, details);
    final HistoryEvent event = new HistoryEvent(new Date(), null, dataSourceId, type, status, details, null);
    if (throwable != null) {
      if (throwable instanceof RESTError) {
        // A RESTError is kept as is; any other throwable is wrapped as an internal server error.
        event.error = (RESTError)throwable;
      } else {
        event.error = new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, throwable);
      }
    }
    // Events are appended at the end, so index 0 is the oldest.
    if (events.size()==50) {
      events.remove(0);
    }
    events.add(event);
  }

  /**
   * The live list is returned, so callers see later changes.
   */
  public List<HistoryEvent> getEvents() {
    return events;
  }

  public Iterator<HistoryEvent> iterator() {
    return events.iterator();
  }

  public int size() {
    return events.size();
  }

  public void remove(int index) {
    events.remove(index);
  }

  public void add(HistoryEvent event) {
    events.add(event);
  }

  public HistoryEvent get(int index) {
    return events.get(index);
  }

  public void clear() {
    events.clear();
  }
}
