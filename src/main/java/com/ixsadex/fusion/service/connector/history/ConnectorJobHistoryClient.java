/*
 * Records connector job statuses in a remote history store and keeps an in-memory, per-config
 * running total of runs, elapsed time and counters. post turns a status into a history event,
 * makes sure the cache has been loaded, sends the event to the store and then folds it into the
 * cache. get returns either the cached totals plus the cache load state, or the raw stored history
 * for one config. On first use the cache is rebuilt by listing every stored config id and
 * aggregating its stored events. Per-config key locks serialize post and get for one config, while
 * cache loading and aggregation are synchronized on the instance.
 */
package com.ixsadex.fusion.service.connector.history;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.HistoryClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJobStatus;
import com.ixsadex.fusion.service.client.connectors.TimeConverter;

import de.jkeylockmanager.manager.KeyLockManager;
import de.jkeylockmanager.manager.KeyLockManagers;
import de.jkeylockmanager.manager.ReturnValueLockCallback;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Stores job status in the job history store
 */
public class ConnectorJobHistoryClient implements JobHistoryClient {

  private final Logger logger = LogManager.getLogger(ConnectorJobHistoryClient.class);
  private final ObjectMapper om = ObjectMapperFactory.create();

  /**
   * Name of the history collection, also used as the source of every event this class posts.
   */
  public static final String CONNECTORS = "connectors-rpc";
  /**
   * Extra key put into cumulative results; its value is the message of the current initState.
   */
  public static final String AGGREGATION_CACHE_KEY = "aggregationHistoryInitialization";
  public static final String AGGREGATION_CACHE_SUCCESS = "Succeeded";
  public static final String AGGREGATION_CACHE_FAILURE = "Failed - values MAY be inaccurate!";
  public static final String AGGREGATION_CACHE_NOT_INITIALIZED = "NotInitialized";

  public static final String HISTORY_TYPE = "job";
  public static final String HISTORY_STATUS_OK = "ok";
  public static final String CRAWL_START = "startTime";
  public static final String CRAWL_END = "endTime";
  public static final String EVENT_START = "start";
  public static final String EVENT_END = "end";
  public static final String CRAWL_STATE = "state";
  public static final String JOB_ID = "id";
  public static final String ID = "configId";
  public static final String TOTAL_RUNS = "totalRuns";
  public static final String TOTAL_TIME = "totalTime";
  public static final String COUNTERS = "counters";
  public static final String TIMERS = "timers";
  public static final String EVENTS = "events";
  public static final String DETAILS = "details";
  public static final String PIPELINE = "pipeline";
  public static final String PIPELINE_PREFIX = "pipeline.";
  public static final String STATS = "stats";
  public static final String STAGE = "stage";
  public static final String STAGES = "stages";
  public static final String OTHER = "other";
  public static final String EXCEPTION = "exception";

  private final FusionClient fusionClient;

  /**
   * Locks per configId, so a post and a read for the same config never interleave while different
   * configs proceed in parallel.
   */
  private final KeyLockManager connectorJobHistoryClientKeyLockManager = KeyLockManagers.newLock();
  /**
   * Keyed by configId; filled once from the store by the lazy load, then extended by each posted
   * event.
   */
  private Map<String, JobHistoryAggregator> aggregatedHistory = new ConcurrentHashMap<>();
  /**
   * Set only inside lazyLoadedAggregatedHistory; once it leaves NOT_INITIALIZED the load is not
   * attempted again.
   */
  private AGGREGATION_INIT_STATES initState = AGGREGATION_INIT_STATES.NOT_INITIALIZED;

  @Inject
  ConnectorJobHistoryClient(FusionClient fusionClient) {
    this.fusionClient = fusionClient;
  }

  @Override
  public void post(ConnectorJobStatus connectorJobStatus) {

    // Conversion runs first so a serialization failure throws before any network call. The cache
    // is loaded before posting because the load reads the store, and loading after the post would
    // count the new event twice: once from the store and once from doAggregate.
    connectorJobHistoryClientKeyLockManager.executeLocked(connectorJobStatus.getConfigId(), () -> {

      HistoryEvent historyEvent = convertJobStatusToHistoryEvent(connectorJobStatus);

      lazyLoadedAggregatedHistory();

      postJobStatusHistoryEvent(historyEvent, connectorJobStatus);
    });
  }

