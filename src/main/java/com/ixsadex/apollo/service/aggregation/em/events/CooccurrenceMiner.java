package com.ixsadex.apollo.service.aggregation.em.events;

import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.entities.EntityFrequency;
import com.ixsadex.apollo.service.aggregation.em.utils.CooccurrenceUtils;
import com.ixsadex.apollo.service.aggregation.em.utils.EventTimeUtils;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Mines entity co-occurrences from events given in session order. Events of one session (same
 * session_id_s, or same user_id_s when there is no session id) whose timestamps lie within
 * maxSessionTime seconds of the session's first event make one co-occurrence unit: every entity
 * named in the key fields of those events co-occurs with every other. A session is counted into
 * the cache when the next session starts, and the last open one when the statistics are taken at
 * the end of a partition.
 */
public class CooccurrenceMiner {
  private static final Logger LOG = LoggerFactory.getLogger(CooccurrenceMiner.class);
  private static final String TIMESTAMP_TYPE = "timestamp_tdt";
  private static final DateUtils DATES = DateUtils.getDefault();

  private final String timestampField;
  private final long maxSessionTimeInSeconds;
  private final int maxElementsPerField;
  private final List<String> keyFieldNames;

  private String sessionKey;
  private String sessionStart;
  private Map<CharSequence, EntityFrequency> sessionEntities = new LinkedHashMap<>();
  private LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> cache;

  private long events;
  private long sessions;
  private long skipped;

  public CooccurrenceMiner(String timestampField, long maxSessionTimeInSeconds, int maxElementsPerField, List<String> keyFieldNames) {
    this.timestampField = timestampField;
    this.maxSessionTimeInSeconds = maxSessionTimeInSeconds;
    this.maxElementsPerField = maxElementsPerField;
    this.keyFieldNames = keyFieldNames;
  }

  /**
   * Adds the event to its session; a new session first counts the previous one into the cache.
   * Events without session or user id, or without a readable timestamp, are skipped.
   */
  public void processEvent(Aggregatable event, LoadingCache<CharSequence, Map<CharSequence, EntityFrequency>> entityCooccurrenceMap) {
    this.cache = entityCooccurrenceMap;
    Object key = event.getFirstFieldValue("session_id_s");
    if (key == null) {
      key = event.getFirstFieldValue("user_id_s");
    }
    String timestamp;
    try {
      timestamp = EventTimeUtils.getEventTimestamp(timestampField, event).toString();
      Object time = event.getFirstFieldValue(timestampField == null ? TIMESTAMP_TYPE : timestampField);
      timestamp = time instanceof Date ? DateUtils.solrFormat((Date) time) : DATES.parseAndSolrFormat(timestamp).toString();
      if (key == null) {
        throw new IllegalStateException("event has neither session_id_s nor user_id_s: " + event);
      }
      if (!key.toString().equals(sessionKey) || !inSession(timestamp)) {
        flushSession();
        sessionKey = key.toString();
        sessionStart = timestamp;
        addEntity(timestamp, TIMESTAMP_TYPE);
      }
    } catch (IllegalStateException | ParseException e) {
      LOG.warn("Skipping event: " + e.getMessage());
      skipped++;
      return;
    }
    events++;
    for (String keyField : keyFieldNames) {
      // a key field names an entity type ("query") read from its field ("query_s"), or a field itself
      List<Object> values = event.getFieldValues(keyField);
      if (values.isEmpty()) {
        values = event.getFieldValues(keyField + "_s");
      }
      for (Object value : values) {
        if (value != null) {
          addEntity(value.toString(), keyField);
        }
      }
    }
  }

  /** An event before the session's start (unsorted input) starts a new session. */
  private boolean inSession(String timestamp) throws ParseException {
    try {
      return EventTimeUtils.withinTimeWindow(timestamp, sessionStart, maxSessionTimeInSeconds);
    } catch (IllegalStateException earlier) {
      return false;
    }
  }

  private void addEntity(String entity, String type) {
    EntityFrequency frequency = new EntityFrequency(entity, 1, type);
    EntityFrequency known = sessionEntities.get(frequency.getKey());
    if (known != null) {
      known.incrementAndGet();
      return;
    }
    // at most maxElementsPerField distinct entities of one type per session (0 or less: no limit)
    if (maxElementsPerField > 0
        && sessionEntities.values().stream().filter(f -> f.getType().toString().equals(type)).count() >= maxElementsPerField) {
      return;
    }
    sessionEntities.put(frequency.getKey(), frequency);
  }

  private void flushSession() {
    if (!sessionEntities.isEmpty() && cache != null) {
      CooccurrenceUtils.updateCooccurrenceCounts(sessionEntities, cache);
      sessions++;
    }
    sessionEntities = new LinkedHashMap<>();
  }

  /**
   * Counts the open session, then logs what this miner did.
   */
  public void printStatistics(long cacheSize) {
    flushSession();
    sessionKey = null;
    Map<String, Long> stats = new HashMap<>();
    stats.put("events", events);
    stats.put("sessions", sessions);
    stats.put("skippedEvents", skipped);
    stats.put("cachedEntities", cacheSize);
    LOG.info("Co-occurrence mining statistics: " + stats);
  }
}
