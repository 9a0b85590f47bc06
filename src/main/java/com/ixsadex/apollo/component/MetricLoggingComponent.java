/*
 * Periodically turns every metric in a Codahale registry into pipeline documents and indexes them
 * into a metrics collection through an index pipeline client. init registers listeners for the
 * poll period and the enabled flag, then starts a fixed-rate task after a 150 second delay if
 * indexing is enabled. Each run goes from the library's report() into report(gauges, ...), which
 * adds a server_type_s extra and the configured host and port. It then makes sure the collection
 * exists under a ZooKeeper mutex, checks that the pipeline is known, builds one document per
 * metric plus a commit, and sends the batch. The recorder future, the enabled flag and the
 * lastCount map are shared between the listeners, the scheduled task and shutdown.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.Counter;
import com.codahale.metrics.Counting;
import com.codahale.metrics.Gauge;
import com.codahale.metrics.Histogram;
import com.codahale.metrics.Meter;
import com.codahale.metrics.Metered;
import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricFilter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.ScheduledReporter;
import com.codahale.metrics.Snapshot;
import com.codahale.metrics.Timer;
import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.SchedulerClientResource;
import com.ixsadex.apollo.common.CloseableRegistry;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemStoreException;
import com.netflix.config.DynamicStringProperty;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.inject.Inject;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for recording metrics to Solr.
 *
 */
@AutoBindSingleton
@Singleton
@Deprecated
public class MetricLoggingComponent extends ScheduledReporter {
  /**
   * Assigned in the constructor from getClass(), so a subclass logs under its own class name.
   */
  protected Logger log;

  /**
   * Fallback used by getMetricCollectionName when the collectionName key is not configured.
   */
  public static final String DEFAULT_METRIC_COLLECTION_NAME = "system_metrics";
  /**
   * Fallback used by getMetricSearchClusterName when the clusterName key is not configured.
   */
  public static final String DEFAULT_METRIC_CLUSTER_NAME = "default";

  /**
   * Property name of the metric polling interval (in seconds) used to trigger {@link MetricLoggingComponent#report()}.
   */
  private static final String METRIC_POLL_KEY = "com.ixsadex.apollo.metrics.poll.seconds";

  /**
   * Property name of the pipeline id for indexing metrics.
   */
  private static final String METRIC_PIPELINE_NAME = "com.ixsadex.apollo.metrics.pipeline";

  /**
   * Value pipelineName returns when the pipeline property is unset.
   */
  public static final String DEFAULT_PIPELINE_ID = "_system";

  /**
   * Name under which the recorder task is handed to the ScheduledRunnableComponent.
   */
  private static final String TASK_NAME = "fusion-metric-writer";

  /**
   * Every instance of this class builds its mutex on this same path, so the check-and-create in
   * getOrCreateCollection is serialized across processes sharing the ZooKeeper ensemble.
   */
  private static final String LOCK_ZNODE = "/locks/" + MetricLoggingComponent.class.getSimpleName();

  /**
   * Dynamic property read on every report through getPipelineId, so a changed pipeline id applies
   * from the next run without rescheduling.
   */
  final DynamicStringProperty pipelineName;
  final ConfigurationComponent configurationComponent;
  final CollectionManager collectionManager;
  final MetricRegistry metricRegistry;

  final ClientComponent clientComponent;

  protected final ScheduledRunnableComponent scheduler;
  /**
   * Future of the current fixed-rate task; replaced on each start and null until the first start
   * or when the period was not positive.
   */
  ScheduledFuture<?> recorder;
  /**
   * Guards start so the Closeable that cancels the recorder is registered once, however many times
   * the listeners restart it.
   */
  private boolean closeHookRegistered;
  /**
   * Read by both listeners before restarting; the enabled-flag listener overwrites it at runtime.
   */
  boolean recorderEnabled; // is the recorder even enabled at the outset? e.g. if we are not supposed to index metrics, this will be false

  final CollectionStore collectionStore;

  final CuratorComponent curatorComponent;

  private final LinkManager linkManager;

