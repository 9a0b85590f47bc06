/*
 * Registers the default metric rollup jobs when the metrics-enabled setting turns on. It builds
 * ten Spark aggregations: an hourly and a daily one for each of five signal types. It also builds
 * one repeating schedule per aggregation and a weekly cleanup task that deletes metric documents
 * older than the daily window. configurationChanged calls createDefaultAggregations, which builds
 * everything up front and then runs a single runnable, normally ten seconds later. That runnable
 * holds a ZooKeeper mutex while it saves, in order, the aggregations, the schedules, the cleanup
 * task and the cleanup schedule. Aggregations and the task are created only if missing, while
 * schedules are re-sent on every run.
 */
package com.ixsadex.apollo.component;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.inject.Singleton;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.AggregatorJobConfig;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.Schedule;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.startup.WhenReady;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.configuration.event.ConfigurationEvent;
import org.apache.commons.configuration.event.ConfigurationListener;
import org.apache.curator.framework.recipes.locks.InterProcessSemaphoreMutex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates aggregation and schedule jobs to run
 */
@Singleton
@AutoBindSingleton
@Deprecated
public class MetricSchedulesRegistrar implements ConfigurationListener {

    private static final Logger log = LoggerFactory.getLogger(MetricSchedulesRegistrar.class);

    /**
     * ZooKeeper path for the Curator mutex taken by the registration runnable. Every process using
     * this class and the same ZooKeeper contends for this one node, so only one process registers
     * at a time.
     */
    private static final String LOCK_ZNODE = "/locks/" + MetricSchedulesRegistrar.class.getSimpleName();

    /**
     * configurationComponent supplies the listener hookup and the collection name. clientComponent
     * is used both to look up resource clients and for the task-service calls with retries.
     */
    final ConfigurationComponent configurationComponent;
    final ClientComponent clientComponent;
    final ScheduledRunnableComponent scheduler;
    final CuratorComponent curatorComponent;
    /**
     * Used to link each newly created aggregation and the cleanup task to the _system app.
     */
    private final LinkManager linkManager;

    /**
     * Only stores the injected dependencies and does no work; registration is triggered later
     * through configurationChanged.
     */
    @Inject
    public MetricSchedulesRegistrar(ConfigurationComponent configurationComponent,
                                    ClientComponent clientComponent,
                                    CuratorComponent curatorComponent,
                                    ScheduledRunnableComponent scheduler,
                                    LinkManager linkManager) {
        this.configurationComponent = configurationComponent;
        this.clientComponent = clientComponent;
        this.scheduler = scheduler;
        this.curatorComponent = curatorComponent;
        this.linkManager = linkManager;
    }

    /**
     * Runs once the application is ready. It subscribes this listener to
     * com.ixsadex.apollo.metrics.enabled, so configurationChanged is called when that property
     * changes.
     */
    @WhenReady
    public void init(SparkClientResource sparkClientResource, LinkManager linkManager) {
        configurationComponent.setCallback("com.ixsadex.apollo.metrics.enabled", this);
    }

