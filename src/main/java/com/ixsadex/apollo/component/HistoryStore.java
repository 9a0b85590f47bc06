package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;

import java.io.IOException;
import java.util.List;

/**
 * The history of the services and of their items (jobs, experiments, configuration keys...).
 * Writes may be buffered; {@link #flushBuffers()} sends them.
 */
public interface HistoryStore {

  void addServiceHistory(String service, HistoryEvent event) throws IOException;

  void addItemHistory(String service, String item, HistoryEvent event) throws IOException;

  /**
   * The item's latest events, oldest first.
   *
   * @param timeRange a Solr date-math range back from now ("1DAY", "2HOURS"), null for all time
   * @param maxLength the most events to return, 0 or null for the default
   */
  History getItemHistory(String service, String item, String timeRange, Integer maxLength) throws IOException;

  History getItemHistory(String service, String item) throws IOException;

  /**
   * The items of the service that have a history.
   */
  List<String> listAllItemHistory(String service) throws IOException;

  void clearItemHistory(String service, String item) throws IOException;

  void flushBuffers();
}