  /**
   * Constructor for this class, responsible for manually instantiating {@link com.codahale.metrics.ScheduledReporter}.
   * <p>
   * Internally uses {@code "solr"} as the name prefix for metrics.
   */
  @Inject
  public MetricLoggingComponent(final ConfigurationComponent configurationComponent
                                , final CollectionManager collectionManager
                                , final MetricRegistry metricRegistry
                                , final CollectionStore collectionStore
                                , final ClientComponent clientComponent
                                , final CuratorComponent curatorComponent
                                , final ScheduledRunnableComponent scheduler
                                , final LinkManager linkManager) {
    // Rates are converted per second and durations to milliseconds, which is what convertRate and
    // convertDuration use in the document builders below.
    super(metricRegistry, "solr", MetricFilter.ALL, TimeUnit.SECONDS, TimeUnit.MILLISECONDS);
    this.configurationComponent = configurationComponent;
    this.collectionManager = collectionManager;
    this.metricRegistry = metricRegistry;
    this.collectionStore = collectionStore;
    this.curatorComponent = curatorComponent;
    this.linkManager = linkManager;
    this.pipelineName = new DynamicStringProperty(METRIC_PIPELINE_NAME, DEFAULT_PIPELINE_ID);
    this.clientComponent = clientComponent;
    this.scheduler = scheduler;

    // Initial state only; the "metrics.enabled" listener registered in init can later flip it.
    this.recorderEnabled = configurationComponent.metricsIndexingEnabled();

    this.log = LoggerFactory.getLogger(getClass());
  }

  /**
   * Runs once the application is ready; everything it sets up depends on the configuration
   * component and the recorder field.
   */
  @WhenReady
  public void init(final CollectionClientResource collectionClientResource
                   , final IndexPipelineClientResource indexPipelineClientResource
                   , final SchedulerClientResource schedulerClientResource
                   , final SearchClusterComponent.DefaultSolrClient solrClient
                   , final LinkManager linkManager) {
    // Read once for the first schedule; later changes reach the recorder only through the listener
    // below.
    final int metricPollSeconds = getMetricPollSeconds();

    // set the callback on changes to the reporting period
    configurationComponent.setCallback(METRIC_POLL_KEY, new ConfigurationListener() {
      @Override
      public void configurationChanged(final ConfigurationEvent event) {
        // Acts only after the new value is applied and when it is non-null, so removing the
        // property leaves the current schedule running.
        if (!event.isBeforeUpdate() && event.getPropertyValue() != null) {
          // set the thread to the new value
          log.info("Polling period changed; rescheduling polling thread for " + event.getPropertyValue() + " seconds");
          // cancel(false) lets a report already in progress finish before the new schedule starts.
          if (recorder != null) recorder.cancel(false);
          if (recorderEnabled) {
            // The new value serves as both initial delay and period, e.g. setting it to 60 gives
            // the first run 60 seconds later, then one every 60 seconds.
            start(Long.valueOf(event.getPropertyValue().toString()), TimeUnit.SECONDS);
          }
        }
      }
    });

    configurationComponent.setCallback("com.ixsadex.apollo.metrics.enabled", new ConfigurationListener() {
      @Override
      public void configurationChanged(final ConfigurationEvent event) {
        if (!event.isBeforeUpdate() && event.getPropertyValue() != null) {
          log.info("Metrics indexing enabled = " + event.getPropertyValue());
          // Any value other than a case-insensitive "true" disables indexing; the old recorder is
          // cancelled either way.
          recorderEnabled = Boolean.parseBoolean(event.getPropertyValue().toString());
          if (recorder != null) recorder.cancel(false);
          if (recorderEnabled) {
            // re-enabling
            getOrCreateCollection(getMetricCollectionName(), getMetricSearchClusterName());
            start(getMetricPollSeconds(), TimeUnit.SECONDS);
          }
        }
      }
    });

    if (recorderEnabled) {
      // The first run waits 150 seconds, then repeats every metricPollSeconds.
      start(150L, metricPollSeconds, TimeUnit.SECONDS);
    }
  }

  // reads the reporting period
  private int getMetricPollSeconds() {
    // A missing key gives 300 seconds.
    return configurationComponent.getInt(METRIC_POLL_KEY, 5 * 60); // defaults to five minutes if not explicitly stated
  }

  @PreDestroy
  public void shutdown() throws IOException {
    if (recorder != null) {
      // cancel(true) interrupts a report that is running during shutdown.
      recorder.cancel(true);
    }
  }

  /**
   * Uses the period as the initial delay too, so nothing runs immediately.
   */
  public void start(long period, TimeUnit unit) {
    start(period, period, unit);
  }