  private void postJobStatusHistoryEvent(HistoryEvent historyEvent, ConnectorJobStatus connectorJobStatus) {
    FusionResponse response = null;
    // Any runtime failure from the client leaves response null, which is handled by the warning
    // below instead of being rethrown.
    try {
      response = fusionClient.target(HistoryClientResource.class)
          .run(resource ->
            resource.addItemHistory(CONNECTORS, connectorJobStatus.getConfigId(), historyEvent)
          );
    } catch (RuntimeException rte) {
      // response stays null and the failure is logged below
    }
    // The store is expected to answer 204; any other code, like a null response, is only logged.
    if (response == null) {
      logger.warn("Failed to persist job status for configId={} - \n" + connectorJobStatus.toString(), connectorJobStatus.getConfigId());
    } else if (response.getStatus().getStatusCode() != 204) {
      logger.warn("Failed to persist job status for configId={}, httpStatus=" + response.getStatus().getStatusCode() + "\n" +
        connectorJobStatus.toString(), connectorJobStatus.getConfigId());
    }

    logger.info("Posted job history for configId={} with state={}", connectorJobStatus.getConfigId(), connectorJobStatus.getState());

    // Cache errors are logged and swallowed, so post never fails because of aggregation.
    try {
      doAggregate(connectorJobStatus.getConfigId(), historyEvent);
    } catch (Exception e) {
      logger.warn("Failed to persist job History event for id [ {} ] to aggregation cache - values will be inaccurate\n" +
        connectorJobStatus.toString() + "\n", e);
    }

    JobHistoryAggregator entry = aggregatedHistory.get(connectorJobStatus.getConfigId());
    logger.debug("Aggregation cache entry {} runs = {} time = {}",
                  connectorJobStatus.getConfigId(),
                  entry != null ? entry.getTotalRuns() : 0,
                  entry != null ? entry.getTotalTime() : 0);
  }

  /**
   * Start and end are epoch milliseconds. The status is written to JSON and read back as a generic
   * String-to-Object map, which becomes the event's details.
   */
  private HistoryEvent convertJobStatusToHistoryEvent(ConnectorJobStatus connectorJobStatus) {
     Date startTime = new Date(connectorJobStatus.getStartTime());
     Date endTime = new Date(connectorJobStatus.getEndTime());

    try {
      String statusString = om.writeValueAsString(connectorJobStatus);
      Map<String, Object> statusMap = om.readValue(statusString,
              om.getTypeFactory().constructMapType(HashMap.class, String.class, Object.class));

     return new HistoryEvent(startTime, endTime, CONNECTORS, HISTORY_TYPE, HISTORY_STATUS_OK, statusMap, null);
    } catch (IOException e) {
      throw new RuntimeException("Problem reading history item", e);
    }
  }

  @Override
  public Map<String, Object> get(String configId, boolean cumulative) throws Exception {

    // The lock callback cannot throw checked exceptions, so the exception is stored here and
    // rethrown after the lock is released.
    AtomicReference<Exception> exThrown = new AtomicReference<>(); // Save reference to thrown exception

    Map<String, Object> result =
            connectorJobHistoryClientKeyLockManager.executeLocked(configId, (ReturnValueLockCallback<Map<String, Object>>) () -> {

      try {
        lazyLoadedAggregatedHistory();

        if (cumulative) {

          Map<String, Object> dataSourceAggregatedJobHistory = getAggregatedJobHistory(configId);

          // getAggregatedJobHistory builds a new map on every call, so adding this key never
          // alters the cache. For an unknown config the result holds only this key.
          dataSourceAggregatedJobHistory.put(AGGREGATION_CACHE_KEY, initState.get());
          // A cached config yields at least totalTime, totalRuns and the init key, so a size above
          // 2 means an aggregator exists. For an unknown config the size is 1 and 0 is logged.
          logger.debug("Aggregation cache entry {} runs = {} time = {}",
                        configId,
                        dataSourceAggregatedJobHistory.size() > 2 ? aggregatedHistory.get(configId).getTotalRuns() : 0,
                        dataSourceAggregatedJobHistory.size() > 2 ? aggregatedHistory.get(configId).getTotalTime() : 0);

          return dataSourceAggregatedJobHistory;

        } else {
          return getJobHistory(configId);
        }
      } catch (Exception e) {
        exThrown.set(e);
        return null;
      }
    });

    // Both branches return a non-null map on success, so null means the callback caught an
    // exception.
    if (result == null) {
      // This means that a thrown exception was saved in the method above
      throw exThrown.get(); // re-throw it back to the caller
    }

    return result;
  }

