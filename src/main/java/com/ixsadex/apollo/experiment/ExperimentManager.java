/*
 * Manages A/B experiments kept in a versioned item store: creating, starting, stopping, updating
 * and deleting them, keeping their Spark metric jobs and schedules in step, recording runs in a
 * history store, reading metric results from Solr, and choosing a variant for each search request.
 * Lifecycle calls first build a modified copy, then run synchronizeJobs, then save it with an
 * optimistic version check. Stopping launches metric recomputation on refreshExecutor and later
 * writes a results event, which getHistoryInternal prefers over recomputing. Variant choice hashes
 * the experiment ID with the user ID, using either fixed traffic weights or bandit distributions
 * built from the latest job reports.
 */
package com.ixsadex.apollo.experiment;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.collect.Lists;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.common.util.concurrent.AbstractFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.GroundTruthResult;
import com.ixsadex.apollo.common.models.History;
import com.ixsadex.apollo.common.models.HistoryEvent;
import com.ixsadex.apollo.common.models.JobScheduleInterval;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.common.models.experiment.DefaultVariant;
import com.ixsadex.apollo.common.models.experiment.Experiment;
import com.ixsadex.apollo.common.models.experiment.ExperimentHistoryEntry;
import com.ixsadex.apollo.common.models.experiment.ExperimentMetric;
import com.ixsadex.apollo.common.models.experiment.ExperimentMetricResponse;
import com.ixsadex.apollo.common.models.experiment.ExperimentVariant;
import com.ixsadex.apollo.common.models.experiment.RelevanceExperimentMetric;
import com.ixsadex.apollo.common.models.jobs.JobAction;
import com.ixsadex.apollo.common.models.jobs.JobActionRequest;
import com.ixsadex.apollo.common.models.jobs.JobActionResponse;
import com.ixsadex.apollo.common.models.jobs.config.IntervalTrigger;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.query.config.ParamAndValue;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.query.SolrQueryHelper;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.spark.SparkJobStatus;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.apollo.util.EntityUtils;
import com.ixsadex.spark.job.ranking.metrics.RankingMetrics;
import com.ixsadex.util.hash.WeightedRendezvousHash;

import org.apache.commons.math3.util.Precision;

import java.io.IOException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.apache.commons.math3.distribution.BetaDistribution;
import org.apache.commons.math3.distribution.NormalDistribution;
import org.apache.commons.math3.distribution.RealDistribution;
import org.apache.commons.math3.random.RandomGenerator;
import org.apache.commons.math3.random.Well19937c;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.Group;
import org.apache.solr.client.solrj.response.GroupCommand;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

public class ExperimentManager {

  private static final Logger log = LoggerFactory.getLogger(ExperimentManager.class);

  /**
   * Key under which addHistoryEventDetails stores the experiment serialized as JSON;
   * getHistoryInternal reads it back with the same key to rebuild the Experiment of a past run.
   */
  protected static final String CONFIG_KEY = "config";
  /**
   * Key holding the serialized ExperimentMetricResponse, present only on events of type
   * STOPPED_EXPERIMENT_RESULTS_EVENT_TYPE.
   */
  public static final String RESULTS_KEY = "results";
  /**
   * Detail key holding the run ID on both stop event types; getRunID calls toString on it, so an
   * event of either type without it throws a NullPointerException there.
   */
  public static final String RUN_ID_KEY = "experiment_run_id";
  /**
   * Event type written by markStoppedResults once recomputed metrics are available; only these
   * events carry RESULTS_KEY.
   */
  public static final String STOPPED_EXPERIMENT_RESULTS_EVENT_TYPE = "stopExperiment";
  /**
   * Event type written synchronously by markStoppedTimestamp at stop time; a run with only this
   * event has its metrics recomputed whenever history is read.
   */
  public static final String STOPPED_EXPERIMENT_EVENT_TYPE = "stop";

  private final ConfigurationComponent configurationComponent;
  private final ObjectMapper objectMapper;
  private final HistoryStore historyStore;
  /**
   * Versioned store of experiments; replaceItem takes the expected version and, as the catch block
   * in maybeStartExperiment shows, throws ItemStoreException.ItemVersionException on a mismatch.
   */
  private final ItemReadWriteStore<Experiment> itemStoreProvider;
  /**
   * Registered metric type names mapped to their classes, handed out as-is by
   * getExperimentMetricTypes.
   */
  private final Map<String, Class<? extends ExperimentMetric>> metricTypes;
  private final LinkManager linkManager;
  private final ClientComponent clientComponent;
  private final SolrQueryHelper solrQueryHelper;
  private final SearchClusterComponent searchClusterComponent;
  /**
   * Parser for the timestamp_tdt values read in generateResultStatistics, accepting the formats
   * listed in DateUtils.SOLR_FORMATS.
   */
  private final DateUtils dateUtils = new DateUtils(DateUtils.SOLR_FORMATS);
  /**
   * Cached pool that runs the MetricRecomputer tasks and the listener that records results after a
   * stop; its threads are named experiment-metric-recalc-N.
   */
  private final ListeningExecutorService refreshExecutor;
  private final FusionClient fusionClient;

  /**
   * One Well19937c generator per thread, since getVariant can run on many request threads at once
   * and the generator keeps mutable state between draws.
   */
  private final ThreadLocal<RandomGenerator> rng = ThreadLocal.withInitial(Well19937c::new);

  @Inject
  public ExperimentManager(ConfigurationComponent configurationComponent
      , ObjectMapper objectMapper
      , HistoryStore historyStore
      , LinkManager linkManager
      , ItemReadWriteStore<Experiment> itemStoreProvider
      , Map<String, Class<? extends ExperimentMetric>> metricTypes
      , ClientComponent clientComponent
      , FusionClient fusionClient
      , SolrQueryHelper solrQueryHelper
      , SearchClusterComponent searchClusterComponent
      , ExecutorComponent executorComponent) {
    this.configurationComponent = configurationComponent;
    this.objectMapper = objectMapper;
    this.historyStore = historyStore;
    this.itemStoreProvider = itemStoreProvider;
    this.metricTypes = metricTypes;
    this.linkManager = linkManager;
    this.clientComponent = clientComponent;
    this.fusionClient = fusionClient;
    this.solrQueryHelper = solrQueryHelper;
    this.searchClusterComponent = searchClusterComponent;
    refreshExecutor = executorComponent.getOrCreateCachedThreadPool("experiment-metric-recalc-%d");
  }

  /**
   * The supplier given to Guava's Optional.or runs only when the store has no item for the ID, and
   * it throws instead of returning, so callers get either the experiment or
   * ExperimentNotFoundException.
   */
  public Experiment getExperimentOrThrow(String id) {
    return getExperiment(id).or(() -> {throw new ExperimentNotFoundException(id);});
  }

  public ItemReadStore.ItemAndVersion<Experiment> getExperiment(String id) {
    return itemStoreProvider.getItem(id);
  }

  /**
   * Records a startExperiment history event dated with the experiment's own start date, or the
   * current time when it has none, with no end date. flushBuffers follows so the event is written
   * at once; an IOException is only logged, so a failed write never blocks the start.
   */
  private void markStartedTimestamp(Experiment experiment) {
    Date start = experiment.getStartedDate();
    if (start == null) {
      start = new Date();
    }
    HistoryEvent he = new HistoryEvent(start, null, "experiments", "startExperiment", "ok", null, null);
    addHistoryEventDetails(experiment, he);

    try {
      historyStore.addItemHistory("experiments", experiment.getId(), he);
      historyStore.flushBuffers();
    } catch (IOException e) {
      log.warn("Could not save history item", e);
    }
  }

  /**
   * Every lifecycle event carries the experiment ID and the experiment's JSON; when serialization
   * fails getConfigString returns null and the config detail is stored as null.
   */
  private void addHistoryEventDetails(Experiment experiment, HistoryEvent he) {
    he.addDetail("id", experiment.getId());
    he.addDetail(CONFIG_KEY, getConfigString(experiment, "experiment configuration"));
  }

  /**
   * Starts a run: markStarted builds the enabled copy with a new run ID and writes the start
   * event, synchronizeJobs then creates or enables the metric job schedules to match enabled=true,
   * and the copy is saved against the given version.
   */
  public ItemReadStore.ItemAndVersion<Experiment> start(Experiment experiment, int version) {
    Experiment newE = markStarted(experiment);
    FusionResource r = FusionResource.experiment(experiment.getId());
    newE = synchronizeJobs(newE, r);
    ItemReadStore.ItemAndVersion<Experiment> newI = updateEntityUnchecked(newE, version);
    return newI;
  }

  /**
   * Returns a copy of the experiment that is enabled, with a start timestamp and a new run ID,
   * and records the start in the experiment history.
   */
  private Experiment markStarted(Experiment experiment) {
    // Each withField call wraps the previous one, so enabled is set first, then startTimestamp to
    // now, then runId to a fresh short alphanumeric ID; the input experiment is not used for the
    // returned copy afterwards.
    Experiment newE = EntityUtils.withField(objectMapper
        , EntityUtils.withField(objectMapper
        , EntityUtils.withField(objectMapper, experiment
        , "enabled", true)
        , "startTimestamp", new Date())
        , "runId", UUIDUtils.shortAlphanumeric());

    // The original experiment, not newE, is passed here, so the event's config detail holds the
    // pre-start state and its date comes from the original start date or, failing that, the
    // current time.
    markStartedTimestamp(experiment);
    return newE;
  }

  /**
   * Stops a run: markStopped disables the copy, writes the stop event and starts asynchronous
   * metric recomputation, then synchronizeJobs disables the schedules and the copy is saved
   * against the given version. The method returns without waiting for recomputation to finish.
   */
  public ItemReadStore.ItemAndVersion<Experiment> stop(Experiment experiment, int version) {
    Date stoppedDate = new Date();
    log.info("Preparing to stop " + experiment.getId() + " run " + experiment.getRunId() + " from explicit request");
    Experiment newE = markStopped(experiment, stoppedDate);
    FusionResource r = FusionResource.experiment(experiment.getId());
    newE = synchronizeJobs(newE, r);
    ItemReadStore.ItemAndVersion<Experiment> newI = updateEntityUnchecked(newE, version);
    return newI;
  }

