/*
 * Adapts an AccessControlFetcher to the fetcher controller lifecycle. Each method copies the
 * controller's context into the fetcher's own context type. It passes config, job run, node and
 * request info, adds the phase for the three fetch phases, and adds the fetch input for fetch.
 * Start and stop are invoked by the base class callbacks under the START and STOP counters. The
 * three fetch phases wrap themselves in doCall so the base class counts them as pending.
 */
package com.ixsadex.fusion.connector.plugin.ext.controller;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StartResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.StopResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlFetcher;

import java.util.function.Consumer;

import javax.inject.Inject;

public class AccessControlFetcherController extends AbstractFetcherController {
    private final AccessControlFetcher fetcher;

    @Inject
    public AccessControlFetcherController(AccessControlFetcher fetcher, ConnectorConfig connectorConfig, MetricRegistry metricRegistry) {
        // The simple class name serves as the service name.
        super(AccessControlFetcherController.class.getSimpleName(), connectorConfig, metricRegistry);
        this.fetcher = fetcher;
    }

    @Override
    protected StartResult startup(FetcherContext.StartContext context) {
        // Not wrapped in doCall here, since the base class callback already counts it under START.
        return fetcher.start(new AccessControlFetcher.StartContext(
                context.getConnectorConfig(),
                context.getJobRunInfo(),
                context.getNodeInfo(),
                context.getRequestInfo()
        ));
    }

    @Override
    public PreFetchResult preFetch(FetcherContext.PreFetchContext context, Consumer<EmittedItem> consumer) {
        // Counting under PREFETCH makes isWorking true while this call runs.
        return doCall(CallType.PREFETCH, () -> fetcher.preFetch(new AccessControlFetcher.PreFetchContext(
                context.getConnectorConfig(),
                context.getJobRunInfo(),
                context.getNodeInfo(),
                context.getRequestInfo(),
                context.getPhase(),
                (item, ctx) -> consumer.accept(item)
        )));
    }

    @Override
    public FetchResult fetch(FetcherContext.FetchContext context, Consumer<EmittedItem> consumer) {
        // The emitter passed to the fetcher forwards each item to the consumer and ignores the
        // second argument it receives.
        return doCall(CallType.FETCH, () -> fetcher.fetch(new AccessControlFetcher.FetchContext(
                context.getConnectorConfig(),
                context.getJobRunInfo(),
                context.getNodeInfo(),
                context.getRequestInfo(),
                context.getPhase(),
                context.getFetchInput(),
                (item, ctx) -> consumer.accept(item)
        )));
    }

    @Override
    public PostFetchResult postFetch(FetcherContext.PostFetchContext context, Consumer<EmittedItem> consumer) {
        // POSTFETCH is counted, but isWorking ignores it, so a controller busy only in post-fetch
        // reports idle.
        return doCall(CallType.POSTFETCH, () -> fetcher.postFetch(new AccessControlFetcher.PostFetchContext(
                context.getConnectorConfig(),
                context.getJobRunInfo(),
                context.getNodeInfo(),
                context.getRequestInfo(),
                context.getPhase(),
                (item, ctx) -> consumer.accept(item)
        )));
    }

    @Override
    protected StopResult shutdown(FetcherContext.StopContext context) {
        // The stop context reaching here is non-null, because the base class builds one from the
        // start request when none was given.
        return fetcher.stop(new AccessControlFetcher.StopContext(
                context.getConnectorConfig(),
                context.getJobRunInfo(),
                context.getNodeInfo(),
                context.getRequestInfo()
        ));
    }
}