  private Map<String, Object> getAggregatedJobHistory(String configId) {

    logger.debug("Getting aggregated job history for configId [{}]", configId);

    if (aggregatedHistory.containsKey(configId)) {
      JobHistoryAggregator result = aggregatedHistory.get(configId);

      logger.debug("Got Aggregated job history for configId [{}]", configId);

      // Counters are flattened into the same map as totalTime and totalRuns, so a counter with
      // either of those names would be overwritten by the totals.
      Map<String, Object> aggregationMap = new HashMap<>();
      Map<String, Long> counters = result.getCounters();
      counters.keySet().forEach(key -> aggregationMap.put(key, counters.get(key)));
      aggregationMap.put(TOTAL_TIME, result.getTotalTime());
      aggregationMap.put(TOTAL_RUNS, result.getTotalRuns());

      return aggregationMap;

    } else {
      logger.debug("No aggregated job history for configId [{}] found", configId);
      return new ConcurrentHashMap<>();
    }
  }

  private Map<String, Object> getJobHistory(String configId) throws Exception {

    logger.debug("Getting job history for configId [{}]", configId);

    Map<String, Object> historyInstance = getSingleJobHistory(configId);

    if (historyInstance.isEmpty()) {
      logger.debug("No job history for configId [{}] found", configId);
    } else {
      logger.debug("Got job history for configId [{}]", configId);
    }

    return historyInstance;
  }

  /**
   * Returns every item id in the collection, with an empty list when the body is absent. Client
   * failures become a checked Exception carrying only the message.
   */
  public List<String> getHistoryItemsList() throws Exception {
    FusionTarget<HistoryClientResource> target = fusionClient.target(HistoryClientResource.class);

    List<String> ids;

    try {

      ids = (List<String>) target.accepts(new String[]{"application/json"})
              .get(resource -> resource.listAllItems(CONNECTORS))
              .orNull();

    } catch (RuntimeException rte) {
      String msg = String.format("Failed to retrieve  getAllItems ids - %s", rte.getMessage());
      logger.warn(msg);
      throw new Exception(msg);
    }

    return (ids == null ? new ArrayList<>(0) : ids);
  }

  /**
   * Synchronized because aggregator fields are plain longs and a HashMap check-then-put; posts for
   * different configs hold different key locks and would otherwise update them concurrently.
   */
  private synchronized void doAggregate(String configId, HistoryEvent historyEvent) throws Exception {

    Map<String, Object> eventsMap = new HashMap<>();
    try {
      String historyEventJson = om.writeValueAsString(historyEvent);
      eventsMap = om.readValue(historyEventJson, Map.class);
    } catch (IOException e) {
      String msg = "Fail to convert History event instance to Map!";
      logger.error(msg);
      throw new Exception(msg);
    }

    doAggregate(configId, eventsMap);
  }

  /**
   * Accepts two shapes: a single event map containing "details" (from post), or a stored history
   * map whose "events" list holds many events (from the lazy load). The aggregator is created even
   * when there are no events, so such a config reports zero runs and time.
   */
  private void doAggregate(String configId, Map<String, Object> historyItemMap) throws ParseException {

    if (historyItemMap == null) {
      return;
    }

    JobHistoryAggregator itemsAggregator = getItemAggregationMap(configId);
    List<Map> events = new ArrayList<>();

    if (historyItemMap.containsKey(DETAILS)) {
      events.add(historyItemMap);
    } else {
      events = (List) historyItemMap.get(EVENTS);
    }

    long totalRuns = addRunAndTime(itemsAggregator, events);

    updateCounters(itemsAggregator, events);

    logger.debug("Added job history for configId [{}] to the aggregator - total runs {} ", configId, totalRuns);
  }

