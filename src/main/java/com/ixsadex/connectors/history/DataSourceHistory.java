package com.ixsadex.connectors.history;

import com.ixsadex.connectors.models.JobStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The job history of each datasource: the status maps of its last {@link #HISTORY_SIZE} finished
 * jobs, newest first, and their cumulative counters. Kept in memory.
 */
public class DataSourceHistory {

  public static final int HISTORY_SIZE = 50;

  private final Map<String, LinkedList<Map<String, Object>>> history = new ConcurrentHashMap<>();

  /** Records a finished job of the datasource. */
  public void add(String dataSourceId, JobStatus status) {
    add(dataSourceId, status.toMap());
  }

  public void add(String dataSourceId, Map<String, Object> statusMap) {
    LinkedList<Map<String, Object>> entries = history.computeIfAbsent(dataSourceId, k -> new LinkedList<>());
    synchronized (entries) {
      entries.addFirst(statusMap);
      while (entries.size() > HISTORY_SIZE) {
        entries.removeLast();
      }
    }
  }

  /** The recorded jobs, newest first; empty when there are none. */
  public List<Map<String, Object>> getHistory(String dataSourceId) {
    LinkedList<Map<String, Object>> entries = history.get(dataSourceId);
    if (entries == null) {
      return Collections.emptyList();
    }
    synchronized (entries) {
      return new ArrayList<>(entries);
    }
  }

  /**
   * The recorded jobs summed up: their number, the first start and last stop times, and each
   * counter added over all jobs.
   */
  @SuppressWarnings("unchecked")
  public Map<String, Object> getCumulativeHistory(String dataSourceId) {
    List<Map<String, Object>> entries = getHistory(dataSourceId);
    Map<String, Long> counters = new LinkedHashMap<>();
    for (Map<String, Object> entry : entries) {
      Object c = entry.get(JobStatus.COUNTERS);
      if (c instanceof Map) {
        for (Map.Entry<String, Object> e : ((Map<String, Object>) c).entrySet()) {
          if (e.getValue() instanceof Number) {
            counters.merge(e.getKey(), ((Number) e.getValue()).longValue(), Long::sum);
          }
        }
      }
    }
    Map<String, Object> res = new LinkedHashMap<>();
    res.put(JobStatus.DATASOURCE_ID, dataSourceId);
    res.put("jobs", entries.size());
    if (!entries.isEmpty()) {
      res.put(JobStatus.CRAWL_STARTED, entries.get(entries.size() - 1).get(JobStatus.CRAWL_STARTED));
      res.put(JobStatus.CRAWL_STOPPED, entries.get(0).get(JobStatus.CRAWL_STOPPED));
    }
    res.put(JobStatus.COUNTERS, counters);
    return res;
  }

  public void removeHistory(String dataSourceId) {
    history.remove(dataSourceId);
  }
}