    /**
     * Builds all aggregation and schedule definitions on the calling thread, then saves them from
     * a runnable. With delay true the runnable is scheduled once, ten seconds later; with delay
     * false it runs inline. The enabled flag is copied into every schedule and into the cleanup
     * schedule. If either the Spark or the job client is unavailable, it logs and returns before
     * building or saving anything.
     */
    @VisibleForTesting
    protected void createDefaultAggregations(ClientComponent clientComponent, boolean enabled, boolean delay) {
        Optional<SparkClientResource> maybeSparkClientResource = clientComponent.getResourceClient(SparkClientResource.class);
        Optional<JobClientResource> jobClientResource = clientComponent.getResourceClient(JobClientResource.class);

        // Both clients are checked before any work starts. The task client is not checked here; it
        // is looked up later, inside the runnable, through the retry helpers.
        if (!maybeSparkClientResource.isPresent()) {
            log.error("No spark client service available in the cluster!");
            return;
        }

        if (!jobClientResource.isPresent()) {
            log.error("No job client service available in the cluster!");
            return;
        }

        // Retention tiers: raw data for one day, hourly rollups up to one month, daily rollups up
        // to thirteen months. The same values set the cleanup cutoff below.
        String unaggregated = "1DAY";
        String hourly = "1MONTH";
        String daily = "13MONTHS";

        // Date-math ranges that cover neighbouring age bands. hourlyRange becomes "[NOW-1MONTH TO
        // NOW-1DAY]", so hourly jobs read documents between one day and one month old. dailyRange
        // becomes "[NOW-13MONTHS TO NOW-1MONTH]".
        String hourlyRange = "[NOW-" + hourly + " TO NOW-" + unaggregated + "]";
        String dailyRange = "[NOW-" + daily + " TO NOW-" + hourly + "]";

        // This one empty map is passed to all ten aggregation builders.
        Map<String, String> paramMap = new HashMap<>();

        // Read from configuration, with system_metrics as the default. It becomes the output
        // collection of every aggregation and is read again as the target of the cleanup delete.
        String collectionName = getMetricCollectionName();
        String pipelineName = "_system";

        List<AggregationType> hourlyAggregations = buildHourlyAggregations(hourlyRange, paramMap, collectionName, pipelineName);
        List<AggregationType> dailyAggregations = buildDailyAggregations(dailyRange, paramMap, collectionName, pipelineName);

        // Each schedule repeats every 1 unit: every day for daily rollups and every hour for
        // hourly ones.
        List<JobConfig> dailySchedules = buildSchedules(dailyAggregations, "DAY", enabled);
        List<JobConfig> hourlySchedules = buildSchedules(hourlyAggregations, "HOUR", enabled);

        Runnable runnable = () -> {
            // A new mutex is built on every run. acquire is called outside the try/finally, so
            // release is attempted only after a successful acquire. An acquire failure aborts the
            // run as a RuntimeException with nothing saved.
            InterProcessSemaphoreMutex lock = new InterProcessSemaphoreMutex(curatorComponent.get(), LOCK_ZNODE);
            try {
                lock.acquire();
            } catch (Exception e) {
                log.warn("Could not acquire Zk lock", e);
                throw new RuntimeException(e);
            }
            // The lock covers every save below, and the finally releases it even if a save throws.
            try {
                log.info("### Registering aggregation and schedules from " + this);
                saveAggregationsIfNecessary(maybeSparkClientResource.get(), hourlyAggregations);
                saveAggregationsIfNecessary(maybeSparkClientResource.get(), dailyAggregations);

                saveSchedulesIfNecessary(jobClientResource.get(), hourlySchedules);
                saveSchedulesIfNecessary(jobClientResource.get(), dailySchedules);

                // create a delete by query job to remove old metric values that are no longer being rolled up
                Schedule cleanupSchedule = getDeleteSchedule(daily, enabled);
                // The cleanup task is derived from the schedule, so its id matches the task
                // resource that the cleanup JobConfig points at below.
                Task cleanupTask = cleanupSchedule.toTask();
                boolean cleanupTaskExists;
                try {
                    // The fetched entity is discarded; only whether the call throws matters. Any
                    // RESTError, not just not-found, is treated as "task absent", which leads to a
                    // create attempt.
                    clientComponent.getWithRetries(TaskClientResource.class, client -> client.getEntity(cleanupTask.getId()));
                    cleanupTaskExists = true;
                } catch (RESTError re) {
                    cleanupTaskExists = false;
                }
                // A failed create is only logged. The cleanup schedule below is still saved either
                // way.
                if (!cleanupTaskExists) {
                    try {
                        clientComponent.executeWithRetries(TaskClientResource.class, client -> {
                            Task task = client.createEntity(cleanupTask);
                        });
                        // Reached only if createEntity did not throw, so the link is added only
                        // for a task that was just created.
                        linkManager.addLinkIfNotExists(FusionResource.task(cleanupTask.getId()), FusionResource.app("_system"), LinkType.InContextOf);
                    } catch (RESTError restError) {
                        log.error("Could not create task for cleaning up old metric data", restError);
                    }
                }

                // Points the cleanup job at the task whose id equals the schedule id,
                // delete-old-metrics. It goes through the same unconditional save as the rollup
                // schedules.
                JobConfig cleanupJobConfig = cleanupSchedule.toJobConfig(FusionResource.task(cleanupSchedule.id));
                saveSchedulesIfNecessary(jobClientResource.get(), Collections.singletonList(cleanupJobConfig));
            } finally {
                try {
                    // A release failure is logged and not rethrown, so it cannot replace an
                    // exception already leaving the try block.
                    lock.release();
                } catch (Exception e) {
                    log.warn("Could not release Zk lock", e);
                }
            }
        };

        // When run inline there is no delay, and a lock-acquire failure propagates to the caller
        // as a RuntimeException. When scheduled, the task is registered under "<class
        // name>.schedule.aggregations".
        if (delay) {
            scheduler.scheduleOnce(getClass().getName() + ".schedule.aggregations", runnable, 10, TimeUnit.SECONDS);
        } else {
            runnable.run();
        }
    }