  private void updateCounters(JobHistoryAggregator itemsAggregator, List<Map> events) {

    if (events == null) {
      return;
    }

    for (Map eventMap : events) {

      Map<String, Object> details = (Map<String, Object>) eventMap.get(DETAILS);

      if (details == null) {
        continue;
      }

      // Plain counters and pipeline entries are merged into one map, and within one event a
      // pipeline entry replaces a counter with the same name.
      Map<String, Object> allCounters = new HashMap<>();
      if (details.containsKey(COUNTERS)) {
        allCounters.putAll((Map<String, Object>) details.get(COUNTERS));
      }
      if (details.containsKey(PIPELINE)) {
        allCounters.putAll((Map<String, Object>) details.get(PIPELINE));
      }
      itemsAggregator.updateCounters(allCounters);
    }
  }

  /**
   * Every event counts as one run, even without times; time is added only when both start and end
   * are present. For example, a start at 10:00:00 and an end at 10:00:05 add 5000 ms. The return
   * value is the aggregator's cumulative run count, not the count of these events.
   */
  private long addRunAndTime(JobHistoryAggregator itemsAggregator, List<Map> events) throws ParseException {

    if (events == null) {
      return 0;
    }

    for (Map eventMap : events) {
      itemsAggregator.incrementRun();

      // Compute time only if both "start" and "end" are present
      if (eventMap.get(EVENT_START) != null && eventMap.get(EVENT_END) != null) {
        long eventStart = TimeConverter.convert((String) eventMap.get(EVENT_START)).getTime();
        long eventEnd = TimeConverter.convert((String) eventMap.get(EVENT_END)).getTime();
        itemsAggregator.incrementTime(eventEnd - eventStart);
      }
    }

    return itemsAggregator.getTotalRuns();
  }

  /**
   * The check-then-put is reached only from synchronized methods, so two aggregators are not
   * created for the same config.
   */
  private JobHistoryAggregator getItemAggregationMap(String configId) {

    if (!aggregatedHistory.containsKey(configId)) {
      logger.debug("Created new aggregation instance for  [{}] ", configId);
      JobHistoryAggregator jobHistoryAggregator = new JobHistoryAggregator(configId);

      aggregatedHistory.put(configId, jobHistoryAggregator);
    }
    return aggregatedHistory.get(configId);
  }

  /**
   * Runtime failures from the client are rethrown as the checked DeleteHistoryException.
   */
  @Override
  public void delete(String configId) throws Exception {
    logger.debug("Deleting job history for configId [{}]", configId);
    try {
      fusionClient.target(HistoryClientResource.class)
             .run(resource -> resource.clearItemHistory(CONNECTORS, configId));

    } catch (RuntimeException rte) {
      String msg = String.format("Failed to delete job history for id [%s] ",configId);
      logger.error(msg);
      throw new DeleteHistoryException(msg);
    }

    logger.info("Deleted job history for configId [{}]", configId);
  }

  /**
   * If listing ids fails, the state becomes INIT_FAILED and nothing is aggregated. A failure on
   * one id marks INIT_FAILED but the remaining ids are still aggregated, so the cache is partial
   * rather than empty. Because any outcome moves the state away from NOT_INITIALIZED, the load is
   * not retried.
   */
  private synchronized void lazyLoadedAggregatedHistory() {

    if (!isAggregatedHistoryInitialized()) {
      logger.info("Lazily initializing in-memory aggregation cache. Cache state - "+ initState.get());

      List<String> configIds;
      try {
        configIds = getHistoryItemsList();
      } catch (Exception e) {
        initState = AGGREGATION_INIT_STATES.INIT_FAILED;
        return;
      }

      boolean hasError = false;

      for (String id : configIds) {
        try {

          Map<String, Object> jobHistory = getHistoryEntryForAggregation(id);

          doAggregate(id, jobHistory);

        } catch (Exception e) {
          if (!hasError) {
            initState = AGGREGATION_INIT_STATES.INIT_FAILED;
            hasError = true;
          }
        }
      }

      if (!hasError) {
        logger.debug("In-memory aggregation cache loaded successfully.");
        initState = AGGREGATION_INIT_STATES.INIT_SUCCESS;
      } else {
        if (configIds.isEmpty()) {
          logger.debug("There are no entries in the history collection.");
        } else {
          logger.warn("Loading in-memory aggregation cache - " + AGGREGATION_CACHE_FAILURE);
        }
      }
    }
  }

