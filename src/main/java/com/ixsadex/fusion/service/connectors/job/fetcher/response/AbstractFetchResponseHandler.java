/*
 * Base for the handlers that process a plugin's streamed replies during a fetch phase.
 * handleResponse rejects a reply with a non-OK gRPC status. Otherwise it runs the subclass's
 * processResponse on the task manager and waits for it in one-second slices while the fetcher
 * controller reports running. Subclasses emit items through the consumer; on the final reply they
 * store it in the shared result and count the shared latch down. The base counts the latch down
 * itself when any step fails. It also fills empty source and target phases on candidates and
 * checkpoints, and records when a reply last began processing.
 */
package com.ixsadex.fusion.service.connectors.job.fetcher.response;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.ext.TaskManager;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.connector.plugin.ext.logging.ConnectorContextHelper;
import com.ixsadex.fusion.proto.connectors.common.CommonProtos;
import com.ixsadex.fusion.proto.connectors.service.plugin.PluginProtos;

import io.grpc.Status;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractFetchResponseHandler<T> implements FetchResponseHandler {

    private static final Logger logger = LoggerFactory.getLogger(AbstractFetchResponseHandler.class);

    /**
     * These four are shared with the caller that built this handler: result receives the closing
     * plugin call, and latch signals that it is set or that handling failed.
     */
    protected final T context;
    protected final Consumer<EmittedItem> consumer;
    protected final AtomicReference<PluginProtos.PluginCall> result;
    protected final CountDownLatch latch;

    private final FetcherController fetcherController;
    private final TaskManager taskManager;

    private final ConnectorConfig connectorConfig;
    /**
     * Set at construction and moved forward by checkIn each time a reply begins processing;
     * readers get it through getLastUpdateTime.
     */
    private final AtomicReference<Instant> lastUpdateTime;
    /**
     * Read from the connector's fetch settings and taken as milliseconds.
     */
    private final Duration scheduledTimeout;

    protected final MetricRegistry metricRegistry;

    public AbstractFetchResponseHandler(FetcherController fetcherController,
                                        TaskManager taskManager,
                                        ConnectorConfig connectorConfig,
                                        MetricRegistry metricRegistry,
                                        CountDownLatch latch,
                                        T context,
                                        Consumer<EmittedItem> consumer,
                                        AtomicReference<PluginProtos.PluginCall> result) {
        this.fetcherController = fetcherController;
        this.taskManager = taskManager;
        this.connectorConfig = connectorConfig;
        this.metricRegistry = metricRegistry;
        this.latch = latch;
        this.context = context;
        this.consumer = consumer;
        this.result = result;
        this.lastUpdateTime = new AtomicReference<>(Instant.now());
        this.scheduledTimeout = Duration.ofMillis((this.connectorConfig.coreProperties())
            .fetchSettings()
            .fetchResponseScheduledTimeout());
    }

    @Override
    public Boolean handleResponse(final PluginProtos.PluginCall pluginCall) {

        try {
            // A reply with a non-OK status never reaches processResponse. The exception is caught
            // below, which counts the latch down and rethrows it.
            if (pluginCall.getStatus().getCode() != Status.Code.OK.value()) {
                throw new RuntimeException("Plugin response error: " + pluginCall.getStatus().getMessage());
            }

            // The task runs under the connector's logging context. checkIn happens inside the
            // task, so the timestamp marks when processing began, not when the reply arrived.
            final Future<Boolean> future = taskManager.supplyAsync(Logging.wrap(ConnectorContextHelper.withConfig(connectorConfig), () -> {
                checkIn();
                return processResponse(pluginCall);
            }));

            // A TimeoutException only means the task is still running, so the loop re-checks the
            // interrupt flag and the controller and waits again. There is no cap on slices.
            while (!Thread.currentThread().isInterrupted() && fetcherController.isRunning()) {
                try {
                    return future.get(1000, TimeUnit.MILLISECONDS);
                } catch (TimeoutException t) {
                    logger.info("Normal timeout while polling status");
                }
            }

            // Reached only after an interrupt or once the controller stops. The task is cancelled
            // with interruption, and true makes the caller treat this as the last reply.
            logger.error("Timed out waiting for fetch call to complete; aborting call.");
            future.cancel(true);

            return true;
        } catch (Exception e) {
            latch.countDown();

            if (e instanceof InterruptedException) {
                // Catching InterruptedException clears the flag, so it is set again for callers
                // further up.
                Thread.currentThread().interrupt();
            }
            throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
        }
    }

    /**
     * Returns true for the phase's final reply, after setting result and counting down the latch,
     * and false while more replies follow.
     */
    public abstract Boolean processResponse(PluginProtos.PluginCall pluginCall);

    @Override
    public Instant getLastUpdateTime() {
        return this.lastUpdateTime.get();
    }

    private boolean checkInTimeout() {
        final Duration checkIn = Duration.between(lastUpdateTime.get(), Instant.now());
        return checkIn.compareTo(scheduledTimeout) < 1;
    }

    protected void checkIn() {
        lastUpdateTime.set(Instant.now());
    }

    protected PluginProtos.PluginCall normalizePluginCall(PluginProtos.PluginCall pluginCall, Phase phase) {
        // Only fetch-item and pre-fetch-item replies are rewritten; every other message case,
        // post-fetch item replies included, is returned as given.
        switch (pluginCall.getMessageCase()) {
            case FETCHITEMRES: {
                return normalizeFetchItemResPluginCall(pluginCall, phase);
            }

            case PREFETCHITEMRES: {
                return normalizePreFetchItemResPluginCall(pluginCall, phase);
            }
            default: {
                return pluginCall;
            }
        }
    }

    protected PluginProtos.PluginCall normalizeFetchItemResPluginCall(PluginProtos.PluginCall pluginCall, Phase phase) {
        // toBuilder works on a copy, so the caller's pluginCall is untouched; the nested item
        // builder is edited in place and set back before building.
        final PluginProtos.PluginCall.Builder builder = pluginCall.toBuilder();
        final PluginProtos.FetcherFetchItemRes.Builder fetchItemResBuilder = builder.getFetchItemResBuilder();

        fetchItemResBuilder.setItem(normalizeFetchItem(fetchItemResBuilder.getItemBuilder(), phase));

        return builder.build();
    }

    private PluginProtos.PluginCall normalizePreFetchItemResPluginCall(PluginProtos.PluginCall pluginCall, Phase phase) {
        final PluginProtos.PluginCall.Builder builder = pluginCall.toBuilder();
        final PluginProtos.FetcherPreFetchItemRes.Builder preFetchItemResBuilder = builder.getPreFetchItemResBuilder();

        preFetchItemResBuilder.setItem(normalizeFetchItem(preFetchItemResBuilder.getItemBuilder(), phase));

        return builder.build();
    }

    protected CommonProtos.FetchItem.Builder normalizeFetchItem(CommonProtos.FetchItem.Builder itemBuilder, Phase phase) {
        // Items that are neither a candidate nor a checkpoint pass through; the same builder is
        // returned.
        switch (itemBuilder.getMessageCase()) {
            case CANDIDATE: {
                itemBuilder.setCandidate(normalizeCandidate(itemBuilder.getCandidateBuilder(), phase));
                break;
            }

            case CHECKPOINT: {
                itemBuilder.setCheckpoint(normalizeCheckpoint(itemBuilder.getCheckpointBuilder(), phase));
                break;
            }
        }
        return itemBuilder;
    }

    private CommonProtos.PluginFetch.Checkpoint.Builder normalizeCheckpoint(CommonProtos.PluginFetch.Checkpoint.Builder checkpoint, Phase phase) {
        // Fills only the empty phase fields with the current phase's name. With phase "p", source
        // "" and target "q" become "p" and "q"; both empty become "p" and "p"; both set stay as
        // they are.
        final boolean sourcePhaseIsEmpty = Strings.isNullOrEmpty(checkpoint.getSourcePhase());
        final boolean targetPhaseIsEmpty = Strings.isNullOrEmpty(checkpoint.getTargetPhase());

        if (!sourcePhaseIsEmpty && !targetPhaseIsEmpty) {
            return checkpoint;
        } else if (sourcePhaseIsEmpty) {
            checkpoint.setSourcePhase(phase.getName());
        }

        if (targetPhaseIsEmpty) {
            checkpoint.setTargetPhase(phase.getName());
        }

        return checkpoint;
    }

    private CommonProtos.PluginFetch.Candidate.Builder normalizeCandidate(CommonProtos.PluginFetch.Candidate.Builder candidate, Phase phase) {
        // Same rule as the checkpoint case, applied to a candidate.
        final boolean sourcePhaseIsEmpty = Strings.isNullOrEmpty(candidate.getSourcePhase());
        final boolean targetPhaseIsEmpty = Strings.isNullOrEmpty(candidate.getTargetPhase());

        if (!sourcePhaseIsEmpty && !targetPhaseIsEmpty) {
            return candidate;
        } else if (sourcePhaseIsEmpty) {
            candidate.setSourcePhase(phase.getName());
        }

        if (targetPhaseIsEmpty) {
            candidate.setTargetPhase(phase.getName());
        }

        return candidate;
    }
}