    /**
     * Builds five daily rollups, one per signal type. Each reads the fields written by the
     * matching hourly rollup, groups by name_s and server_s, keeps only rows in dailyRange, and
     * has source removal on. Most aggregates re-apply the hourly function, for example max of
     * max_d and sum of count_increment_l, so the combined values stay consistent.
     */
    private List<AggregationType> buildDailyAggregations(String dailyRange, Map<String, String> paramMap, String collectionName, String pipelineName) {
        // daily gauges: the mean is recomputed from the summed totals
        Map<String, Object> params = new HashMap<>();
        // A mean of hourly means would be wrong when hours hold different sample counts. With
        // hourly rows sum_d 10, count_d 2 and sum_d 30, count_d 3, the ratio of totals is 40 / 5 =
        // 8. Averaging the hourly means 5 and 10 would give 7.5.
        params.put("expr", "sum_d / count_d");
        params.put("associative", true);

        // Like the hourly gauge job, this selects only documents that have a value_d; the other
        // signal types select everything with *:*.
        AggregationType dailyRollupGauges = AggregationType.builder()
                .setId("dailyMetricsRollup-gauges")
                .setGroupingFields(Arrays.asList("name_s", "server_s"))
                .setTypeFieldName("type_s")
                .setSignalTypes(Arrays.asList("gauge"))
                .setSelectQuery("value_d:[* TO *]")
                .setTimeRange(dailyRange)
                .setOutputPipeline(pipelineName)
                .setOutputCollection(collectionName)
                .setSourceRemove(true)
                .setSourceCatchup(false)
                .setOutputRollup(false)
                .setAggregates(Arrays.asList(
                        new FunctionSpec("max", Arrays.asList("max_d"), "max_d"),
                        new FunctionSpec("min", Arrays.asList("min_d"), "min_d"),
                        new FunctionSpec("expr", Arrays.asList("mean_d", "count_d", "sum_d"), "mean_d", false, params),
                        new FunctionSpec("sum", Arrays.asList("count_d"), "count_d"),
                        new FunctionSpec("sum", Arrays.asList("sum_d"), "sum_d")
                )).setParams(paramMap)
                .build();

        // Counters keep the largest count_l in the window and add up the hourly count_increment_l
        // totals. This builder also explicitly sets the rollup pipeline, rollup aggregator and
        // aggregator to null.
        AggregationType dailyRollupCounters = AggregationType.builder()
                .setId("dailyMetricsRollup-counters")
                .setGroupingFields(Arrays.asList("name_s", "server_s"))
                .setTypeFieldName("type_s")
                .setSignalTypes(Arrays.asList("counter"))
                .setSelectQuery("*:*")
                .setTimeRange(dailyRange)
                .setOutputPipeline(pipelineName)
                .setOutputCollection(collectionName)
                .setRollupPipeline(null).setRollupAggregator(null).setAggregator(null)
                .setSourceRemove(true)
                .setSourceCatchup(false)
                .setOutputRollup(false)
                .setAggregates(Arrays.asList(
                        new FunctionSpec("max", Arrays.asList("max_d"), "max_d"),
                        new FunctionSpec("min", Arrays.asList("min_d"), "min_d"),
                        new FunctionSpec("max", Arrays.asList("count_l"), "count_l"),
                        new FunctionSpec("sum", Arrays.asList("count_increment_l"), "count_increment_l") // sum up the deltas
                )).setParams(paramMap)
                .build();

        // mean_mean_rate_d here is an unweighted mean of the hourly mean rates, so every hour
        // counts equally whatever its count.
        AggregationType dailyRollupMeter = AggregationType.builder()
                .setId("dailyMetricsRollup-meters")
                .setGroupingFields(Arrays.asList("name_s", "server_s"))
                .setTypeFieldName("type_s")
                .setSignalTypes(Arrays.asList("meter"))
                .setSelectQuery("*:*")
                .setTimeRange(dailyRange)
                .setOutputPipeline(pipelineName)
                .setOutputCollection(collectionName)
                .setSourceRemove(true)
                .setSourceCatchup(false)
                .setOutputRollup(false)
                .setAggregates(Arrays.asList(
                        new FunctionSpec("max", Arrays.asList("max_d"), "max_d"),
                        new FunctionSpec("min", Arrays.asList("min_d"), "min_d"),
                        new FunctionSpec("max", Arrays.asList("count_l"), "count_l"),
                        new FunctionSpec("sum", Arrays.asList("count_increment_l"), "count_increment_l"),
                        new FunctionSpec("mean", Arrays.asList("mean_mean_rate_d"), "mean_mean_rate_d")
                )).setParams(paramMap)
                .build();

        // Daily percentiles are plain means of the hourly percentile values, so a daily p99 is the
        // average of hourly p99s, not a percentile of the raw samples. The quantile aggregates
        // read the multi-valued quantiles_ds and quantiles_ls written hourly. No histogram_ds or
        // histogram_ls is produced at this tier.
        AggregationType dailyRollupTimer = AggregationType.builder()
                .setId("dailyMetricsRollup-timers")
                .setGroupingFields(Arrays.asList("name_s", "server_s"))
                .setTypeFieldName("type_s")
                .setSignalTypes(Arrays.asList("timer"))
                .setSelectQuery("*:*")
                .setTimeRange(dailyRange)
                .setOutputPipeline(pipelineName)
                .setOutputCollection(collectionName)
                .setSourceRemove(true)
                .setSourceCatchup(false)
                .setOutputRollup(false)
                .setAggregates(Arrays.asList(
                        new FunctionSpec("max", Arrays.asList("max_d"), "max_d"),
                        new FunctionSpec("min", Arrays.asList("min_d"), "min_d"),
                        new FunctionSpec("max", Arrays.asList("count_l"), "count_l"),
                        new FunctionSpec("sum", Arrays.asList("count_increment_l"), "count_increment_l"),
                        new FunctionSpec("mean", Arrays.asList("p50_d"), "p50_d"),
                        new FunctionSpec("mean", Arrays.asList("p75_d"), "p75_d"),
                        new FunctionSpec("mean", Arrays.asList("p98_d"), "p98_d"),
                        new FunctionSpec("mean", Arrays.asList("p99_d"), "p99_d"),
                        new FunctionSpec("mean", Arrays.asList("p999_d"), "p999_d"),
                        new FunctionSpec("mean", Arrays.asList("mean_mean_rate_d"), "mean_mean_rate_d"),
                        new FunctionSpec("mean", Arrays.asList("mean_mean_duration_d"), "mean_mean_duration_d", false, null),
                        new FunctionSpec("quantiles", Arrays.asList("quantiles_ds"), "quantiles_ds", false, Collections.singletonMap("multiValued", true)),
                        new FunctionSpec("quantiles", Arrays.asList("quantiles_ls"), "quantiles_ls", false, Collections.singletonMap("multiValued", true))
                )).setParams(paramMap)
                .build();

        // Uses the same aggregate list as the daily timers, keyed on the histogram signal type.
        AggregationType dailyRollupHistogram = AggregationType.builder()
                .setId("dailyMetricsRollup-histograms")
                .setGroupingFields(Arrays.asList("name_s", "server_s"))
                .setTypeFieldName("type_s")
                .setSignalTypes(Arrays.asList("histogram"))
                .setSelectQuery("*:*")
                .setTimeRange(dailyRange)
                .setOutputPipeline(pipelineName)
                .setOutputCollection(collectionName)
                .setSourceRemove(true)
                .setSourceCatchup(false)
                .setOutputRollup(false)
                .setAggregates(Arrays.asList(
                        new FunctionSpec("max", Arrays.asList("max_d"), "max_d"),
                        new FunctionSpec("min", Arrays.asList("min_d"), "min_d"),
                        new FunctionSpec("max", Arrays.asList("count_l"), "count_l"),
                        new FunctionSpec("sum", Arrays.asList("count_increment_l"), "count_increment_l"),
                        new FunctionSpec("mean", Arrays.asList("p50_d"), "p50_d"),
                        new FunctionSpec("mean", Arrays.asList("p75_d"), "p75_d"),
                        new FunctionSpec("mean", Arrays.asList("p98_d"), "p98_d"),
                        new FunctionSpec("mean", Arrays.asList("p99_d"), "p99_d"),
                        new FunctionSpec("mean", Arrays.asList("p999_d"), "p999_d"),
                        new FunctionSpec("mean", Arrays.asList("mean_mean_rate_d"), "mean_mean_rate_d"),
                        new FunctionSpec("mean", Arrays.asList("mean_mean_duration_d"), "mean_mean_duration_d", false, null),
                        new FunctionSpec("quantiles", Arrays.asList("quantiles_ds"), "quantiles_ds", false, Collections.singletonMap("multiValued", true)),
                        new FunctionSpec("quantiles", Arrays.asList("quantiles_ls"), "quantiles_ls", false, Collections.singletonMap("multiValued", true))
                )).setParams(paramMap)
                .build();

        // Returned in alphabetical order by signal type, matching the hourly list. The schedules
        // are built, and everything is saved, in this order.
        return Arrays.asList(dailyRollupCounters, dailyRollupGauges, dailyRollupHistogram, dailyRollupMeter, dailyRollupTimer);
    }