  public void start(long initialDelay, long period, TimeUnit unit) {
    // Any previous future is not cancelled here, so the listeners cancel it before calling start.
    recorder = scheduleMetricRecorder(initialDelay, period, unit);
    // The first start registers one Closeable. It cancels whatever recorder the field holds
    // when it is closed.
    if (closeHookRegistered) {
      return;
    }
    closeHookRegistered = true;
    CloseableRegistry.register(new Closeable() {
      @Override
      public void close() throws IOException {
        if (recorder != null) {
          recorder.cancel(true);
        }
      }
    });
  }

  /**
   * Name passed to the scheduler for the recorder task.
   */
  public String getTaskName() {
    return TASK_NAME;
  }

  /**
   * Schedules to have {@link MetricLoggingComponent#report()} executed at a fixed rate per the {@link ScheduledRunnableComponent}.
   *
   * @param initialDelay The delay before the component starts polling.
   * @param period The poll period.
   * @param unit The unit of measurement for the poll period.
   *
   * @return {@link ScheduledFuture}, or null if the period is not positive
   */
  private ScheduledFuture<?> scheduleMetricRecorder(final long initialDelay, final long period, final TimeUnit unit) {
    // A zero or negative period schedules nothing and leaves recorder null; shutdown and the close
    // hook both check for null.
    if (period > 0) {
      return scheduler.scheduleAtFixedRate(getTaskName(), new Runnable() {
        @Override
        public void run() {
          // Any Throwable from a run is logged instead of leaving the task, so one failed report
          // does not end the schedule.
          try {
            MetricLoggingComponent.this.report();
          } catch (Throwable t) {
            log.error("Error while storing metrics: ", t);
          }
        }
      }, initialDelay, period, unit);
    } else {
      return null;
    }
  }

  /**
   * Read on each call, so a changed name takes effect on the next report and a new collection is
   * created for it.
   */
  public String getMetricCollectionName() {
    // check configurations for metricCollectionName
    return configurationComponent.getString("com.ixsadex.apollo.metrics.collectionName", DEFAULT_METRIC_COLLECTION_NAME);
  }

  public String getMetricSearchClusterName() {
    // check configurations for clusterName
    return configurationComponent.getString("com.ixsadex.apollo.metrics.clusterName", DEFAULT_METRIC_CLUSTER_NAME);
  }