  /**
   * Returns a disabled copy. A listener on refreshExecutor fires once every recompute future has
   * finished; Futures.allAsList also completes on the first failure and addListener runs either
   * way, so results are recorded even if a job failed. With no jobs to rerun the combined future
   * is already done and the listener runs at once. The stop event is written before returning, the
   * results event later.
   */
  private Experiment markStopped(Experiment experiment, Date stoppedDate) {
    Experiment newE = EntityUtils.withField(objectMapper, experiment, "enabled", false);
    log.info("Refreshing metrics for experiment " + experiment.getId() + " run " + experiment.getRunId());
    // wait at most 30 minutes for this call to complete
    Collection<SparkJobFuture> recomputeResults = recomputeMetrics(experiment, TimeUnit.MINUTES.toMillis(30L));
    Futures.allAsList(recomputeResults).addListener(() -> {
      log.info("Finished recomputing metrics for stopped experiment " + experiment.getId());
      // Metrics are read with stoppedDate as the end so the window matches the stop event, and
      // with the default authorization context since no request context exists on the pool thread.
      ExperimentMetricResponse currentMetrics = getCurrentMetrics(experiment, stoppedDate, AuthorizationContext.DEFAULT);
      markStoppedResults(newE, currentMetrics, stoppedDate);
    }, refreshExecutor);
    markStoppedTimestamp(newE, stoppedDate);
    return newE;
  }

  /**
   * Saves the new state first, then compares the enabled flags of the stored and saved items to
   * decide on a transition: stopped to enabled starts a new run, enabled to stopped stops it, and
   * enabled to enabled restarts because incompatibleChange returns true. Jobs are then
   * synchronized and the entity saved a second time using the version returned by the first save.
   */
  public ItemReadStore.ItemAndVersion<Experiment> update(Experiment experiment, int version) {
    // Read before the save so the old enabled flag is still available; if either this read or the
    // save yields no item, no transition is applied and only the jobs are synchronized.
    ItemReadStore.ItemAndVersion<Experiment> previous = itemStoreProvider.getItem(experiment.getId());
    ItemReadStore.ItemAndVersion<Experiment> updated = updateEntityUnchecked(experiment, version);

    Optional<Experiment> updatedE = Optional.absent();
    Date now = new Date();
    if (updated.isPresent() && previous.isPresent()) {
      if (!previous.get().isEnabled()) { // was already stopped; don't need to do anything
        if (updated.get().isEnabled()) { // went from stopped to enabled
          updatedE = Optional.of(markStarted(updated.get()));
        }
      } else { // started
        if (!updated.get().isEnabled()) { // now it's stopped
          updatedE = Optional.of(markStopped(updated.get(), now));
        } else { // it's still running
          if (incompatibleChange(previous.get(), updated.get())) {
            log.warn("Incompatible change detected; restarting experiment.");
            // Stop then start: the old run's results are recorded under its run ID, and the
            // restarted copy gets a new run ID and start timestamp.
            updatedE = Optional.of(markStarted(markStopped(updated.get(), now)));
          }
        }
      }
    }

    FusionResource r = FusionResource.experiment(experiment.getId());
    // Prefers the transitioned copy, then the saved item, then the argument when the save produced
    // no item.
    Experiment updatedAgain = synchronizeJobs(updatedE.or(updated.or(experiment)), r);

    // updated.version() is the version the first save produced, so this second save conflicts only
    // if another writer changed the item in between.
    updated = updateEntityUnchecked(updatedAgain, updated.version());
    return updated;
  }

  // every change to a running experiment is currently treated as incompatible
  private boolean incompatibleChange(Experiment previous, Experiment updated) {
    return true;
  }

  /**
   * Looks up the newest job-report statistics for the primary metric in the current run, reading
   * the collection derived from the signals collection plus _job_reports. Any access, IO or Solr
   * error yields an empty map, which leaves every variant with the defaults applied in
   * toDistributions and wrapInNode.
   */
  private Map<String, ProbabilityStatistics> getQuickMetrics(Experiment experiment, ExperimentMetric primaryMetric) {
    String collectionName = experiment.getBaseSignalsCollection();
    String signalCollectionName = configurationComponent.getCollectionFromSignalsCollection(collectionName) + "_job_reports";
    try {
      return getProbabilityStatistics(experiment, primaryMetric, signalCollectionName, experiment.getRunId(), AuthorizationContext.DEFAULT);
    } catch (AccessDeniedException | IOException | SolrAPIException e) {
      log.error("Error while retrieving metric results: ", e);
      return Collections.emptyMap();
    }
  }

  /**
   * Builds the metric response for one run: for each variant it queries the job reports for every
   * metric and reads the variant's share of signals, and an overall confidence is then derived
   * from the primary metric. Errors while reading counts or one metric's results are logged and
   * the response is built from whatever was read.
   */
  private ExperimentMetricResponse getCurrentMetrics(Experiment experiment, @Nullable Date experimentEndDate, AuthorizationContext authContext) {
    List<ExperimentMetric> experimentMetrics = experiment.getMetrics();

    Date start = experiment.getStartedDate();
    // A null end date means the caller did not fix one; for a disabled experiment it is taken from
    // history, and for a running one it stays null so addTimeRange leaves the range open with *.
    if (experimentEndDate == null) {
      experimentEndDate = getExperimentEndDate(experiment);
    }
    Date end = experimentEndDate;

    String collectionName = experiment.getBaseSignalsCollection();
    String signalCollectionName = getSignalCollectionName(collectionName);
    String jobReportsCollectionName = configurationComponent.getCollectionFromSignalsCollection(collectionName) + "_job_reports";

    Map<String, Long> counts = Collections.emptyMap();
    java.util.Optional<Long> totalCount = java.util.Optional.empty();
    try {
      // totalCount counts every type:response signal in the window across the whole signals
      // collection, while counts is the per-variant facet for this experiment only; if the first
      // call throws, the second is skipped.
      totalCount = getTotalCount(start, end, signalCollectionName, authContext);
      counts = getCounts(experiment.getId(), start, end, signalCollectionName, authContext);
    } catch (AccessDeniedException | IOException | SolrAPIException | SolrServerException e) {
      log.error("Error while retrieving signal count data for metrics. Attempting to continue without accurate count data. Error was: ", e);
    }

    // Sum of the per-variant counts; empty when the facet returned nothing, and then reported as 0
    // below.
    java.util.Optional<Long> total = counts.values().stream().reduce((l, r) -> l + r);

    List<ExperimentMetricResponse.ExperimentMetricVariantResult> variantResults = new ArrayList<>(experiment.getVariants().size());
    for (ExperimentVariant experimentVariant : experiment.getVariants()) {
      List<ExperimentMetricResponse.ExperimentMetricResult> metricResults = new ArrayList<>();
      for (ExperimentMetric metric : experimentMetrics) {
        try {
          List<ExperimentMetricResponse.ExperimentMetricResult> statResult =
              generateResultStatistics
                  (experiment, experimentVariant, metric, jobReportsCollectionName, experiment.getRunId(), authContext);
          metricResults.addAll(statResult);
        } catch (AccessDeniedException | IOException | SolrAPIException e) {
          log.error("Error while retrieving metric results: ", e);
        }
      }

      // Facet values are compound variant IDs, so the lookup uses getCompoundVariantID. Example:
      // 250 of 1000 total responses gives percentRequests 0.25; with no total, a zero total or no
      // count for the variant it stays null.
      Long totalQueries = counts.get(experimentVariant.getCompoundVariantID(experiment.getId()));
      Double percentRequests = null;
      if (totalCount.isPresent() && totalCount.get() > 0 && totalQueries != null) {
        percentRequests = (double) totalQueries / (double) totalCount.get();
      }
      ExperimentMetricResponse.ExperimentMetricVariantResult vr = new ExperimentMetricResponse.ExperimentMetricVariantResult(experimentVariant.getName(), metricResults, totalQueries, percentRequests);
      variantResults.add(vr);
    }

    Double confidence;
    if (variantResults.size() > 0) {
      // The first metric flagged primary is used, otherwise the first metric in the list; an empty
      // metric list throws IndexOutOfBoundsException from get(0).
      ExperimentMetric primaryMetric = experiment.getMetrics().stream().filter(ExperimentMetric::getPrimary).findFirst().orElse(experiment.getMetrics().get(0));
      String primaryMetricName = primaryMetric.getName();
      java.util.Optional<Double> maybeConfidence;
      if (primaryMetric.getType().equals("relevance")) {
        // no sig test for relevance, so always treat it as having a sig result
        maybeConfidence = java.util.Optional.of(1D);
      } else {
        // The overall confidence is the lowest finite confidence any variant reports for the
        // primary metric. Example: variants reporting 0.97, 0.91 and NaN give 0.91; if none report
        // a usable value the result is 0.
        maybeConfidence = variantResults.stream().flatMap(v -> v.getResults().stream()
                .filter(f -> f.getName().equals(primaryMetricName))
                .map(f -> f.getConfidence()))
                .filter(f -> f != null && !f.isNaN() && !f.isInfinite())
                .min(Comparator.naturalOrder());
      }
      confidence = maybeConfidence.orElse(0.0d);
    } else {
      confidence = 0.0d;
    }

    // Both the experiment start and the window start are the stored start date; the window end
    // falls back to now for a running run, while the experiment end date stays null.
    return new ExperimentMetricResponse(experiment.getStartedDate(), experimentEndDate
        , start, end == null ? new Date() : end
        , experiment.getRunId(), totalCount.orElse(0L), total.orElse(0L), confidence, variantResults);
  }

  /**
   * Only disabled experiments get an end date, the latest experimentEnd among their history
   * entries. A running experiment, an empty history or a history read error gives null.
   */
  public Date getExperimentEndDate(Experiment experiment) {
    Date experimentEndDate = null;
    if (!experiment.isEnabled()) { // experiment is done; check history
      try {
        List<ExperimentHistoryEntry> history = getHistory(experiment);
        if (history != null) {
          experimentEndDate = history.stream()
              .filter(e -> e.getExperimentEnd() != null)
              .map(ExperimentHistoryEntry::getExperimentEnd)
              .max(Comparator.naturalOrder())
              .orElse(null);
        }
      } catch (IOException e) {
        log.warn("Error getting history for experiment " + experiment.getId() + ", can't set experiment end date: " + e.getMessage());
      }
    }
    return experimentEndDate;
  }

  /**
   * Three modes: a null runId returns every recorded run in start-date order plus the live run
   * when enabled; latest or the current run ID returns just the live metrics; any other ID returns
   * the matching past runs, which is an empty list when none match.
   */
  public List<ExperimentMetricResponse> getMetrics(Experiment experiment, @Nullable String runId, AuthorizationContext authContext) throws IOException {
    if (runId == null) {
      List<ExperimentAndMetrics> history = getHistoryInternal(experiment);
      if (experiment.isEnabled()) {
        history.add(new ExperimentAndMetrics(experiment, getCurrentMetrics(experiment, null, authContext)));
      }
      return transform(history);
    } else if (runId.equalsIgnoreCase("latest") || runId.equals(experiment.getRunId())) {
      return Collections.singletonList(getCurrentMetrics(experiment, null, authContext));
    } else { // run id provided, may not be current run id; get from history
      log.debug("Getting history for run " + runId);
      List<ExperimentAndMetrics> history = getHistoryInternal(experiment);
      return history.stream().filter(h -> runId.equals(h.metrics.getRunId())).map(h -> h.metrics).collect(Collectors.toList());
    }
  }