    /**
     * Builds five hourly rollups that read raw metric fields and write the field names the daily
     * rollups consume. For gauges, value_d becomes max_d, min_d, mean_d, count_d and sum_d.
     * Counters and meters take max_d and min_d from count_l. Timers and histograms compute
     * quantiles and histograms from the multi-valued values_ds and values_ls.
     */
    private List<AggregationType> buildHourlyAggregations(String hourlyRange, Map<String, String> paramMap, String collectionName, String pipelineName) {
        // GAUGES
        // gauges aggregate the raw value_d field, so their aggregates differ from the other signal types
        AggregationType hourlyRollupGauges = AggregationType.builder()
                .setId("hourlyMetricsRollup-gauges")
                .setGroupingFields(Arrays.asList("name_s", "server_s"))
                .setTypeFieldName("type_s")
                .setSignalTypes(Arrays.asList("gauge"))
                .setSelectQuery("value_d:[* TO *]")
                .setTimeRange(hourlyRange)
                .setOutputPipeline(pipelineName)
                .setOutputCollection(collectionName)
                .setSourceRemove(true)
                .setSourceCatchup(false)
                .setOutputRollup(false)
                .setAggregates(Arrays.asList(
                        new FunctionSpec("max", Arrays.asList("value_d"), "max_d"),
                        new FunctionSpec("min", Arrays.asList("value_d"), "min_d"),
                        new FunctionSpec("mean", Arrays.asList("value_d"), "mean_d"),
                        new FunctionSpec("count", Arrays.asList("value_d"), "count_d"),
                        new FunctionSpec("sum", Arrays.asList("value_d"), "sum_d")
                )).setParams(paramMap)
                .build();

        // COUNTERS
        AggregationType hourlyRollupCounters = AggregationType.builder()
                .setId("hourlyMetricsRollup-counters")
                .setGroupingFields(Arrays.asList("name_s", "server_s"))
                .setTypeFieldName("type_s")
                .setSignalTypes(Arrays.asList("counter"))
                .setSelectQuery("*:*")
                .setTimeRange(hourlyRange)
                .setOutputPipeline(pipelineName)
                .setOutputCollection(collectionName)
                .setSourceRemove(true)
                .setSourceCatchup(false)
                .setOutputRollup(false)
                .setAggregates(Arrays.asList(
                        new FunctionSpec("max", Arrays.asList("count_l"), "max_d"),
                        new FunctionSpec("min", Arrays.asList("count_l"), "min_d"),
                        new FunctionSpec("sum", Arrays.asList("count_increment_l"), "count_increment_l"),
                        new FunctionSpec("max", Arrays.asList("count_l"), "count_l", false, null)
                )).setParams(paramMap)
                .build();

        // METERS
        AggregationType hourlyRollupMeter = AggregationType.builder()
                .setId("hourlyMetricsRollup-meters")
                .setGroupingFields(Arrays.asList("name_s", "server_s"))
                .setTypeFieldName("type_s")
                .setSignalTypes(Arrays.asList("meter"))
                .setSelectQuery("*:*")
                .setTimeRange(hourlyRange)
                .setOutputPipeline(pipelineName)
                .setOutputCollection(collectionName)
                .setSourceRemove(true)
                .setSourceCatchup(false)
                .setOutputRollup(false)
                .setAggregates(Arrays.asList(
                        new FunctionSpec("max", Arrays.asList("count_l"), "max_d"),
                        new FunctionSpec("min", Arrays.asList("count_l"), "min_d"),
                        new FunctionSpec("max", Arrays.asList("count_l"), "count_l"),
                        new FunctionSpec("sum", Arrays.asList("count_increment_l"), "count_increment_l"),
                        new FunctionSpec("mean", Arrays.asList("mean_rate_d"), "mean_mean_rate_d")
                )).setParams(paramMap)
                .build();

        // TIMERS
        AggregationType hourlyRollupTimer = AggregationType.builder()
                .setId("hourlyMetricsRollup-timers")
                .setGroupingFields(Arrays.asList("name_s", "server_s"))
                .setTypeFieldName("type_s")
                .setSignalTypes(Arrays.asList("timer"))
                .setSelectQuery("*:*")
                .setTimeRange(hourlyRange)
                .setOutputPipeline(pipelineName)
                .setOutputCollection(collectionName)
                .setSourceRemove(true)
                .setSourceCatchup(false)
                .setOutputRollup(false)
                .setAggregates(Arrays.asList(
                        new FunctionSpec("max", Arrays.asList("max_d"), "max_d"),
                        new FunctionSpec("min", Arrays.asList("min_d"), "min_d"),
                        new FunctionSpec("max", Arrays.asList("count_l"), "count_l"),
                        new FunctionSpec("sum", Arrays.asList("count_increment_l"), "count_increment_l"),
                        new FunctionSpec("mean", Arrays.asList("mean_rate_d"), "mean_mean_rate_d"),
                        new FunctionSpec("mean", Arrays.asList("mean_d"), "mean_mean_duration_d"),
                        new FunctionSpec("mean", Arrays.asList("p50_d"), "p50_d"),
                        new FunctionSpec("mean", Arrays.asList("p75_d"), "p75_d"),
                        new FunctionSpec("mean", Arrays.asList("p98_d"), "p98_d"),
                        new FunctionSpec("mean", Arrays.asList("p99_d"), "p99_d"),
                        new FunctionSpec("mean", Arrays.asList("p999_d"), "p999_d"),
                        new FunctionSpec("quantiles", Arrays.asList("values_ds"), "quantiles_ds", false, Collections.singletonMap("multiValued", true)),
                        new FunctionSpec("quantiles", Arrays.asList("values_ls"), "quantiles_ls", false, Collections.singletonMap("multiValued", true)),
                        new FunctionSpec("histogram", Arrays.asList("values_ds"), "histogram_ds"),
                        new FunctionSpec("histogram", Arrays.asList("values_ls"), "histogram_ls")
                )).setParams(paramMap)
                .build();


        // HISTOGRAMS
        AggregationType hourlyRollupHistogram = AggregationType.builder()
                .setId("hourlyMetricsRollup-histograms")
                .setGroupingFields(Arrays.asList("name_s", "server_s"))
                .setTypeFieldName("type_s")
                .setSignalTypes(Arrays.asList("histogram"))
                .setSelectQuery("*:*")
                .setTimeRange(hourlyRange)
                .setOutputPipeline(pipelineName)
                .setOutputCollection(collectionName)
                .setSourceRemove(true)
                .setSourceCatchup(false)
                .setOutputRollup(false)
                .setAggregates(Arrays.asList(
                        new FunctionSpec("max", Arrays.asList("max_d"),"max_d"),
                        new FunctionSpec("min", Arrays.asList("min_d"), "min_d"),
                        new FunctionSpec("mean", Arrays.asList("mean_d"), "mean_mean_d"),
                        new FunctionSpec("mean", Arrays.asList("p50_d"), "p50_d"),
                        new FunctionSpec("mean", Arrays.asList("p75_d"), "p75_d"),
                        new FunctionSpec("mean", Arrays.asList("p98_d"), "p98_d"),
                        new FunctionSpec("mean", Arrays.asList("p99_d"), "p99_d"),
                        new FunctionSpec("mean", Arrays.asList("p999_d"), "p999_d"),
                        new FunctionSpec("max", Arrays.asList("count_l"), "count_l"),
                        new FunctionSpec("sum", Arrays.asList("count_increment_l"), "count_increment_l"),
                        new FunctionSpec("quantiles", Arrays.asList("values_ds"), "quantiles_ds", false, Collections.singletonMap("multiValued", true)),
                        new FunctionSpec("quantiles", Arrays.asList("values_ls"), "quantiles_ls", false, Collections.singletonMap("multiValued", true)),
                        new FunctionSpec("histogram", Arrays.asList("values_ds"), "histogram_ds"),
                        new FunctionSpec("histogram", Arrays.asList("values_ls"), "histogram_ls")
                )).setParams(paramMap)
                .build();

        // Same signal-type order as the daily list, so buildSchedules produces schedules in
        // matching order.
        return Arrays.asList(hourlyRollupCounters, hourlyRollupGauges, hourlyRollupHistogram, hourlyRollupMeter, hourlyRollupTimer);
    }