  /**
   * Called by the library's report() with the registry's current metrics; server_type_s="fusion"
   * ends up as a field on every document through addExtraFields.
   */
  public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters, SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers) {
    Map<String, Object> extraProperties = new HashMap<>();
    extraProperties.put("server_type_s", "fusion"); // default extra value
    report(gauges, counters, histograms, meters, timers, extraProperties);
  }

  /**
   * Host and port come from configuration and become the server_s field as "host:port".
   */
  public void report(SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters, SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers, Map<String, Object> extraProperties) {
    report(configurationComponent.getAppHostname(), configurationComponent.getAppPort(), gauges, counters, histograms, meters, timers, extraProperties);
  }

  /**
   * Returns the collection only if it already existed. When it has to be created, the result is
   * still absent, so the calling report skips indexing and the next run finds the collection.
   */
  protected Optional<Collection> getOrCreateCollection(final String collectionName, final String searchClusterName) {
    // A new mutex on the shared znode is built on every call.
    final InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
    try {
      // A failed acquire is only logged; the check and create then run without the lock.
      lock.acquire();
    } catch (Exception e) {
      log.warn("Could not acquire Zk lock", e);
    }

    try {
      // see if the collection exists in Solr. If not, we need to create it
      Optional<Collection> coll = Optional.absent();
      try {
        // A lookup error leaves coll absent, so the code goes on to try creating the collection.
        coll = collectionStore.getItem(collectionName).toOptional();
      } catch (ItemStoreException e) {
        log.error("Error while trying to verify collection '" + collectionName + "'");
      }
      if (!coll.isPresent()) {
        // collection doesn't exist, create it
        try {
          createCollection(collectionName, searchClusterName);

          // The new collection is linked to the "_system" app only when no such link exists yet.
          linkManager.addLinkIfNotExists(FusionResource.collection(collectionName), FusionResource.app("_system"), LinkType.InContextOf);
        } catch (RESTError restError) {
          log.error("Error while creating metrics collection '" + collectionName + "'. Not storing metrics: ", restError);
        }
      }
      // Still absent after a successful create, e.g. on the first ever run nothing is indexed; the
      // collection is used from the second run.
      return coll;
    } finally {
      try {
        lock.release();
      } catch (Exception e) {
        log.warn("Could not release Zk lock", e);
      }
    }
  }

  /**
   * Aborts quietly when the collection is unavailable, the pipeline is unknown or the pipeline
   * client is missing; otherwise it indexes one batch per call.
   */
  public void report(String host, int port, SortedMap<String, Gauge> gauges, SortedMap<String, Counter> counters, SortedMap<String, Histogram> histograms, SortedMap<String, Meter> meters, SortedMap<String, Timer> timers, Map<String, Object> extraProperties) {
    String collectionName = getMetricCollectionName();
    String searchClusterName = getMetricSearchClusterName();

    Optional<Collection> coll = getOrCreateCollection(collectionName, searchClusterName);
    if (!coll.isPresent()) {
      return;
    }

    // A cluster mismatch only logs a warning; metrics are still indexed into the existing
    // collection.
    if (coll.get().searchClusterId != null && searchClusterName != null && !coll.get().searchClusterId.equals(searchClusterName)) {
      log.warn("Metrics collection '" + collectionName + "' is supposed to be on search cluster '" +
          searchClusterName + "' but it is on '" + coll.get().searchClusterId + "'. Collection moving " +
          "is not yet implemented; delete the collection via the collection API and recreate.");
    }

    String pipelineId = getPipelineId();

    // The client may be absent, in which case nothing is built and only a debug line is logged.
    final Optional<IndexPipelineClientResource> maybeIndexPipeline = clientComponent.getResourceClient(IndexPipelineClientResource.class);
    if (maybeIndexPipeline.isPresent()) {
      try {
        // Probe of the pipeline; only the UnknownPipeline message stops the report, and other REST
        // errors are ignored before indexing.
        maybeIndexPipeline.get().getPipeline(pipelineId);
      } catch (RESTError restError) {
        if (restError.getErrorMessage().equals(PipelineErrors.UnknownPipeline.message)) {
          log.warn("Metrics pipeline '" + pipelineId + "' not available. Cannot index metrics.");
          return;
        }
      }

      // Sized from the whole registry as a capacity hint; the filtered maps and skipped entries
      // can leave it smaller.
      List<PipelineDocument> docs = new ArrayList<>(metricRegistry.getMetrics().size());
      createGaugeDocuments(host, port, gauges, docs, extraProperties);
      createCounterDocuments(host, port, counters, docs, extraProperties);
      createHistogramDocuments(host, port, histograms, docs, extraProperties);
      createMeterDocuments(host, port, meters, docs, extraProperties);
      createTimerDocuments(host, port, timers, docs, extraProperties);

      // The commit is added only when there are metric documents; an empty list is still sent to
      // the pipeline.
      if (!docs.isEmpty()) docs.add(PipelineDocument.newCommit());

      log.trace("Storing " + docs.size() + " metrics into " + collectionName + " using pipeline " + pipelineId);
      try {
        maybeIndexPipeline.get().indexPipelineDocument(pipelineId, collectionName, false, false, null, false, false, null, null, null, null, docs, RequestParams.singletonParams("fusion-rda-no-archiving", "false"));
      } catch (Exception | RESTError e) {
        log.error("Error while indexing system metrics: ", e);
      }
    } else {
      log.debug("Index pipeline service not available. Cannot index metrics.");
    }
  }

  /**
   * Last count seen for each metric name, shared across runs so each document can carry the
   * increment since the previous report; entries are never removed.
   */
  ConcurrentMap<String, Long> lastCount = new ConcurrentHashMap<>();

  /**
   * Each document gets a random UUID id, so every report adds new documents rather than
   * overwriting older ones. It returns null only for a Counting metric whose stored and current
   * counts are both zero.
   */
  private PipelineDocument newDocument(String host, int port, Map.Entry<String, ? extends Metric> entry, Map<String, Object> extraProperties) {
    PipelineDocument doc = new PipelineDocument(UUID.randomUUID().toString());
    doc.addField("name_s", entry.getKey());
    doc.addField("server_s", host + ':' + port);

    if (entry.getValue() instanceof Counting) {
      long count = ((Counting) entry.getValue()).getCount();
      doc.addField("count_l", count);
      if (lastCount.containsKey(entry.getKey())) {
        // update count_increment if we have it in the lastCount
        Long previousCount;
        // Compare-and-set retry: replace succeeds only if no other report changed the value after
        // the get, so concurrent reports each get a distinct previous count.
        while (true) {
          previousCount = lastCount.get(entry.getKey());
          if (lastCount.replace(entry.getKey(), previousCount, count)) {
            break;
          }
        }
        // Example: stored 0 and count 0 drops the document, while stored 0 and count 4 yields an
        // increment of 4.
        if (previousCount == 0 && count == 0) {
          // Do not reindex if there is nothing new since we last saw this metric, and it's value is zero
          return null;
        }

        // Example: stored 10 and count 15 gives count_increment_l 5 and stores 15; a counter that
        // fell from 15 to 3 gives -12.
        doc.addField("count_increment_l", count - previousCount);
      } else {
        // otherwise we should create it if it isn't there
        lastCount.putIfAbsent(entry.getKey(), count);
      }
    }
    // Meters and timers carry their 1, 5 and 15 minute rates and the mean rate, converted to
    // per-second values.
    if (entry.getValue() instanceof Metered) {
      doc.addField("m1_rate_d", convertRate(((Metered) entry.getValue()).getOneMinuteRate()));
      doc.addField("m5_rate_d", convertRate(((Metered) entry.getValue()).getFiveMinuteRate()));
      doc.addField("m15_rate_d", convertRate(((Metered) entry.getValue()).getFifteenMinuteRate()));
      doc.addField("mean_rate_d", convertRate(((Metered) entry.getValue()).getMeanRate()));
      doc.addField("rate_units_s", getRateUnit());
    }
    // A timestamp_tdt in extraProperties is added by addExtraFields instead, so one passed in by
    // the caller replaces the current time.
    if (!extraProperties.containsKey("timestamp_tdt")) {
      // only add a timestamp_tdt if there's no timestamp give (prefer one from the extraProperties)
      doc.addField("timestamp_tdt", new Date());
    }
    // Extras are added before the type-specific fields that the create methods add after this
    // returns.
    addExtraFields(doc, extraProperties);
    return doc;
  }

  /**
   * Counters contribute only the shared fields from newDocument plus their type.
   */
  private void createCounterDocuments(String host, int port, SortedMap<String, Counter> counters, List<PipelineDocument> docs, Map<String, Object> extraProperties) {
    for (Map.Entry<String, Counter> counterEntry : counters.entrySet()) {
      PipelineDocument doc = newDocument(host, port, counterEntry, extraProperties);
      if (doc != null) {
        doc.addField("type_s", "counter");
        docs.add(doc);
      }
    }
  }

  /**
   * Gauges are not Counting, so newDocument always returns a document for them; the value check
   * below decides whether it is kept.
   */
  private void createGaugeDocuments(String host, int port, SortedMap<String, Gauge> gauges, List<PipelineDocument> docs, Map<String, Object> extraProperties) {
    for (Map.Entry<String, Gauge> gauge : gauges.entrySet()) {
      PipelineDocument doc = newDocument(host, port, gauge, extraProperties);
      if (doc != null) {
        Object value = gauge.getValue().getValue();
        if (value == null) {
          continue; // ignore gauge's that don't have a value
        }

        // Numbers are stored as the original object in value_d. NaN is skipped, but infinities
        // pass the check.
        if (value instanceof Number) {
          Number num = (Number) value;
          if (Double.isNaN(num.doubleValue()))
            continue; // ignore NaN

          doc.addField("value_d", value);
        } else {
          // non-numeric
          String valAsStr = value.toString();
          if (valAsStr.isEmpty())
            continue; // ignore empty strings
          doc.addField("value_s", valAsStr);
        }

        doc.addField("type_s", "gauge");
        docs.add(doc);
      }
    }
  }

  /**
   * A null map adds nothing; each entry is added as a field with its key as the field name.
   */
  private void addExtraFields(PipelineDocument doc, Map<String, Object> extraProperties) {
    if (extraProperties != null) {
      for (Map.Entry<String, Object> entry : extraProperties.entrySet()) {
        doc.addField(entry.getKey(), entry.getValue());
      }
    }
  }

  /**
   * Meters contribute the count and rate fields from newDocument plus their type.
   */
  private void createMeterDocuments(String host, int port, SortedMap<String, Meter> meters, List<PipelineDocument> docs, Map<String, Object> extraProperties) {
    for (Map.Entry<String, Meter> meterEntry : meters.entrySet()) {
      PipelineDocument doc = newDocument(host, port, meterEntry, extraProperties);
      if (doc != null) {
        doc.addField("type_s", "meter");
        docs.add(doc);
      }
    }
  }

  /**
   * Timer snapshots are converted with convertDuration into milliseconds, e.g. a 2,500,000
   * nanosecond sample becomes 2.5.
   */
  private void createTimerDocuments(String host, int port, SortedMap<String, Timer> timers, List<PipelineDocument> docs, Map<String, Object> extraProperties) {
    for (Map.Entry<String, Timer> timerEntry : timers.entrySet()) {
      PipelineDocument doc = newDocument(host, port, timerEntry, extraProperties);
      if (doc != null) {
        Snapshot snapshot = timerEntry.getValue().getSnapshot();
        doc.addField("type_s", "timer");

        doc.addField("max_d", convertDuration(snapshot.getMax()));
        doc.addField("mean_d", convertDuration(snapshot.getMean()));
        doc.addField("min_d", convertDuration(snapshot.getMin()));
        doc.addField("p50_d", convertDuration(snapshot.getMedian()));
        doc.addField("p75_d", convertDuration(snapshot.get75thPercentile()));
        doc.addField("p95_d", convertDuration(snapshot.get95thPercentile()));
        doc.addField("p98_d", convertDuration(snapshot.get98thPercentile()));
        doc.addField("p99_d", convertDuration(snapshot.get99thPercentile()));
        doc.addField("p999_d", convertDuration(snapshot.get999thPercentile()));
        doc.addField("stddev_d", convertDuration(snapshot.getStdDev()));
        doc.addField("duration_units_s", getDurationUnit());

        // Every raw sample in the snapshot is added to the multi-valued values_ds field, so
        // documents grow with the snapshot size.
        for (long value : snapshot.getValues()) {
          doc.addField("values_ds", convertDuration(value));
        }

        docs.add(doc);
      }
    }
  }

  /**
   * Histogram snapshot values are stored unconverted, and raw samples go to the long-valued
   * values_ls field.
   */
  private void createHistogramDocuments(String host, int port, SortedMap<String, Histogram> histograms, List<PipelineDocument> docs, Map<String, Object> extraProperties) {
    for (Map.Entry<String, Histogram> histogramEntry : histograms.entrySet()) {
      PipelineDocument doc = newDocument(host, port, histogramEntry, extraProperties);
      if (doc != null) {
        Snapshot snapshot = histogramEntry.getValue().getSnapshot();
        doc.addField("type_s", "histogram");

        doc.addField("max_d", snapshot.getMax());
        doc.addField("mean_d", snapshot.getMean());
        doc.addField("min_d", snapshot.getMin());
        doc.addField("p50_d", snapshot.getMedian());
        doc.addField("p75_d", snapshot.get75thPercentile());
        doc.addField("p95_d", snapshot.get95thPercentile());
        doc.addField("p98_d", snapshot.get98thPercentile());
        doc.addField("p99_d", snapshot.get99thPercentile());
        doc.addField("p999_d", snapshot.get999thPercentile());
        doc.addField("stddev_d", snapshot.getStdDev());

        for (long value : snapshot.getValues()) {
          doc.addField("values_ls", value);
        }

        docs.add(doc);
      }
    }
  }

  /**
   * Read on every report so pipeline changes apply without a restart.
   */
  private String getPipelineId() {
    return pipelineName.get();
  }

  /**
   * Builds a METRICS-type collection with the configured commitWithin and lets the collection
   * manager lay it out from three configuration subsets. For cluster "default", the first two
   * subsets are the same metrics.default prefix.
   */
  private void createCollection(String collectionName, String searchClusterName) throws RESTError {
    int commitWithin = configurationComponent.solrCommitWithin;
    Collection collection = new Collection(collectionName, new Date(), searchClusterName, commitWithin, null, null);
    collection.type = Collection.CollectionType.METRICS;
    collectionManager.configureCollectionLayout(collection, searchClusterName,
        configurationComponent.getConfiguration().subset("com.ixsadex.apollo.metrics." + searchClusterName),
        // pass the default config if we have any
        configurationComponent.getConfiguration().subset("com.ixsadex.apollo.metrics.default"),

        // try to read cluster level config too
        configurationComponent.getConfiguration().subset(searchClusterName));
    try {
      // An already-existing collection counts as success, since another server may create it
      // between the check and this call, for example when the lock was not acquired.
      collectionManager.createCollection(collection, false);
    } catch (ItemStoreException.ItemAlreadyExistsException e) {
      // if another server created the collection just skip this error and treat as success
      log.debug("Tried to create the metrics collection '"+collectionName+"' on '"+
          searchClusterName+"', but it already exists.");
    }
  }
}