  /**
   * Considered initialized once any aggregator exists or a load has been attempted; a successful
   * load of zero ids sets INIT_SUCCESS and so is also final.
   */
  private boolean isAggregatedHistoryInitialized() {
    if (aggregatedHistory.isEmpty()) {
      return initState != AGGREGATION_INIT_STATES.NOT_INITIALIZED;
    } else {
      return true;
    }
  }

  private Map<String, Object> getHistoryEntryForAggregation(String id) throws Exception {
    return getSingleJobHistory(id);
  }

  /**
   * A null body from the store yields an empty map. Otherwise the History is written to JSON and
   * read back as a generic map, so the "events" list contains maps with string times.
   */
  private Map<String, Object> getSingleJobHistory(String configId) throws Exception {

    Map<String, Object> histData = new HashMap<>();
    FusionTarget<HistoryClientResource> target = fusionClient.target(HistoryClientResource.class);

    History history;
    try {
        history = (History) target.accepts(new String[]{"application/json"})
                .get(resource -> resource.getItemHistory(CONNECTORS, configId, "", 0))
                .orNull();

    } catch (RuntimeException rte) {
      String msg = String.format("Failed to retrieve job status for id [%s]  - %s", configId, rte.getMessage());
      logger.error(msg);
      throw new Exception(msg, rte);
    }

    if (history == null) {
      return histData;
    }

    try {
      String historyJson = om.writeValueAsString(history);
      histData = om.readValue(historyJson, Map.class);
    } catch (IOException e) {
      String msg = "Failed to convert History event instance to Map!";
      logger.error(msg);
      throw new Exception(msg);
    }

    return histData;
  }

  /**
   * Each state carries the message reported to callers under AGGREGATION_CACHE_KEY.
   */
  enum AGGREGATION_INIT_STATES {
    NOT_INITIALIZED(AGGREGATION_CACHE_NOT_INITIALIZED),
    INIT_SUCCESS(AGGREGATION_CACHE_SUCCESS),
    INIT_FAILED(AGGREGATION_CACHE_FAILURE);

    AGGREGATION_INIT_STATES(String msg) {
      this.message = msg;
    }

    String message;

    String get() {
      return message;
    }
  }

  /**
   * Holds the totals for one config. Its fields are only mutated through the synchronized
   * aggregation paths.
   */
  private class JobHistoryAggregator {

    String configId;
    long totalRuns;
    long totalTime;
    Map<String, Long> counters = new ConcurrentHashMap<>();

    public JobHistoryAggregator(String configId) {
      this.configId = configId;
    }

    public void incrementRun() {
      totalRuns++;
    }

    public void incrementTime(long time) {
      totalTime += time;
    }

    public void updateCounters(Map<String, Object> allCounters) {
      for (Map.Entry<String, Object> counter : allCounters.entrySet()) {
        // Each counter value must be a map with a numeric "count" entry. For example,
        // {"docs":{"count":3}} adds 3 to docs; any other shape throws and aborts aggregation of
        // that event.
        incrementCounter(counter.getKey(), (Number) ((Map)counter.getValue()).get("count"));
      }
    }

    /**
     * Adds onto the stored total, or stores the value as is when the name is first seen. For
     * example, an existing 4 plus 3 gives 7.
     */
    private void incrementCounter(String name, Number value) {
      long valueToAdd = value.longValue();

      if (counters.containsKey(name)) {
        Long currentValue = counters.get(name);
        valueToAdd += currentValue;
      }
      counters.put(name, valueToAdd);
    }

    public long getTotalRuns() {
      return totalRuns;
    }

    public long getTotalTime() {
      return totalTime;
    }

    public Map<String, Long> getCounters() {
      return counters;
    }

    /**
     * Multi-line text with the config id, run count, total time and one indented line per counter.
     */
    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("Aggregation for configuration Id-");
      builder.append(configId).append("\n");
      builder.append(TOTAL_RUNS).append(" = ").append(totalRuns).append("\n");
      builder.append(TOTAL_TIME).append(" = ").append(totalTime).append("\n");
      builder.append(COUNTERS).append(":").append("\n");

      counters.keySet().forEach(key -> builder.append("   ").append(key).append(" = ").append(counters.get(key)).append("\n"));
      return  builder.toString();
    }
  }
}