    /**
     * Produces one JobConfig per aggregation, in list order, each repeating every 1 repeatUnit and
     * carrying the same enabled flag.
     */
    private List<JobConfig> buildSchedules(List<AggregationType> aggregations, String repeatUnit, boolean enabled) {
        return aggregations.stream()
                .map(agg -> createScheduleForAggregation(agg, repeatUnit, enabled))
                .collect(Collectors.toList());
    }

    /**
     * Sends every schedule with setJobConfig, keyed by its job resource's simple name, and does no
     * existence check, so each run re-sends all of them. A RESTError is logged per schedule and
     * the loop continues. synchronized keeps concurrent runs in one JVM from interleaving here;
     * the ZooKeeper lock handles other processes.
     */
    private synchronized void saveSchedulesIfNecessary(JobClientResource jobClientResource, List<JobConfig> schedules) {
        for (JobConfig schedule : schedules) {
            try {
                jobClientResource.setJobConfig(schedule.getJobResource().getSimpleName(), schedule);
            } catch (RESTError restError) {
                log.error("There was a problem creating the schedule for " + schedule.getJobResource().getSimpleName(), restError);
            }
        }
    }

    /**
     * Builds a weekly schedule that POSTs an XML delete-by-query followed by a commit to the
     * metric collection's update endpoint, with wt=json. With daily = 13MONTHS the query is
     * timestamp_tdt:[* TO NOW-13MONTHS]. That matches the lower edge of dailyRange, so only
     * documents older than the daily window are removed.
     */
    private Schedule getDeleteSchedule(String daily, boolean enabled) {
        String entity =
                "<root>" +
                        "<delete>" +
                        "<query>timestamp_tdt:[* TO NOW-"+daily+"]</query>" +
                        "</delete>" +
                        "<commit />" +
                        "</root>";

        Map<String, String> queryParams = new HashMap<>();
        queryParams.put("wt", "json");

        Schedule schedule = new Schedule("delete-old-metrics", "system", this.getClass().getSimpleName(), new Date(), new Date(), null, "WEEK", 1, enabled,
                new CallParams("solr://" + getMetricCollectionName() + "/update", CallMethod.POST, queryParams, null, entity));

        return schedule;
    }

