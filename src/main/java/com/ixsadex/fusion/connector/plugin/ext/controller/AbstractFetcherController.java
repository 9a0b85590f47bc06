/*
 * Base lifecycle for fetcher controllers built on a stateful service. The constructor hands the
 * superclass three callbacks. One runs startup under the START counter and stores its result, one
 * blocks in run until stopping, and one runs shutdown under the STOP counter, building a stop
 * context from the start request when none was supplied. Subclasses wrap each fetch phase in
 * doCall so per-phase pending counters show in-flight work, which isWorking reports.
 */
package com.ixsadex.fusion.connector.plugin.ext.controller;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.ext.state.AbstractStatefulService;

import java.time.Instant;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFetcherController
        extends AbstractStatefulService<FetcherContext.StartContext, StartResult, FetcherContext.StopContext, StopResult>
        implements FetcherController {

    private static final Logger logger = LoggerFactory.getLogger(AbstractFetcherController.class);

    /**
     * Counted down once by stop; run waits on it, so a stop wakes the loop at once rather than at
     * the next one-second poll.
     */
    private final CountDownLatch stopping = new CountDownLatch(1);
    /**
     * One counter per CallType, built in the constructor and never altered, so lookups in doCall
     * never yield null.
     */
    private final Map<CallType, AtomicLong> pendingCounters;
    /**
     * Starts at construction time, so a controller that never checks in reports its creation
     * instant.
     */
    private final AtomicReference<Instant> lastCheckInTime = new AtomicReference<>(Instant.now());

    protected final MetricRegistry metricRegistry;

    public AbstractFetcherController(String serviceName, ConnectorConfig connectorConfig, MetricRegistry metricRegistry) {
        super(
            serviceName,
            sm -> {
                AbstractFetcherController self = (AbstractFetcherController) sm;
                self.setStartResult(self.doCall(CallType.START, () -> self.startup(self.getStartRequest())));
            },
            sm -> {
                ((AbstractFetcherController) sm).run();
            },
            sm -> {
                AbstractFetcherController self = (AbstractFetcherController) sm;
                // A null stop request falls back to a context copied from the start request's
                // config, job run, node and request info.
                Optional<FetcherContext.StopContext> stopContext = Optional
                        .ofNullable(self.getStopRequest());

                self.setStopResult(self.doCall(CallType.STOP, () ->
                        self.shutdown(stopContext.orElseGet(() -> {
                            logger.info("Re-using start context to fill stop context");
                            FetcherContext.StartContext startContext = self.getStartRequest();
                            return new FetcherContext.DefaultStopContext(
                                    startContext.getConnectorConfig(),
                                    startContext.getJobRunInfo(),
                                    startContext.getNodeInfo(),
                                    startContext.getRequestInfo()
                            );
                        }))
                ));
            }
        );
        this.metricRegistry = metricRegistry;
        this.pendingCounters = Arrays.stream(CallType.values())
                .map(ct -> new AbstractMap.SimpleEntry<>(ct, new AtomicLong()))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    /**
     * Polls once a second and returns when stop is called, when the service reports stopping,
     * failed or terminated, or when the thread is interrupted.
     */
    protected void run() {
        try {
            while (!stopping.await(1, TimeUnit.SECONDS) && !isStopping() && !hasFailed() && !isTerminated()) ;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interrupt after the loop
            // exits.
            Thread.currentThread().interrupt();
        }
    }

    protected abstract StartResult startup(FetcherContext.StartContext context);

    protected abstract StopResult shutdown(FetcherContext.StopContext context);

    protected enum CallType {
        START,
        PREFETCH,
        FETCH,
        POSTFETCH,
        STOP
    }

    /**
     * Increments before calling and decrements in finally, so the count stays right even when the
     * supplier throws. For example, two overlapping FETCH calls raise the count to 2, and it
     * returns to 0 once both finish.
     */
    protected <T> T doCall(CallType callType, Supplier<T> supplier) {
        try {
            pendingCounters.get(callType).incrementAndGet();
            return supplier.get();
        } finally {
            pendingCounters.get(callType).decrementAndGet();
        }
    }

    protected void checkIn() {
        lastCheckInTime.set(Instant.now());
    }

    @Override
    public void stop(FetcherContext.StopContext request) {
        // Counted down before delegating, so isStopping reports true from this point whatever the
        // superclass state.
        stopping.countDown();
        super.stop(request);
    }

    @Override
    public boolean isStopping() {
        return stopping.getCount() < 1 || super.isStopping();
    }

    @Override
    public Instant getLastCheckInTime() {
        return lastCheckInTime.get();
    }

    public long getPendingFetchCount() {
        return pendingCounters.get(CallType.FETCH).get();
    }

    public long getPendingPreFetchCount() {
        return pendingCounters.get(CallType.PREFETCH).get();
    }

    @Override
    public boolean isWorking() {
        // START, POSTFETCH and STOP calls do not count as work here.
        return getPendingFetchCount() > 0 || getPendingPreFetchCount() > 0;
    }
}
