/*
 * Collects usage metrics and passes them to reporters on a fixed schedule while started. start
 * waits for the usage client resource and then schedules a job. Each run reports server info once,
 * then fetches usage metrics, converts rate metrics through a RateConverter and passes the list to
 * every reporter. start and shutdown synchronize on the monitor and share the stopped flag, so a
 * callback that arrives after shutdown schedules nothing.
 */
package com.ixsadex.apollo.usage;

import com.google.common.base.Optional;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.resources.UsageClientResource;
import com.ixsadex.apollo.common.models.MetricValue;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.usage.reporter.LoggingMetricsReporter;
import com.ixsadex.apollo.usage.reporter.LucidMetricsReporter;
import com.ixsadex.apollo.usage.reporter.MetricsReporter;
import com.ixsadex.apollo.usage.source.MetricsSource;
import com.ixsadex.apollo.usage.source.ServerInfoMetricsSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The UsageMonitor collects and reports usage metrics
 */
public class UsageMonitor {
    private static final Logger LOG = LoggerFactory.getLogger(UsageMonitor.class);

    private final ClientComponent clientComponent;
    private final ConfigurationComponent config;

    /**
     * Set to true once server info has been reported and never reset, so a later restart of the
     * monitor does not send it again.
     */
    private final AtomicBoolean serverInfoReported = new AtomicBoolean(false);
    private final MetricsSource serverInfoMetricsSource;

    private final List<MetricsReporter> reporters;

    private ScheduledExecutorService scheduler;
    /**
     * Read and written only under this monitor's lock: set by start and shutdown, and read in the
     * availability callback.
     */
    private boolean stopped;
    private RateConverter rateConverter;
    private final long periodInMin;

    @Inject
    public UsageMonitor(ClientComponent clientComponent,
                        ConfigurationComponent config,
                        LoggingMetricsReporter loggingReporter,
                        LucidMetricsReporter lucidReporter,
                        ServerInfoMetricsSource serverInfoMetricsSource) {
        this.clientComponent = clientComponent;
        this.serverInfoMetricsSource = serverInfoMetricsSource;

        this.config = config;
        // The mode is read once at construction. In test mode only the logging reporter runs,
        // every minute; otherwise both reporters run every 10080 minutes (7 × 24 × 60). In both
        // modes the first run comes after a 60-minute delay.
        if (config.usageMonitorTestMode()) {
            reporters = Collections.singletonList(loggingReporter);
            periodInMin = 1L;
        } else {
            reporters = Arrays.asList(loggingReporter, lucidReporter);
            // one week
            periodInMin = 10080L;
        }
    }

    public synchronized void start() {
        // Clears a previous shutdown so that a monitor stopped on leadership loss can be started
        // again.
        stopped = false;
        // wait for the resource to be available and run the monitor
        clientComponent.onResourceAvailable(UsageClientResource.class, new ClientResourceFactory.ResourceAvailableCallback<UsageClientResource>() {
            @Override
            public void available(UsageClientResource instance) {
                if (!isEnabled()) {
                    LOG.info("IxsaDex Usage Monitor is disabled");
                } else {
                    LOG.info("Starting IxsaDex Usage Monitor" + (config.usageMonitorTestMode() ? " in test mode" : ""));
                }

                // Each time the callback runs, a fresh RateConverter replaces any earlier one.
                rateConverter = new RateConverter();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // The enabled flag is checked on every run, not only at start, so turning
                        // it on or off in the configuration takes effect at the next tick without
                        // rescheduling.
                        if (isEnabled()) {
                            try {
                                reportOnce();
                                report();
                            } catch (Throwable t) {
                                LOG.warn("Could not run scheduled heartbeat job:", t);
                            }
                        }
                    }
                };

                synchronized (UsageMonitor.this) {
                    // Checked under the lock, so a shutdown that happened between start and this
                    // callback wins; without the check, a scheduler created afterwards would never
                    // be shut down.
                    if (stopped) {
                        return;
                    }
                    scheduler = Executors.newScheduledThreadPool(1);
                    scheduler.scheduleAtFixedRate(runnable, 60, periodInMin, TimeUnit.MINUTES);
                }
            }
        });
    }

    private boolean isEnabled() {
        return config.usageMonitorEnabled();
    }

    /**
     * Errors are logged and never thrown; if the client is absent, only a warning is logged and
     * nothing is reported.
     */
    public void report() {
        try {
            final Optional<UsageClientResource> maybeUsageClient = clientComponent.getResourceClient(UsageClientResource.class);
            if (maybeUsageClient.isPresent()) {
                UsageClientResource usageClient = maybeUsageClient.get();
                List<MetricValue> metrics = usageClient.getUsageMetrics(false, false);
                for (MetricValue metric : metrics) {
                    if (metric.getType() == MetricValue.Type.RATE) {
                        try {
                            // The value is replaced in place in the fetched list; if conversion
                            // fails, the metric is still reported with its raw value.
                            metric.setValue(rateConverter.convertToRate(metric));
                        } catch (Exception e) {
                            LOG.warn("Could not convert " + metric + " to rate", e);
                        }
                    }
                }
                report(metrics);
            } else {
                LOG.warn("UsageClientResource isn't available; cannot report metrics");
            }
        } catch (Throwable t) {
            LOG.warn("Could not report Usage statistics", t);
        }
    }

    private void report(List<MetricValue> metrics) {
        // Reporters run in list order, with the logging reporter first; an exception in one skips
        // the rest and reaches the caller's handler.
        for (MetricsReporter reporter : reporters) {
            reporter.report(metrics);
        }
    }

    /**
     * Reports the server info only once; later calls do nothing.
     */
    public void reportOnce() {
        if (serverInfoReported.get()) {
            return;
        }

        // The flag is set before the metrics are fetched, so if getMetrics or a reporter fails,
        // server info is not retried on later runs.
        serverInfoReported.set(true);
        List<MetricValue> metrics = serverInfoMetricsSource.getMetrics();
        report(metrics);

    }

    /**
     * If the availability callback has not run yet, it will not schedule anything afterwards.
     * scheduler.shutdown stops later runs but does not interrupt one already in progress.
     */
    public synchronized void shutdown() {
        stopped = true;
        if (scheduler != null) {
            scheduler.shutdown();
        }
    }
}