    private JobConfig createScheduleForAggregation(AggregationType agg, String repeatUnit, boolean enabled) {
        CallParams callParams = new CallParams();
        callParams.method = CallMethod.POST;
        callParams.uri = "service://spark/jobs/" + agg.id;
        Schedule tmp = new Schedule(agg.id, "system", this.getClass().getSimpleName(),
                new Date(), new Date(), null, repeatUnit, 1, enabled, callParams);
        return tmp.toJobConfig(FusionResource.spark(agg.id));
    }

    /**
     * Processes each aggregation in turn; a failure on one is logged inside and does not stop the
     * rest. synchronized on this instance, like saveSchedulesIfNecessary.
     */
    private synchronized void saveAggregationsIfNecessary(SparkClientResource sparkClientResource, Collection<AggregationType> aggregation) {
        for (AggregationType aggregationType : aggregation) {
            createAggregationIfNecessary(sparkClientResource, aggregationType);
        }
    }

    /**
     * Creates the aggregation when the lookup returns null or throws a RESTError. An existing
     * config is left untouched, so edits to the builders above do not reach an aggregation that is
     * already registered.
     */
    private void createAggregationIfNecessary(SparkClientResource sparkClientResource, AggregationType aggregation) {
        SparkJobConfig agg = null;
        try {
            agg = sparkClientResource.getConfiguration(aggregation.id);
        } catch (RESTError restError) {
            log.debug("Error while listing current aggregations. Attempting to create a new one anyway.");
            postAggregation(sparkClientResource, aggregation);
            return;
        }
        if (agg == null) {
            postAggregation(sparkClientResource, aggregation);
        } else {
            log.info("## - already registered " + aggregation.id);
        }
    }