  private List<ExperimentMetricResponse> transform(List<ExperimentAndMetrics> history) {
    return history.stream().map(item -> item.metrics).collect(Collectors.toList());
  }

  /**
   * Reads ground-truth pairs that the relevance metric's first Spark job wrote to the
   * _query_rewrite_staging collection. Documents whose source is that job ID are grouped by their
   * query field: queryLimit groups, each with up to docLimit documents sorted by weight
   * descending. Each document with both docId and weight becomes one result, the weight rounded to
   * four places, e.g. 0.123456 becomes 0.1235. A non-zero Solr status, an IO or Solr error, or a
   * missing relevance metric surfaces as RESTError.
   */
  public List<GroundTruthResult> getGroundTruthResults(Experiment experiment, int queryLimit, int docLimit) throws RESTError {
    String outputCollection = configurationComponent.getCollectionFromSignalsCollection(experiment.getBaseSignalsCollection()) + "_query_rewrite_staging";
    final java.util.Optional<ExperimentMetric> relevanceMetricOptional = experiment.getMetric("relevance");
    if (relevanceMetricOptional.isPresent()) {
      // The cast requires the metric found under relevance to be a RelevanceExperimentMetric; only
      // its first Spark job ID is used.
      RelevanceExperimentMetric relevanceExperimentMetric = (RelevanceExperimentMetric) relevanceMetricOptional.get();
      String groundTruthJobId = relevanceExperimentMetric.getSparkJobIds(experiment).get(0);
      SolrClient solrClient = searchClusterComponent.getSolrServer(outputCollection);
      String query = String.format("%s:\"%s\"", "source", groundTruthJobId);
      SolrQuery solrQuery = new SolrQuery(query);
      solrQuery.add("fl", new String[]{String.format("%s,%s", "docId", "weight")});
      solrQuery.add("rows", new String[]{String.valueOf(queryLimit)});
      solrQuery.add("wt", new String[]{"json"});
      solrQuery.add("group", new String[]{"true"});
      solrQuery.add("group.field", new String[]{"query"});
      solrQuery.add("group.limit", new String[]{String.valueOf(docLimit)});
      solrQuery.add("group.sort", new String[]{String.format("%s desc", "weight")});

      List<GroundTruthResult> groupResult = new ArrayList<>();
      try {
        QueryResponse response = solrClient.query(solrQuery);
        if (response.getStatus() == 0) {
          // With group.field set there is one group command, for the query field; groups with a
          // null value or result are skipped below.
          GroupCommand groupCommand = response.getGroupResponse().getValues().get(0);
          if (groupCommand.getMatches() > 0) {
            final List<Group> groups = groupCommand.getValues();
            for (Group group : groups) {
              if (group.getGroupValue() != null && group.getResult() != null) {
                if (group.getResult().getNumFound() > 0) {
                  for (SolrDocument doc : group.getResult()) {
                    Object docId = doc.get("docId");
                    Object weight = doc.get("weight");
                    if (docId != null && weight != null) {
                      groupResult.add(new GroundTruthResult(group.getGroupValue(),
                          String.valueOf(docId),
                          Precision.round((Double) weight, 4)
                      ));
                    }
                  }
                }
              }
            }
          }
        } else {
          throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, "Solr request returned with status " + response.getStatus() + ". Response: " + response.getResponse().toString());
        }
      } catch (IOException | SolrServerException e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.SolrError, e.getCause());
      }
      return groupResult;
    }

    throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Experiment does not contain query-relevance metric");
  }

  /**
   * Names already ending in _signals are taken as signals collections; any other name, e.g.
   * products, is mapped by the configuration to its signals collection.
   */
  public String getSignalCollectionName(String collectionName) {
    if (collectionName.endsWith("_signals")) {
      return collectionName;
    }
    return configurationComponent.getSolrSignalCollection(collectionName);
  }

  /**
   * Submits one MetricRecomputer per Spark job ID of each metric whose runJobOnStop returns true,
   * each waiting at most maxWaitMillis. Futures are keyed by job ID, so when two metrics name the
   * same job both tasks are submitted but only the later future is returned. The futures are
   * returned at once, before any job ends.
   */
  public Collection<SparkJobFuture> recomputeMetrics(Experiment experiment, long maxWaitMillis) {
    List<ExperimentMetric> stats = experiment.getMetrics();
    Map<String, SparkJobFuture> jobs = new HashMap<>(stats.size());
    for (ExperimentMetric stat : stats) {
      List<String> ids = stat.getSparkJobIds(experiment);
      for (String id : ids) {
        if (stat.runJobOnStop(id, experiment)) {
          MetricRecomputer task = new MetricRecomputer(experiment.getId(), id, fusionClient, maxWaitMillis);
          ListenableFuture<SparkJobStatus> f = this.refreshExecutor.submit(task);
          SparkJobFuture future = new SparkJobFutureImpl(task, f);
          jobs.put(id, future);
        }
      }
    }
    log.info("Recompute spawned jobs: " + jobs);
    return jobs.values();
  }

  /**
   * Counts this experiment's signals per variant with a rows=0 query on experiment_id within the
   * time range, faceted on experiment_variant, giving facet value to count. Authorization for the
   * select handler on the signals collection is checked first and a refusal throws
   * AccessDeniedException; a null response gives an empty map.
   */
  private Map<String, Long> getCounts(String experimentId, Date startedDate, Date endDate
      , String signalsCollectionName, AuthorizationContext authContext) throws AccessDeniedException, SolrServerException, IOException {
    String handler = "select";
    if (!authContext.isAuthorized(SolrProxyResource.class, "proxyRequestToSolr", new Object[]{signalsCollectionName, "select"})) {
      throw new AccessDeniedException("Access to Collection '" + signalsCollectionName + "' is not authorized");
    }

    SolrQuery queryParams = new SolrQuery();
    String query = "experiment_id:" + experimentId;
    query = addTimeRange(startedDate, endDate, query);

    queryParams.setQuery(query);
    queryParams.setRows(0);
    queryParams.setFacet(true);
    String facetField = "experiment_variant";
    queryParams.addFacetField(facetField);

    SolrClient solrClient = searchClusterComponent.getSolrServer(signalsCollectionName);
    QueryResponse response = solrClient.query(queryParams, SolrRequest.METHOD.POST);
    if (response != null) {
      FacetField map = response.getFacetField(facetField);
      return map.getValues().stream().collect(Collectors.toMap(FacetField.Count::getName, FacetField.Count::getCount));
    }

    return Collections.emptyMap();
  }

  /**
   * Returns numFound for type:response signals in the time window; rows=0 means no documents are
   * fetched. Empty when the helper returns no response.
   */
  private java.util.Optional<Long> getTotalCount(Date startDate, Date endDate, String signalsCollectionName, AuthorizationContext authContext)
      throws AccessDeniedException, IOException, SolrAPIException {
    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    queryParams.putSingle("q", addTimeRange(startDate, endDate, "type:response"));
    queryParams.putSingle("rows", "0");

    SearchAPI.SearchResponse response = solrQueryHelper.query(queryParams, new MultivaluedHashMap<>(), signalsCollectionName, "select", "POST", authContext);
    if (response != null) {
      return java.util.Optional.of(response.response.numFound);
    }

    return java.util.Optional.empty();
  }

  /**
   * Reads the newest statistics per variant for one metric and run from the job reports
   * collection. Documents are sorted by timestamp_tdt descending and per-query metric documents
   * are excluded, so the first document seen for a variant is its latest summary. Missing or
   * unparsable fields stay null: mean and stddev are read as a pair, as are count_i and queries_i,
   * which become count and attempts. The map is keyed by the variant_id_s value.
   */
  @VisibleForTesting
  protected Map<String, ProbabilityStatistics> getProbabilityStatistics(Experiment experiment, ExperimentMetric stat
      , String jobReportsCollectionName, String runId, AuthorizationContext authContext) throws AccessDeniedException, IOException, SolrAPIException {
    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    String query = "experiment_id_s:\"" + experiment.getId() + "\"";
    queryParams.putSingle("q", query);
    queryParams.putSingle("rows", "1000");
    queryParams.putSingle("sort", "timestamp_tdt desc");
    queryParams.putSingle("fq", "run_id_s:" + runId);
    queryParams.add("fq", "metric_name_s:" + stat.getName());
    queryParams.add("fq", "-" + RankingMetrics.DOC_TYPE_FIELD_NAME() + ":" + RankingMetrics.QUERY_METRIC_TYPE());

    queryParams.add("rows", Integer.toString(experiment.getVariants().size() * 2));

    SearchAPI.SearchResponse response = solrQueryHelper.query(queryParams, new MultivaluedHashMap<>(), jobReportsCollectionName, "select", "POST", authContext);
    Map<String, ProbabilityStatistics> probabilities = new HashMap<>(experiment.getVariants().size());
    if (response != null && response.response != null && response.response.docs != null) {
      for (Map<String, Object> doc : response.response.docs) {
        String variant = doc.get("variant_id_s").toString();
        if (probabilities.containsKey(variant)) {
          continue; // we've found the latest for this variant already
        }
        Object s = doc.get("stddev_d");
        Object m = doc.get("mean_d");
        Double stddev = null;
        Double mean = null;
        if (s != null && m != null) {
          try {
            stddev = Double.parseDouble(s.toString());
            mean = Double.parseDouble(m.toString());
          } catch (NumberFormatException e) {
            log.warn("Could not parse stddev or mean values {} and {}: {}", s, m, e.toString());
          }
        }
        Object q = doc.get("queries_i");
        Object c = doc.get("count_i");
        Double queries = null;
        Double count = null;
        if (q != null && c != null) {
          try {
            queries = Double.parseDouble(q.toString());
            count = Double.parseDouble(c.toString());
          } catch (NumberFormatException e) {
            log.warn("Could not parse query or count values {} and {}: {}", q, c, e.toString());
          }
        }
        Double probabilityOfWinning = getaDouble(doc, "probability_of_winning_d");
        Double gaussianPosteriorMean = getaDouble(doc, "gaussian_posterior_mean_d");
        Double gaussianPosteriorVariance = getaDouble(doc, "gaussian_posterior_variance_d");

        probabilities.put(variant, new ProbabilityStatistics(mean, stddev, count, queries, probabilityOfWinning, gaussianPosteriorMean, gaussianPosteriorVariance));
      }
    }
    return probabilities;
  }

  /**
   * Parses a field to Double through its string form; null when the field is absent or when
   * parsing fails, in which case a warning is logged.
   */
  private Double getaDouble(Map<String, Object> doc, String fieldName) {
    Object o = doc.get(fieldName);
    Double value = null;
    if (o != null) {
      try {
        value = Double.parseDouble(o.toString());
      } catch (NumberFormatException e) {
        log.warn("Could not parse {} value {}: {}", fieldName, o, e.toString());
      }
    }
    return value;
  }

  /**
   * Builds the time series for one variant and metric in a run. Each report's value_d goes into
   * the series named after the metric, and every mvalue_X_d field adds a point to a series X
   * created on first sight. pValue, probabilityOfBeating and confidence come from the first
   * document that has them, the newest given the descending sort. Series without points are
   * dropped; the metric's own series comes first because the LinkedHashMap keeps insertion order.
   */
  private List<ExperimentMetricResponse.ExperimentMetricResult> generateResultStatistics(Experiment experiment
      , ExperimentVariant variant, ExperimentMetric stat
      , String jobReportsCollectionName, String runId, AuthorizationContext authContext) throws AccessDeniedException, IOException, SolrAPIException {
    MultivaluedMap<String, String> queryParams = new MultivaluedHashMap<>();
    String query = "variant_id_s:\"" + variant.getCompoundVariantID(experiment.getId()) + "\"";
    queryParams.putSingle("q", query);
    queryParams.putSingle("rows", "1000");
    queryParams.putSingle("sort", "timestamp_tdt desc");
    queryParams.putSingle("fq", "run_id_s:" + runId);
    queryParams.add("fq", "metric_name_s:" + stat.getName());
    queryParams.add("fq", "-" + RankingMetrics.DOC_TYPE_FIELD_NAME() + ":" + RankingMetrics.QUERY_METRIC_TYPE());
    SearchAPI.SearchResponse response = solrQueryHelper.query(queryParams, new MultivaluedHashMap<>(), jobReportsCollectionName, "select", "POST", authContext);
    Map<String, ResultStatData> data = new LinkedHashMap<>();
    data.put(stat.getName(), new ResultStatData());
    if (response != null && response.response != null && response.response.docs != null) {
      for (Map<String, Object> doc : response.response.docs) {
        Object o2 = doc.get("timestamp_tdt");
        // Documents without a timestamp, or with one that dateUtils cannot parse, contribute no
        // values at all.
        if (o2 != null) {
          Date timestamp = null;
          try {
            timestamp = dateUtils.parse(o2.toString()).toDate();
          } catch (ParseException e) {
            log.warn("Could not parse timestamp in doc: " + o2.toString() + ": " + e.toString());
            continue;
          }
          Object p = doc.get("pvalue_d");
          // Parsed without a guard, so a non-numeric value throws NumberFormatException to the
          // caller.
          if (p != null && data.get(stat.getName()).pValue == null) {
            data.get(stat.getName()).pValue = Double.parseDouble(p.toString());
          }
          Object prob = doc.get("probability_of_beating_d");
          if (prob != null && data.get(stat.getName()).probabilityOfBeating == null) {
            data.get(stat.getName()).probabilityOfBeating = Double.parseDouble(prob.toString());
          }
          Object c = doc.get("confidence_d");
          if (c != null && data.get(stat.getName()).confidence == null) {
            data.get(stat.getName()).confidence = Double.parseDouble(c.toString());
          }
          for (Map.Entry<String, Object> entry : doc.entrySet()) {
            if (entry.getKey().equals("value_d")) { // the primary value of the metric
              data.get(stat.getName()).data.add(new ExperimentMetricResponse.DateAndValue(timestamp, toDouble(entry.getValue())));
            }
            if (entry.getKey().startsWith("mvalue_")) {
              int prefixLength = "mvalue_".length();
              // Cuts the seven-character prefix mvalue_ and the last two characters, taken to be
              // the _d suffix; for mvalue_ndcg_d this yields ndcg.
              String name = entry.getKey().substring(prefixLength, entry.getKey().length() - "_d".length());
              data.computeIfAbsent(name, s -> new ResultStatData());
              data.get(name).data.add(new ExperimentMetricResponse.DateAndValue(timestamp, toDouble(entry.getValue())));
            }
          }
        } else {
          log.warn("Could not find timestamp in doc " + doc);
        }
      }
    }

    List<ExperimentMetricResponse.ExperimentMetricResult> results = new ArrayList<>(data.size());
    for (Map.Entry<String, ResultStatData> entry : data.entrySet()) {
      if (!entry.getValue().data.isEmpty()) {
        ResultStatData resultStatData = entry.getValue();
        results.add(new ExperimentMetricResponse.ExperimentMetricResult(entry.getKey(), resultStatData.data, resultStatData.probabilityOfBeating, resultStatData.pValue, resultStatData.confidence));
      }
    }
    return results;
  }

  /**
   * Appends a Solr range on timestamp_tdt when a start is given, ending with * when the end is
   * null; with no start the query is returned unchanged and any end is ignored. Example:
   * type:response with start S and no end becomes type:response AND timestamp_tdt:[S TO *] with S
   * in Solr date format.
   */
  private String addTimeRange(Date startedDate, Date endDate, String query) {
    if (startedDate != null) {
      String endString = "*";
      if (endDate != null) {
        endString = DateUtils.solrFormat(endDate);
      }
      query = query + " AND " + "timestamp_tdt" + ":[" + DateUtils.solrFormat(startedDate) + " TO " + endString + "] ";
    }
    return query;
  }

  /**
   * Accepts a Double, a value whose string form parses, or a multi-valued field, in which case the
   * first element is converted recursively; an empty collection throws NoSuchElementException.
   */
  private Double toDouble(Object value) {
    if (value instanceof Double) {
      return (Double) value;
    } else if (value instanceof Collection) {
      return toDouble(((Collection) value).iterator().next());
    } else {
      return Double.parseDouble(value.toString());
    }
  }

  /**
   * Past runs come from getHistoryInternal with their stored or recomputed metrics; the live run
   * is appended with its start date and a null end, which getExperimentEndDate skips when picking
   * the latest end.
   */
  public List<ExperimentHistoryEntry> getHistory(Experiment experiment) throws IOException {
    List<ExperimentHistoryEntry> list = getHistoryInternal(experiment).stream()
        .map(i -> new ExperimentHistoryEntry(i.experiment, i.metrics))
        .collect(Collectors.toList());
    if (experiment.isEnabled()) { // running right now
      list.add(new ExperimentHistoryEntry(experiment, experiment.getStartedDate(), null));
    }
    return list;
  }

  /**
   * Rebuilds every stopped run from history. Runs with a stopExperiment event use the stored
   * config and results; runs with only a stop event are backfilled by recomputing metrics for the
   * stored config up to the event's end, which queries Solr for each such run. Both maps are keyed
   * by run ID, so a run ID repeated within one event type makes Collectors.toMap throw
   * IllegalStateException.
   */
  private List<ExperimentAndMetrics> getHistoryInternal(Experiment experiment) throws IOException {
    History history = historyStore.getItemHistory("experiments", experiment.getId(), null, 0);

    Map<String, ExperimentAndMetrics> withMetrics = history.getEvents().stream()
        .filter(he -> he.type.equals(STOPPED_EXPERIMENT_RESULTS_EVENT_TYPE))
        .collect(Collectors.toMap(he -> getRunID(he)
            , he -> new ExperimentAndMetrics
                (deserializeValueFromHistory(experiment.getId(), he, CONFIG_KEY, new TypeReference<Experiment>(){})
            , deserializeValueFromHistory(experiment.getId(), he, RESULTS_KEY, new TypeReference<ExperimentMetricResponse>(){}))));
    Map<String, ExperimentAndMetrics> incomplete = history.getEvents().stream()
        .filter(he -> he.type.equals(STOPPED_EXPERIMENT_EVENT_TYPE))
        .filter(he -> !withMetrics.containsKey(getRunID(he)))
        .collect(Collectors.toMap(this::getRunID, he -> {
          Experiment e = deserializeValueFromHistory(experiment.getId(), he, CONFIG_KEY, new TypeReference<Experiment>() {});
          return new ExperimentAndMetrics(e, getCurrentMetrics(e, he.end, AuthorizationContext.DEFAULT)); // backfill if we don't have stored stats already
        }));

    // The stop events were already filtered to run IDs absent from withMetrics, so putAll only
    // adds entries and never replaces stored results.
    withMetrics.putAll(incomplete);

    List<ExperimentAndMetrics> toReturn = new ArrayList<>(withMetrics.values());
    // order by started date
    toReturn.sort(Comparator.comparing(o -> o.experiment.getStartedDate()));
    return toReturn;
  }

  private String getRunID(HistoryEvent he) {
    return he.details.get(RUN_ID_KEY).toString();
  }

  /**
   * Returns null when the key is absent or its JSON cannot be read into the requested type; the
   * failure is logged together with the raw value.
   */
  private <T> T deserializeValueFromHistory(String id, HistoryEvent he, String key, TypeReference<T> typeReference) {
    Object stringValue = he.details.get(key);
    if (stringValue != null) {
      try {
        return objectMapper.readValue(stringValue.toString(), typeReference);
      } catch (IOException e1) {
        log.error("Couldn't deserialize " + key + " for id " + id + " from " + stringValue, e1);
        return null;
      }
    } else {
      return null;
    }
  }

  /**
   * Writes with an optimistic check against version and pairs the saved entity with the version
   * the store returns; a stale version throws ItemStoreException.ItemVersionException.
   */
  private ItemReadStore.ItemAndVersion<Experiment> updateEntityUnchecked(Experiment entity, int version) {
    int newVersion = itemStoreProvider.replaceItem(entity.getId(), entity, version);
    return ItemReadStore.ItemAndVersion.of(entity, newVersion);
  }

  /**
   * Writes the stop event synchronously with the run's start and stop dates, its config and its
   * run ID; getHistoryInternal falls back to it for backfilling when no results event exists for
   * the run.
   */
  private void markStoppedTimestamp(Experiment experiment, Date stoppedDate) {
    HistoryEvent he = new HistoryEvent(experiment.getStartedDate(), stoppedDate, "experiments", STOPPED_EXPERIMENT_EVENT_TYPE, "ok", null, null);
    addHistoryEventDetails(experiment, he);
    he.addDetail(RUN_ID_KEY, experiment.getRunId());

    try {
      historyStore.addItemHistory("experiments", experiment.getId(), he);
      historyStore.flushBuffers();
    } catch (IOException e) {
      log.warn("Could not save history item", e);
    }
  }

  /**
   * Called from the listener set up in markStopped once recomputation ends; the serialized metrics
   * under RESULTS_KEY let later history reads skip recomputation for this run ID.
   */
  private void markStoppedResults(Experiment experiment, ExperimentMetricResponse metrics, Date stoppedDate) {
    HistoryEvent he = new HistoryEvent(experiment.getStartedDate(), stoppedDate, "experiments", STOPPED_EXPERIMENT_RESULTS_EVENT_TYPE, "ok", null, null);
    addHistoryEventDetails(experiment, he);
    he.addDetail(RESULTS_KEY, getConfigString(metrics, "experiment results"));
    he.addDetail(RUN_ID_KEY, experiment.getRunId());

    try {
      historyStore.addItemHistory("experiments", experiment.getId(), he);
      historyStore.flushBuffers();
    } catch (IOException e) {
      log.warn("Could not save history item", e);
    }
  }

  private String getConfigString(Object experiment, String label) {
    // serialize the value to JSON so it can be stored in history
    try {
      String value = objectMapper.writeValueAsString(experiment);
      return value;
    } catch (IOException e) {
      log.warn("Error writing " + label + " to String, we won't be able to save it to history: ", e);
      return null;
    }
  }

  /**
   * Users outside the traffic share get the default variant. With automatic traffic adjustment the
   * choice follows bandit statistics of the primary metric: bandits.random draws per request,
   * otherwise a hashed choice stays stable for the user while statistics are unchanged. Without
   * adjustment, rendezvous hashing on experimentId|userId weighted by each variant's traffic fixes
   * the user's variant.
   */
  public ExperimentVariant getVariant(String userId, Experiment experiment, Double percentOfTrafficInExperiment, DefaultVariant defaultVariant) {
    if (!userInExperiment(userId, experiment, percentOfTrafficInExperiment)) {
      return defaultVariant;
    }
    if (experiment.isAutomaticallyAdjustTraffic()) {
      ExperimentMetric primaryMetric = experiment.getMetrics().stream().filter(ExperimentMetric::getPrimary).findFirst().orElse(experiment.getMetrics().get(0));
      Map<String, ProbabilityStatistics> metrics = getQuickMetrics(experiment, primaryMetric);
      // bandits.random takes fresh samples on every request, so one user may see different
      // variants; beta distributions are preferred whenever the primary metric is binary.
      if (configurationComponent.getBoolean("bandits.random", false)) {
        RandomGenerator rng = this.rng.get();
        return playTheBanditRandomVersion(experiment, defaultVariant, metrics, primaryMetric.isBinaryValue(), rng);
      } else {
        // The bandits.preferBetaDistribution setting, true by default, only matters for binary
        // metrics; non-binary metrics always try normal distributions first.
        boolean preferBetaDistribution = primaryMetric.isBinaryValue() && configurationComponent.getBoolean("bandits.preferBetaDistribution", true);
        return playTheBanditHashedVersion(userId, experiment, metrics, preferBetaDistribution, this.rng.get());
      }
    } else { // not auto-adjusted; still use probabilistic method but with set weights
      WeightedRendezvousHash weightedRendezvousHash = new WeightedRendezvousHash();
      List<ExperimentVariant> variantList = experiment.getVariants();
      // A WrappedNode built without a weight falls back in getWeight to the variant's traffic, or
      // 1 when unset.
      WrappedNode node = (WrappedNode) weightedRendezvousHash.getNode(variantList.stream()
          .map(this::wrapInNode).iterator(), getHashKey(experiment, userId));
      return node.getVariant();
    }
  }

  /**
   * Rendezvous hashing keyed on experimentId|userId over the variants. With bandits.preCompute
   * each node is weighted by its probability of winning and scores are not adjusted; otherwise
   * every weight is 1 and each score is mapped through the variant's distribution.
   * inverseCumulativeProbability does not draw from rng, so a user keeps the same variant until
   * the statistics change.
   */
  protected ExperimentVariant playTheBanditHashedVersion(String userId, Experiment experiment, Map<String, ProbabilityStatistics> metrics, boolean preferBetaDistribution, RandomGenerator rng) {
    Map<String, RealDistribution> distributionMap = toDistributions(metrics, experiment.getVariants(), experiment.getId(), preferBetaDistribution, rng);
    WeightedRendezvousHash weightedRendezvousHash = new WeightedRendezvousHash();
    List<ExperimentVariant> variantList = experiment.getVariants();
    String experimentId = experiment.getId();
    boolean useWeights = configurationComponent.getBoolean("bandits.preCompute", false);
    Iterator<WeightedRendezvousHash.Node> nodes = variantList.stream()
        .map(v -> {
          String variantId = v.getCompoundVariantID(experimentId);
          if (useWeights) {
            // With bandits.preCompute on, a variant without an entry in metrics gets the default
            // weight from the overload below.
            return wrapInNode(v, metrics.get(variantId));
          } else {
            return wrapInNode(v, distributionMap.get(variantId));
          }
        }).iterator();
    WrappedNode node = (WrappedNode) weightedRendezvousHash.getNode(nodes, getHashKey(experiment, userId));
    return node.getVariant();
  }

  /**
   * One draw per variant distribution, and the largest draw wins, as in Thompson sampling. The
   * winning key is a compound variant ID, so it is mapped back through findExperimentVariantById;
   * no match, or an empty sample, falls back to the default variant.
   */
  protected ExperimentVariant playTheBanditRandomVersion(Experiment experiment, DefaultVariant defaultVariant, Map<String, ProbabilityStatistics> metrics, boolean preferBetaDistribution, RandomGenerator rng) {
    Map<String, RealDistribution> distributionMap = toDistributions(metrics, experiment.getVariants(), experiment.getId(), preferBetaDistribution, rng);
    Map<String, Double> sample = sampleDistributions(distributionMap);
    java.util.Optional<String> variantCompoundId = getMax(sample);
    return variantCompoundId
        .flatMap(id -> findExperimentVariantById(experiment.getVariants(), id))
        .orElseGet(() -> {
          log.warn("Bandit algorithm returned variant ID " + variantCompoundId
              + ", which was not found in list of variants for experiment " + experiment.getId()
              + ": " + experiment.getVariants().stream().map(ExperimentVariant::getId).collect(Collectors.joining(", ")));
          return defaultVariant; // better to stop than to send the user to a non-existent variant
        });
  }

  /**
   * Strips the experiment part from the compound ID with ExperimentVariant.extractVariantID and
   * matches on the plain variant ID.
   */
  private java.util.Optional<ExperimentVariant> findExperimentVariantById(List<ExperimentVariant> variants, String variantCompoundId) {
    String variantId = ExperimentVariant.extractVariantID(variantCompoundId);
    return variants.stream().filter(v -> v.getId().equals(variantId)).findAny();
  }

  private Map<String, Double> sampleDistributions(Map<String, RealDistribution> distributionMap) {
    Map<String, Double> sample = distributionMap.entrySet().stream()
        .collect(Collectors.toMap(Map.Entry::getKey, v -> v.getValue().sample()));
    return sample;
  }

  /**
   * Key of the largest sampled value; on ties the first entry in the map's iteration order wins,
   * and an empty map gives an empty result.
   */
  protected java.util.Optional<String> getMax(Map<String, Double> sample) {
    return sample.entrySet().stream().max(Comparator.comparingDouble(Map.Entry::getValue))
        .map(Map.Entry::getKey);
  }

  /**
   * Uses one family for all variants: the preferred family if every variant's statistics support
   * it, else the other one, else none. Any variant still without a distribution, including every
   * variant when metrics is empty, gets Beta(1, 1), the uniform distribution on [0, 1].
   */
  private Map<String, RealDistribution> toDistributions(Map<String, ProbabilityStatistics> metrics, List<ExperimentVariant> variantList, String experimentId, boolean preferBetaDistribution, RandomGenerator rng) {
    Map<String, RealDistribution> distributionMap;
    if (preferBetaDistribution) {
      distributionMap = betaDistributions(rng, metrics)
          .orElse(normalDistributions(rng, metrics).orElse(new HashMap<>()));
    } else {
      distributionMap = normalDistributions(rng, metrics)
          .orElse(betaDistributions(rng, metrics).orElse(new HashMap<>()));
    }
    for (ExperimentVariant variant : variantList) {
      distributionMap.putIfAbsent(variant.getCompoundVariantID(experimentId), new BetaDistribution(1d, 1d));
    }
    return distributionMap;
  }

  /**
   * With bandits.useConjugatePriorDistribution on and finite posterior mean and variance for every
   * variant, builds Normal(posteriorMean, sqrt(posteriorVariance)), e.g. variance 0.04 gives
   * standard deviation 0.2; otherwise, if every variant has finite mean and stddev, Normal(mean,
   * stddev); else empty. An empty metrics map yields a present but empty map.
   */
  private java.util.Optional<Map<String, RealDistribution>> normalDistributions(RandomGenerator rng, Map<String, ProbabilityStatistics> metrics) {
    if (configurationComponent.getBoolean("bandits.useConjugatePriorDistribution", false)
        && metrics.values().stream().allMatch(ps -> isRealNumber(ps.gaussianPosteriorMean)
        && isRealNumber(ps.gaussianPosteriorVariance))) {
      return java.util.Optional.of(metrics.entrySet().stream()
          .collect(Collectors.toMap(Map.Entry::getKey, e -> new NormalDistribution(rng,
              e.getValue().getGaussianPosteriorMean(), Math.sqrt(e.getValue().getGaussianPosteriorVariance())))));
    } else if (metrics.values().stream().allMatch(ps -> isRealNumber(ps.mean) && isRealNumber(ps.stddev))) {
      return java.util.Optional.of(metrics.entrySet().stream()
          .collect(Collectors.toMap(Map.Entry::getKey, e -> new NormalDistribution(rng,
              e.getValue().getMean(), e.getValue().getStddev()))));
    } else {
      return java.util.Optional.empty();
    }
  }

  /**
   * Models each variant's success rate as Beta(count + 1, failures + 1), a uniform prior updated
   * by the observed counts; it requires finite count and attempts for every variant. Example: 30
   * successes in 100 queries gives Beta(31, 71).
   */
  private java.util.Optional<Map<String, RealDistribution>> betaDistributions(RandomGenerator rng, Map<String, ProbabilityStatistics> metrics) {
    if (metrics.values().stream().allMatch(ps -> isRealNumber(ps.count) && isRealNumber(ps.attempts))) {
      return java.util.Optional.of(metrics.entrySet().stream()
          .collect(Collectors.toMap(Map.Entry::getKey, e -> new BetaDistribution(rng,
              e.getValue().getCount() + 1d, getFailures(e.getValue().getCount(), e.getValue().getAttempts()) + 1d))));
    } else {
      return java.util.Optional.empty();
    }
  }

  /**
   * Attempts minus successes, floored at 0 so a count above attempts cannot yield a negative Beta
   * parameter; missing values count as no failures.
   */
  private double getFailures(Double count, Double attempts) {
    if (count != null && attempts != null) {
      if (attempts > count) {
        return attempts - count;
      } else {
        return 0;
      }
    } else {
      return 0;
    }
  }

  private boolean isRealNumber(Double aNumber) {
    return aNumber != null && !aNumber.isNaN() && !aNumber.isInfinite();
  }

  /**
   * Node with neither an external weight nor a distribution, used on the fixed-traffic path.
   */
  private WeightedRendezvousHash.Node wrapInNode(ExperimentVariant v) {
    return new WrappedNode(v);
  }

  /**
   * Weight for the preCompute path: the stored probability of winning, 0.5 when unknown, and 0.001
   * when zero or negative so the variant keeps a small share rather than none. Example:
   * probabilities 0.8 and 0 give weights 0.8 and 0.001.
   */
  private WeightedRendezvousHash.Node wrapInNode(ExperimentVariant v, ProbabilityStatistics probabilityStatistics) {
    double weight;
    if (probabilityStatistics == null || probabilityStatistics.probabilityOfWinning == null) {
      // if we don't have any data about a variant, assume everything is fine
      weight = 0.5d;
    } else if (probabilityStatistics.probabilityOfWinning <= 0d) {
      // if we calculated it as 0, someone else must be very much luckier than it. If it's negative for some reason, we'll fix it up here, too
      weight = 1D / 1000.0;
    } else {
      weight = probabilityStatistics.probabilityOfWinning;
    }
    log.trace("Weight for variant {}: {}", v.getId(), weight);
    return new WrappedNode(v, weight, null);
  }

  /**
   * Weight 1 plus a distribution: the variant's share comes from adjustScore, not from the weight.
   * The mean and variance in the trace call are computed even when tracing is off.
   */
  private WeightedRendezvousHash.Node wrapInNode(ExperimentVariant v, RealDistribution distribution) {
    log.trace("Distribution for variant {}: {} ({}, {})", v.getId(), distribution, distribution.getNumericalMean(), distribution.getNumericalVariance());
    return new WrappedNode(v, 1d, distribution);
  }

  /**
   * Deterministic traffic split: the experimentId|userId key is hashed with murmur3_32, turned
   * into a number by WeightedRendezvousHash.intToFloat and compared with the percentage as a
   * fraction. Example: at 25 percent a user is in when that number is below 0.25, and stays in on
   * every request. A null user is never in; a null percentage puts every user in, 0 puts none in.
   */
  public boolean userInExperiment(String userId, Experiment experiment, Double percentOfTrafficInExperiment) {
    if (userId == null) {
      log.debug("No userId, sending default variant");
      return false;
    }
    if (percentOfTrafficInExperiment == null) {
      return true;
    } else if (percentOfTrafficInExperiment == 0) {
      return false;
    } else {
      HashCode inExperimentHash = getHashCode(experiment, userId);
      double doubleValue = WeightedRendezvousHash.intToFloat(inExperimentHash.asInt());
      return doubleValue < (percentOfTrafficInExperiment / 100.0d);
    }
  }

  private static HashCode getHashCode(Experiment experiment, String value) {
    // Bytes come from the JVM's default charset, so the hash of a non-ASCII user ID depends on
    // that setting.
    return Hashing.murmur3_32(42).hashString(getHashKey(experiment, value), Charset.defaultCharset());
  }

  /**
   * Shared by the traffic split and the rendezvous hash, so both depend on the same
   * experimentId|userId string; changing its form reassigns users.
   */
  private static String getHashKey(Experiment experiment, String userId) {
    return experiment.getId() + "|" + userId;
  }

  public Map<String, Class<? extends ExperimentMetric>> getExperimentMetricTypes() {
    return metricTypes;
  }

  /**
   * Creates the item at its first version and then, through maybeStartExperiment, starts it if it
   * is enabled without a run, synchronizes its jobs and saves it again.
   */
  public ItemReadStore.ItemAndVersion<Experiment> create(Experiment entity) {
    int version = itemStoreProvider.createItem(entity.getId(), entity);
    ItemReadStore.ItemAndVersion<Experiment> created = ItemReadStore.ItemAndVersion.of(entity, version);
    return maybeStartExperiment(created, 0);
  }

  /**
   * Starts a newly created experiment if it is enabled but has no run ID or start date yet, synchronizes its jobs
   * and saves it. On a version conflict the current item is reloaded and this is retried up to three times.
   */
  private ItemReadStore.ItemAndVersion<Experiment> maybeStartExperiment(ItemReadStore.ItemAndVersion<Experiment> created, int attempt) {
    Experiment entity = created.get();
    Experiment startedE = entity;
    // A run ID and a start date both set means the entity already describes a started run, so it
    // is saved as given rather than restarted.
    if (created.isPresent() && created.get().isEnabled() &&
        (entity.getRunId() == null || entity.getStartedDate() == null)) {
      startedE = markStarted(entity);
    }
    FusionResource r = FusionResource.experiment(entity.getId());
    Experiment updated = synchronizeJobs(startedE, r);
    try {
      ItemReadStore.ItemAndVersion<Experiment> started = updateEntityUnchecked(updated, created.version());
      // When the store returns no item the pair from before the save is returned instead.
      if (!started.isPresent()) {
        return created;
      } else {
        return started;
      }
    } catch (ItemStoreException.ItemVersionException e) {
      // attempt starts at 0 from create, so up to three reloads and retries follow the first try
      // before the exception is rethrown.
      if (attempt < 3) {
        log.warn("Something changed for experiment " + entity.getId() + " while we were still creating it; we expected version to be " + created.version() + " but it was not. Trying again.");
        ItemReadStore.ItemAndVersion<Experiment> currentExp = itemStoreProvider.getItem(entity.getId());
        return maybeStartExperiment(currentExp, attempt + 1);
      } else {
        log.error("Tried 3 times to save an updated version of " + entity.getId() + " during creation, but failed. Aborting.");
        throw e;
      }
    }
  }

  /**
   * Makes Spark job configs and schedules match the experiment's metrics: each config is updated
   * if it exists or created if not, its schedule created or switched to the experiment's enabled
   * flag, and a DependsOn link recorded. Configs of previously linked Spark jobs that no current
   * metric produces are deleted afterwards. Per-job failures are logged and skipped; a missing
   * Spark or job client, or failure to list configs, throws IllegalStateException.
   */
  private Experiment synchronizeJobs(Experiment entity, FusionResource experimentResource) {
    Optional<SparkClientResource> sparkClient = clientComponent.getResourceClient(SparkClientResource.class);
    Optional<JobClientResource> maybeJobResource = clientComponent.getResourceClient(JobClientResource.class);
    if (!sparkClient.isPresent() || !maybeJobResource.isPresent()) {
      throw new IllegalStateException("Spark and job services aren't both available on the cluster; cannot create jobs to measure objectives");
    }
    JobClientResource jobClient = maybeJobResource.get();

    List<SparkJobConfig> existingConfigs;
    try {
      existingConfigs = sparkClient.get().listConfigurations();
    } catch (RESTError restError) {
      throw new IllegalStateException("Could not list Spark job configurations", restError);
    }

    // Snapshot taken before the loop, so links added below are not counted as pre-existing.
    List<FusionResource> existingSparkResources = this.linkManager.getLinksInvolving(experimentResource)
        .filter(l -> l.getLinkType().equals(LinkType.DependsOn) && l.getObject().getType().equals(FusionResourceType.SPARK_JOB))
        .map(Link::getObject)
        .collect(Collectors.toList());

    List<FusionResource> currentSparkResources = new ArrayList<>();
    for (ExperimentMetric experimentMetric : entity.getMetrics()) {
      List<SparkJobConfig> sparkJobConfigs = experimentMetric.getSparkJobConfigs(entity);
      if (!sparkJobConfigs.isEmpty()) {
        // A metric without a job ID gets the simple name of its first config's sanitized ID; this
        // changes the metric inside the entity that is returned and later saved.
        if (experimentMetric.getJobId() == null) {
          experimentMetric.setJobId(FusionResource.spark(SparkJobConfig.sanitizeJobId(sparkJobConfigs.get(0).getId())).getSimpleName());
        }
      }
      for (SparkJobConfig sparkJobConfig : sparkJobConfigs) {
        FusionResource sparkResource = FusionResource.spark(sparkJobConfig.getId());
        JobScheduleInterval scheduleFreq = experimentMetric.getJobSchedule(sparkJobConfig.getId(), entity);

        // Existence is checked against the list fetched once at the start of this method.
        if (existingConfigs.stream().anyMatch(c -> c.getId().equals(sparkJobConfig.getId()))) {
          // update existing spark job (in case we changed parameters or anything else)
          try {
            sparkClient.get().updateConfiguration(sparkJobConfig.getId(), sparkJobConfig);
            // Both a 404 and any other job-service error come back absent, so either case leads to
            // creating a fresh schedule.
            Optional<JobConfig> existingJob = hasSchedule(sparkResource, jobClient);
            if (!existingJob.isPresent()) {
              createSchedule(sparkResource, scheduleFreq.getInterval(), scheduleFreq.getRepeatUnit(), jobClient, entity.isEnabled());
            } else {
              enableOrDisableSchedule(sparkResource, jobClient, existingJob.get(), entity.isEnabled());
            }
            linkManager.link(experimentResource, LinkType.DependsOn, sparkResource);
            currentSparkResources.add(sparkResource);
          } catch (RESTError restError) {
            log.error("Error while updating spark job for experiment objective " + sparkJobConfig.getId() + ":", restError);
          }
        } else {
          try {
            sparkClient.get().createConfiguration(sparkJobConfig);
            createSchedule(sparkResource, scheduleFreq.getInterval(), scheduleFreq.getRepeatUnit(), jobClient, entity.isEnabled());
            linkManager.link(experimentResource, LinkType.DependsOn, sparkResource);
            currentSparkResources.add(sparkResource);
          } catch (RESTError restError) {
            log.error("Error while creating spark job for experiment objective " + sparkJobConfig.getId() + ":", restError);
          }
        }
      }
    }

    // What remains are linked Spark jobs that no current metric produces; only their configs are
    // deleted here.
    existingSparkResources.removeAll(currentSparkResources);
    for (FusionResource existingSparkResource : existingSparkResources) {
      try {
        sparkClient.get().deleteConfiguration(existingSparkResource.getId());
      } catch (RESTError restError) {
        log.error("Error while removing spark job for experiment objective " + existingSparkResource.getSimpleName() + ":", restError);
      }
    }
    return entity;
  }

  /**
   * Absent when the job service reports 404, on any other error, which is logged, and when it
   * returns no config.
   */
  private Optional<JobConfig> hasSchedule(FusionResource sparkResource, JobClientResource jobClient) {
    try {
      JobConfig jobConfig = jobClient.getJobConfig(sparkResource.getSimpleName());
      return Optional.fromNullable(jobConfig);
    } catch (RESTError restError) {
      if (restError.getHttpStatus() == Response.Status.NOT_FOUND.getStatusCode()) {
        return Optional.absent();
      } else { // e.g. error calling the job service
        log.warn("Error while trying to find out whether job '" + sparkResource + "' already exists:", restError);
        return Optional.absent();
      }
    }
  }

  /**
   * Creates an interval schedule whose first run is 30 minutes from now, tagged
   * category=experiment and enabled or disabled as given; errors are logged and not rethrown.
   */
  private void createSchedule(FusionResource sparkResource, int scheduleFreq, IntervalTrigger.RepeatUnit repeatUnit, JobClientResource jobClient, boolean enabled) {
    JobConfig schedule = JobConfig.createJobConfig(sparkResource, enabled,
        Collections.singletonList(new IntervalTrigger(true, scheduleFreq, repeatUnit,
            org.apache.commons.lang.time.DateUtils.addMinutes(new Date(), 30))));
    schedule.setAdditionalProperty("category", "experiment");
    try {
      JobConfig jc = jobClient.setJobConfig(sparkResource.getSimpleName(), schedule);
      log.debug("returned jobConfig: " + jc);
    } catch (RESTError restError) {
      log.error("Error while scheduling spark job for experiment objective " + sparkResource.getSimpleName() + ":", restError);
    }
  }

  /**
   * Writes only when the enabled flag differs, rebuilding the config from the old job resource,
   * triggers and additional properties so that only the flag changes.
   */
  private void enableOrDisableSchedule(FusionResource sparkResource, JobClientResource jobClient, JobConfig schedule, boolean enabled) {
    try {
      if (schedule.isEnabled() != enabled) { // need to update
        log.info("Setting schedule for " + sparkResource.getSimpleName() +" to enabled=" + enabled);
        JobConfig newSchedule = JobConfig.createJobConfig(schedule.getJobResource(), enabled, schedule.getTriggers());
        for (Map.Entry<String, Object> s : schedule.getAdditionalProperties().entrySet()) {
          newSchedule.setAdditionalProperty(s.getKey(), s.getValue());
        }
        jobClient.setJobConfig(sparkResource.getSimpleName(), newSchedule);
      }
    } catch (RESTError restError) {
      log.error("Error while scheduling spark job for experiment objective " + sparkResource.getSimpleName() + ":", restError);
    }
  }

  /**
   * For every Spark job this experiment depends on, the schedule is reset before the Spark config
   * is deleted, each call through executeWithRetries; then all links of the experiment are
   * removed, a failure there only being logged, and finally the item is deleted with a version
   * check, returning the store's result.
   */
  public boolean delete(String id, int version) throws RESTError {
    FusionResource resource = FusionResource.experiment(id);
    List<Link> links = linkManager.getLinksInvolving(resource)
        .filter(l -> l.getObject().getType().equals(FusionResourceType.SPARK_JOB) && l.getLinkType().equals(LinkType.DependsOn))
        .collect(Collectors.toList());
    for (Link link : links) {
      FusionResource relatedThing = link.getObject();
      log.info("Deleting schedule for " + relatedThing);
      clientComponent.executeWithRetries(JobClientResource.class, client -> client.resetJobConfig(relatedThing.getSimpleName()));
      log.info("Deleting spark job for " + relatedThing);
      clientComponent.executeWithRetries(SparkClientResource.class, client -> client.deleteConfiguration(relatedThing.getId()));
    }
    try {
      linkManager.unlink(resource);
    } catch (Exception e) {
      log.warn("Could not delete links for " + resource, e);
    }
    return itemStoreProvider.deleteItem(id, version);
  }

  /**
   * Resolves the query profile for an experiment: reads the user ID from the request params, takes
   * the variant named in fusionExperimentVariant if it exists in this experiment, else assigns one
   * with getVariant, and returns the collection, pipeline, handler and params to use. Unset
   * variant fields fall back to the profile's own values through defaultVariant. The MDC keys tag
   * log lines written while choosing.
   */
  public QueryProfileInfo getEffectiveProfile(QueryProfileInfo queryProfileInfo, QueryProfile.ExperimentReference experimentReference
      , MultivaluedMap<String, String> params) throws ExperimentNotFoundException {
      MDC.put("exp.id", experimentReference.getExperimentId());
      String experimentId = experimentReference.getExperimentId();
      Experiment experiment = getExperimentOrThrow(experimentId);

      String userId = experiment.getUserIdValue(params);
      log.debug("Found userId " + userId);
      MDC.put("exp.userId", userId);

      DefaultVariant defaultVariant = new DefaultVariant(queryProfileInfo.getCollectionId(), queryProfileInfo.getPipeline(), queryProfileInfo.getOverrideParams());
      List<String> variants = params.get("fusionExperimentVariant");

      // Only the first value prefixed with this experiment's ID counts; values meant for other
      // experiments are ignored.
      java.util.Optional<String> variantId = findVariantIdParam(experimentId, variants);
      ExperimentVariant variant;
      boolean variantInRequest = false;
      if (variantId.isPresent()) {
        log.debug("Variant ID was passed in: " + variantId);

        java.util.Optional<ExperimentVariant> maybeVariant = experiment
            .getVariants().stream()
            .filter(v -> v.getId().equals(variantId.get())).findFirst();
        if (!maybeVariant.isPresent()) {
          log.warn("Request contained variant ID '" + variantId + "' but no variant with that ID was found in experiment '" + experimentId + "'");
          // An unknown variant ID in the request is ignored and the user is assigned as if no ID
          // had been passed.
          variant = getVariant(userId, experiment, experimentReference.getPercentOfTrafficInExperiment(), defaultVariant);
        } else {
          variant = maybeVariant.get();
          variantInRequest = true;
        }
      } else {
        variant = getVariant(userId, experiment, experimentReference.getPercentOfTrafficInExperiment(), defaultVariant);
      }

      log.debug("Picked variant: : " + variant);
      String collectionId = variant.getCollectionName() == null ? defaultVariant.getCollectionName() : variant.getCollectionName();
      String pipeline = variant.getPipeline() == null ? defaultVariant.getPipeline() : variant.getPipeline();
      String requestHandler = queryProfileInfo.getRequestHandler();
      // e.g. /select becomes select.
      if (requestHandler.startsWith("/")) { // strip leading slash
        requestHandler = requestHandler.substring(1);
      }
      // copy the params so the list can be extended below
      List<ParamAndValue> overrideParams = variant.getParams() == null
          ? new ArrayList<>(defaultVariant.getParams())
          : new ArrayList<>(variant.getParams());

      // make sure metadata is always included, unless the variant is the default
      if (!(variant instanceof DefaultVariant)) {
        // DEFAULT leaves an explicit fusionExperimentId already in the request untouched, while
        // the APPEND entries below add to existing values.
        overrideParams.add(new ParamAndValue("fusionExperimentId", experimentId, ParamAndValue.ParamUpdatePolicy.DEFAULT));
        // When the request already named the variant, appending it again would give the parameter
        // a second value, so it is added only for assigned variants.
        if (!variantInRequest) {
          overrideParams.add(new ParamAndValue("fusionExperimentVariant", variant.getCompoundVariantID(experimentId), ParamAndValue.ParamUpdatePolicy.APPEND));
        }
        overrideParams.add(new ParamAndValue("fusionExperimentSignalsCollection", experiment.getBaseSignalsCollection(), ParamAndValue.ParamUpdatePolicy.APPEND));
      }
      MDC.remove("exp.id");
      MDC.remove("exp.userId");

      return new QueryProfileInfo(collectionId, pipeline, requestHandler, overrideParams);
  }

  /**
   * Returns the variant part, as extracted by ExperimentVariant.extractVariantID, of the first
   * value that begins with experimentId followed by a colon; null or unmatched input gives empty.
   */
  public static java.util.Optional<String> findVariantIdParam(String experimentId, Collection<String> variants) {
    String variantId = null;
    if (variants != null) {
      for (String variant : variants) {
        if (variant.startsWith(experimentId + ":")) {
          variantId = ExperimentVariant.extractVariantID(variant);
          break;
        }
      }
    }
    return java.util.Optional.ofNullable(variantId);
  }

  /**
   * Reruns one Spark job and waits for it: first waits for any run already in progress to end,
   * then starts a new run and polls until it reaches a terminal state or maxWait passes. submitted
   * and currentStatus are volatile because SparkJobFutureImpl reads them from other threads while
   * call runs.
   */
  private static class MetricRecomputer implements Callable<SparkJobStatus> {
    private final String experimentId;
    private final String id;
    private final FusionClient fusionClient;
    /**
     * Set just after the start request returns and before its result is checked, so it is true
     * even when the start then fails.
     */
    private volatile boolean submitted = false;
    private volatile SparkJobStatus currentStatus;
    private final long maxWait;

    public MetricRecomputer(String experimentId, String id, FusionClient fusionClient, long maxWait) {
      this.experimentId = experimentId;
      this.id = id;
      this.fusionClient = fusionClient;
      this.currentStatus = null;
      this.maxWait = maxWait;
    }

    public java.util.Optional<SparkJobStatus> getCurrentStatus() {
      return java.util.Optional.ofNullable(currentStatus);
    }

    public boolean isSubmitted() {
      return submitted;
    }

    @Override
    public SparkJobStatus call() {
      try {
        // One start time bounds both waits: the abortIf below uses start + maxWait, so time spent
        // waiting for a previous run shortens the poll for the new one.
        long start = System.currentTimeMillis();
        FusionTarget<SparkClientResource> sparkClientResourceFusionTarget =
            fusionClient.target(SparkClientResource.class).allowNullResponses(true);
        FusionValueResponse<SparkJobStatus> currentStatus = sparkClientResourceFusionTarget
            .get(client -> client.getJobStatus(id));
        // Waits when the status call failed, since the previous run's state is then unknown, or
        // when a status is present and not terminal; a successful response with no status skips
        // the wait.
        if (!currentStatus.isSuccessful() || (currentStatus.orNull() != null && !currentStatus.get().getState().isTerminalState())) {
          if (!currentStatus.isSuccessful()) {
            log.warn("Error while getting status for experiment job " + id + "; we will wait until we know all previous jobs are complete before starting another. Error was: " + currentStatus.getError().toString());
          } else {
            log.info("Experiment job " + id + " is currently " + currentStatus.get().getState() + ", we will wait for it to complete before submitting another job");
          }
          RetryPolicy startRetryPolicy = new RetryPolicy()
              .retryIf((FusionValueResponse<SparkJobStatus> value) -> {
                return !value.isSuccessful() || (value.orNull() != null && !value.get().isTerminalState());
              })
              .withBackoff(100, 1000, TimeUnit.MILLISECONDS).withMaxDuration(maxWait, TimeUnit.MILLISECONDS);
          try {
            currentStatus = Failsafe.with(startRetryPolicy).get(() -> sparkClientResourceFusionTarget.get(client -> client.getJobStatus(id)));
          } catch (RuntimeException restError) {
            log.error("Error checking status for job '" + id + ": ", restError);
          }
          long diffMs = System.currentTimeMillis() - start;
          log.info("After waiting for " + diffMs + " ms, previous run of job " + id + " has status: " + currentStatus);
        }

        FusionValueResponse<JobActionResponse> response = fusionClient.target(JobClientResource.class)
            .get(client -> client.controlJob(FusionResource.spark(id).getSimpleName(), new JobActionRequest(JobAction.START, "Recomputing experiment")));
        submitted = true;
        // Raises RESTError if the start request failed, which the catch below turns into a
        // RuntimeException.
        response.orThrow();

        // Retries while the status call fails, returns nothing, or the run is not terminal; each
        // poll stores the latest status in currentStatus so getStatus can report progress.
        RetryPolicy statusRetryPolicy = new RetryPolicy()
            .retryIf((FusionValueResponse<SparkJobStatus> value) -> !value.isSuccessful() || value.orNull() == null || !value.get().isTerminalState())
            .withBackoff(100, 1000, TimeUnit.MILLISECONDS).withMaxDuration(maxWait, TimeUnit.MILLISECONDS)
            .abortIf(e -> System.currentTimeMillis() > (start + maxWait));
        FusionValueResponse<SparkJobStatus> status = Failsafe.with(statusRetryPolicy).get(() -> {
          log.debug("- Invoking getJobStatus(" + id + ")");
          FusionValueResponse<SparkJobStatus> s = sparkClientResourceFusionTarget.get(client -> client.getJobStatus(id));
          this.currentStatus = s.orNull();
          return s;
        });
        log.info(" - Got status " + status);
        return status.orThrow();

      } catch (RESTError restError) {
        log.error("Error while starting job to calculate '" + id + "' for experiment " + experimentId + ":", restError);
        throw new RuntimeException(restError);
      }
    }
  }

  /**
   * Completes with the delegate task's result through setFuture, while getStatus reads the task's
   * latest polled status before completion.
   */
  protected static class SparkJobFutureImpl extends AbstractFuture<SparkJobStatus> implements SparkJobFuture {
    private final MetricRecomputer metricRecomputer;

    public SparkJobFutureImpl(MetricRecomputer metricRecomputer, ListenableFuture<SparkJobStatus> delegate) {
      this.metricRecomputer = metricRecomputer;
      this.setFuture(delegate);
    }

    /**
     * Empty until a status poll has returned a status.
     */
    public java.util.Optional<String> getId() {
      return getStatus().map(SparkJobStatus::getJobId);
    }

    @Override
    public java.util.Optional<SparkJobStatus> getStatus() {
      return this.metricRecomputer.getCurrentStatus();
    }
  }

  /**
   * Exposes the in-progress job status alongside the future's final SparkJobStatus.
   */
  public interface SparkJobFuture extends ListenableFuture<SparkJobStatus> {
    java.util.Optional<SparkJobStatus> getStatus();
  }


  /**
   * Latest report values for one variant: mean and stddev feed normal distributions, count and
   * attempts feed beta distributions, probabilityOfWinning feeds preCompute weights, and the
   * Gaussian posterior values feed the conjugate-prior path. Any field may be null when the report
   * lacked it or it failed to parse.
   */
  public static class ProbabilityStatistics {
    private final Double mean;
    private final Double stddev;
    private final Double count;
    private final Double attempts;
    private final Double probabilityOfWinning;
    private final Double gaussianPosteriorMean;
    private final Double gaussianPosteriorVariance;

    public ProbabilityStatistics(Double mean, Double stddev, Double count, Double attempts, Double probabilityOfWinning
        , Double gaussianPosteriorMean, Double gaussianPosteriorVariance) {
      this.mean = mean;
      this.stddev = stddev;
      this.count = count;
      this.attempts = attempts;
      this.probabilityOfWinning = probabilityOfWinning;
      this.gaussianPosteriorMean = gaussianPosteriorMean;
      this.gaussianPosteriorVariance = gaussianPosteriorVariance;
    }

    public Double getMean() {
      return mean;
    }

    public Double getStddev() {
      return stddev;
    }

    public Double getCount() {
      return count;
    }

    public Double getAttempts() {
      return attempts;
    }

    public Double getProbabilityOfWinning() {
      return probabilityOfWinning;
    }

    public Double getGaussianPosteriorMean() {
      return gaussianPosteriorMean;
    }

    public Double getGaussianPosteriorVariance() {
      return gaussianPosteriorVariance;
    }

    @Override
    public String toString() {
      return "ProbabilityStatistics{" +
          "mean=" + mean +
          ", stddev=" + stddev +
          ", count=" + count +
          ", attempts=" + attempts +
          ", probabilityOfWinning=" + probabilityOfWinning +
          ", gaussianPosteriorMean=" + gaussianPosteriorMean +
          ", gaussianPosteriorVariance=" + gaussianPosteriorVariance +
          '}';
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (!(o instanceof ProbabilityStatistics)) {
        return false;
      }
      ProbabilityStatistics that = (ProbabilityStatistics) o;
      // Only mean, stddev, count and attempts are compared, so instances that differ only in
      // probability or posterior fields are equal; hashCode uses the same four fields.
      return Objects.equals(mean, that.mean) && Objects.equals(stddev, that.stddev) && Objects.equals(count, that.count) && Objects.equals(attempts, that.attempts);
    }

    @Override
    public int hashCode() {
      return Objects.hash(mean, stddev, count, attempts);
    }
  }

  /**
   * Collects one named series plus the significance values taken from the newest report that has
   * them.
   */
  private static class ResultStatData {
    List<ExperimentMetricResponse.DateAndValue> data = new ArrayList<>();
    Double pValue;
    Double probabilityOfBeating;
    Double confidence;
  }

  /**
   * One run's configuration paired with its metrics; either may be null when its history detail
   * could not be read.
   */
  private static class ExperimentAndMetrics {
    final Experiment experiment;
    final ExperimentMetricResponse metrics;

    private ExperimentAndMetrics(Experiment experiment, ExperimentMetricResponse metrics) {
      this.experiment = experiment;
      this.metrics = metrics;
    }
  }

  /**
   * Adapts a variant to the rendezvous hash, with an optional fixed weight and an optional
   * distribution that reshapes the node's score.
   */
  private static class WrappedNode implements WeightedRendezvousHash.Node {
    final ExperimentVariant variant;
    final java.util.Optional<Double> externalWeight;
    final java.util.Optional<RealDistribution> distribution;

    private WrappedNode(ExperimentVariant variant) {
      this.variant = variant;
      this.externalWeight = java.util.Optional.empty();
      this.distribution = java.util.Optional.empty();
    }

    private WrappedNode(ExperimentVariant variant, double weight, RealDistribution distribution) {
      this.variant = variant;
      this.externalWeight = java.util.Optional.of(weight);
      this.distribution = java.util.Optional.ofNullable(distribution);
    }

    @Override
    public String getId() {
      return variant.getId();
    }

    @Override
    public double getWeight() {
      // Example: with no external weight, traffic 30 gives weight 30.0 and unset traffic gives
      // 1.0.
      return externalWeight.orElse(variant.getTraffic() == null ? 1d : (double) variant.getTraffic());
    }

    @Override
    public double adjustScore(double prescore) {
      //prescore [0-1] -> postscore [0-1]
      return distribution.map(d -> d.inverseCumulativeProbability(prescore)).orElse(prescore);
    }

    public ExperimentVariant getVariant() {
      return variant;
    }
  }

  /**
   * Target of a search request after experiment resolution: collection, pipeline, handler without
   * a leading slash, and override parameters.
   */
  public static class QueryProfileInfo {
    private final String collectionId;
    private final String pipeline;
    private final String requestHandler;
    private final List<ParamAndValue> overrideParams;

    public QueryProfileInfo(String collectionId, String pipeline, String requestHandler, List<ParamAndValue> overrideParams) {
      this.collectionId = collectionId;
      this.pipeline = pipeline;
      this.requestHandler = requestHandler;
      this.overrideParams = overrideParams;
    }

    public String getCollectionId() {
      return collectionId;
    }

    public String getPipeline() {
      return pipeline;
    }

    public String getRequestHandler() {
      return requestHandler;
    }

    public List<ParamAndValue> getOverrideParams() {
      return overrideParams;
    }

    /**
     * Applies overrides in list order to a copy of params, so a later REMOVE drops values an
     * earlier entry added: REPLACE sets a single value, APPEND adds one, DEFAULT sets only when
     * the key is absent, REMOVE deletes the key. With no overrides the given map itself is
     * returned. Example: DEFAULT fusionExperimentId=e1 leaves a request that already has
     * fusionExperimentId=e2 unchanged.
     */
    public MultivaluedMap<String, String> applyOverrides(MultivaluedMap<String, String> params) {
      if (this.overrideParams == null || this.overrideParams.isEmpty()) {
        return params;
      } else {
        MultivaluedMap<String, String> newParams = new MultivaluedHashMap<>(params);
        for (ParamAndValue param : overrideParams) {
          switch (param.getPolicy()) {
            case REPLACE:
              newParams.putSingle(param.getKey(), param.getValue());
              break;
            case APPEND:
              newParams.add(param.getKey(), param.getValue());
              break;
            case DEFAULT:
              newParams.putIfAbsent(param.getKey(), Lists
                  .newArrayList(param.getValue()));
              break;
            case REMOVE:
              newParams.remove(param.getKey());
              break;
          }
        }
        return newParams;
      }
    }
  }

  /**
   * Unchecked exception raised by getExperimentOrThrow when no experiment has the requested ID.
   */
  public static class ExperimentNotFoundException extends RuntimeException {
    public ExperimentNotFoundException(String id) {
      super("Experiment '" + id + "' not found");
    }
  }

}