    /**
     * Wraps the aggregation in an AggregatorJobConfig with the same id and its output collection,
     * leaving the remaining options null or false. The link is added only after
     * createConfiguration succeeds. A RESTError is logged and swallowed, so the caller's loop
     * moves on.
     */
    private void postAggregation(SparkClientResource sparkClientResource, AggregationType aggregation) {
        AggregatorJobConfig jobConfig = new AggregatorJobConfig(aggregation.id, aggregation, aggregation.outputCollection, null, null, null, false, null);
        try {
            sparkClientResource.createConfiguration(jobConfig);
            linkManager.addLinkIfNotExists(FusionResource.spark(jobConfig.getId()), FusionResource.app("_system"), LinkType.InContextOf);
        } catch (RESTError error) {
            log.error("Error while creating aggregation " + aggregation.id + ". If there were multiple servers starting up simultaneously, this could be a harmless contention: ", error);
        }
    }

    /**
     * Read from configuration on each call, falling back to system_metrics when the property is
     * unset.
     */
    public String getMetricCollectionName() {
        return configurationComponent.getString("com.ixsadex.apollo.metrics.collectionName", "system_metrics");
    }

    /**
     * Only a value that parses as true, in any letter case, triggers registration, always with
     * enabled true and the ten-second delay. Every other value just logs that metrics are
     * disabled; no existing aggregation, schedule or task is removed or changed. Each switch back
     * to true starts a full registration again.
     */
    @Override
    public void configurationChanged(ConfigurationEvent event) {
        // Skips the notification sent before an update so one change does not register twice. It
        // also ignores events that carry no value.
        if (!event.isBeforeUpdate() && event.getPropertyValue() != null) {
            boolean enabled = Boolean.parseBoolean(String.valueOf(event.getPropertyValue()));
            if (enabled) {
                log.info("Metrics indexing is enabled, creating metrics aggregation jobs..");
                createDefaultAggregations(clientComponent, enabled, true);
            } else {
                log.info("Metrics indexing is disabled");
            }
        }
    }
}
