/*
 * Sends one configured HTTP request for each query message and records the response status,
 * headers, media type and, optionally, the body in the pipeline context. init must run before
 * process, because it builds the Jersey client that every request uses; stop closes that client.
 * process builds the target URI, query parameters, headers and optional entity from the stage
 * configuration. It then either issues the call through Jersey's async API and stores a
 * future-backed result in the context under the async id, or calls synchronously and merges the
 * response at once. In every path the message itself is returned unchanged.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.component.ExecutorComponent;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.Lifecycle;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.async.AsyncContextHelper;
import com.ixsadex.apollo.pipeline.async.AsyncStage;
import com.ixsadex.apollo.pipeline.async.AsyncStageResult;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.HttpCallStageConfig;
import com.ixsadex.apollo.util.IOUtils;

import java.io.InputStream;
import java.util.Base64;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Function;

import javax.inject.Inject;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Response;

import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.client.RequestEntityProcessing;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.spi.ExecutorServiceProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage registered under the HTTP call config type, holding one Jersey client per stage instance
 * for its whole lifecycle.
 */
@AutoDiscover(type = HttpCallStageConfig.TYPE)
public class HttpCallQueryStage extends QueryStage<HttpCallStageConfig> implements Lifecycle {

    private static final Logger LOG = LoggerFactory.getLogger(HttpCallQueryStage.class);

    private final ExecutorComponent executorComponent;
    /**
     * Stays null until init runs; process dereferences it without a check, while stop tolerates
     * null.
     */
    private Client jerseyClient;

    @Inject
    protected HttpCallQueryStage(@Assisted StageAssistFactoryParams params, ExecutorComponent executorComponent) {
        super(params);
        this.executorComponent = executorComponent;
    }

    @Override
    public void init() {
        // The pool defaults to 1000 threads when the key is not configured. createClient hands it
        // to Jersey only when async mode is enabled.
        int threadPoolSize = getConfigurationComponent()
                .getInt("com.ixsadex.apollo.pipeline.query.async.threadPoolSize", 1000);
        ExecutorService executorService = executorComponent
                .getOrCreateFixedThreadPool(threadPoolSize, "system-async-query-pipelines");

        this.jerseyClient = createClient(getConfiguration(), executorService);
    }

    @Override
    public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
        // In managed mode the bypass is counted in a meter and no request is made at all.
        if (managedModeEnabled()) {
            getMetricRegistry().meter("managed-mode-bypass").mark();
            return message;
        }

        final HttpCallStageConfig config = getConfiguration();
        // queryParam returns a new WebTarget, so keep the latest one
        final WebTarget[] target = {jerseyClient.target(config.getUri())};

        // The one-element array lets the lambda replace the target with each new WebTarget;
        // parameters are appended in config order.
        config.getQueryParams().forEach(keyValue -> target[0] = target[0].queryParam(keyValue.getKey(), keyValue.getValue()));

        Invocation.Builder builder = target[0].request();
        // Unlike the target, the builder is updated in place, so the lambda needs no holder.
        config.getHeaderParams().forEach(keyValue -> {
            builder.header(keyValue.getKey(), keyValue.getValue());
        });

        final Entity<?> requestEntity;
        if (config.getEntity() != null) {
            // The match against base64 is exact and case-sensitive; any other encoding sends
            // entityData as the string given.
            if (config.getEntity().getEntityEncoding().equals("base64")) {
                // base64 encoding, convert to byte[] for jersey
                byte[] binaryData = Base64.getDecoder().decode(config.getEntity().getEntityData());
                // The basic Base64 decoder above throws IllegalArgumentException on malformed
                // data, so process fails before any request is sent.
                requestEntity = Entity.entity(binaryData, config.getEntity().getEntityContentType());
            } else {
                // not base64, assume plain text
                requestEntity = Entity.entity(config.getEntity().getEntityData(), config.getEntity().getEntityContentType());
            }
        } else {
            // A null entity selects the method overloads without a body, both in the async path
            // and in the sync path.
            requestEntity = null;
        }

        // handle async post processing
        final AsyncStage<Response, QueryRequestAndResponse> asyncStage = new AsyncStage<Response, QueryRequestAndResponse>() {
            // The HTTP call is made either by Jersey's async invoker or directly in process, so
            // this adapter only supplies the merge and error handling.
            @Override
            public Response doProcessing(QueryRequestAndResponse messageCopy, Context contextCopy) {
                throw new IllegalStateException(
                        "Should not call doProcessing for HTTP stage, Jersey is handling the async execution");
            }

            @Override
            public void mergeResults(Response asyncResult, QueryRequestAndResponse pipelineMessage, Context pipelineContext) {
                // Writes into the context captured from process, not into pipelineContext. The
                // message is left untouched.
                handleAndCloseResponse(asyncResult, context, config.getAsyncConfig().getAsyncId(), config.isResponseEntity());
            }

            @Override
            public void handleError(Throwable throwable, QueryRequestAndResponse pipelineMessage, Context pipelineContext) {
                // A WebApplicationException carries a server response, which is recorded exactly
                // like a normal one. Any other error is only logged, so nothing is stored in the
                // context and the pipeline continues.
                if (throwable instanceof WebApplicationException) {
                    LOG.trace("HTTP stage {} completed", config.getAsyncConfig().getAsyncId());
                    handleAndCloseResponse(((WebApplicationException) throwable).getResponse(), context,
                            config.getAsyncConfig().getAsyncId(), config.isResponseEntity());
                } else {
                    LOG.error("HTTP stage {} had an async error", config.getAsyncConfig().getAsyncId(), throwable);
                }
            }
        };

        // Jersey async callback, adapted to a CompletableFuture
        if (config.getAsyncConfig().isEnabled()) {
            // Bridges Jersey's callback API to a CompletableFuture, which is the form that
            // AsyncStageResult.wrap accepts.
            final CompletableFuture<Response> futureAdaptor = new CompletableFuture<>();
            InvocationCallback<Response> callback = new InvocationCallback<Response>() {
                @Override
                public void completed(Response response) {
                    futureAdaptor.complete(response);
                }

                @Override
                public void failed(Throwable throwable) {
                    futureAdaptor.completeExceptionally(throwable);
                }
            };
            final Future<Response> realFuture;
            // Chooses the overload with or without a body, depending on whether the config defines
            // an entity.
            if (requestEntity != null) {
                realFuture = builder.async().method(config.getMethod(), requestEntity, callback);
            } else {
                realFuture = builder.async().method(config.getMethod(), callback);
            }
            // Add a callback that cancels the real Jersey Future on cancellation of the adapted future
            futureAdaptor.whenComplete((result, ex) -> {
                // Cancelling the adapted future completes it with a CancellationException, and
                // this is then forwarded to the Jersey future. Normal results and other failures
                // do nothing here.
                if (ex instanceof CancellationException) {
                    // we want to cancel the inner HTTP request, so:
                    realFuture.cancel(true);
                }
            });
            AsyncStageResult<Response, QueryRequestAndResponse> result = AsyncStageResult
                    .wrap(config.getAsyncConfig().getAsyncId(), futureAdaptor, asyncStage);
            // Stores the future and the adapter in the context under the async id; process returns
            // without waiting for the response.
            AsyncContextHelper.setAsyncResult(context, config.getAsyncConfig().getAsyncId(), result);
        } else {
            // not async, just do things in a traditional sync manner
            try {
                // Sync path: the response is merged immediately, and any Throwable, including
                // Errors, is routed to handleError, which logs non-HTTP failures and swallows
                // them.
                Response resp;
                if (requestEntity != null) {
                    resp = builder.method(config.getMethod(), requestEntity);
                } else {
                    resp = builder.method(config.getMethod());
                }
                asyncStage.mergeResults(resp, message, context);
            } catch (Throwable t) {
                asyncStage.handleError(t, message, context);
            }
        }

        // Results live only in the context, so the same message object goes on down the pipeline.
        return message;
    }

    /**
     * Context keys are built as http.response.<asyncId>.<key>. For example, with asyncId geo the
     * status goes to http.response.geo.status and a Content-Type header goes to
     * http.response.geo.header.Content-Type.
     */
    static void handleAndCloseResponse(Response response, Context context, String asyncId, boolean keepResponse) {
        Function<String, String> ctxKey = key -> "http.response" +
                "." + asyncId +
                "." + key;
        try {
            // store response data in context
            if (keepResponse) {
                // With keepResponse the whole body is read as a String. Otherwise the stream is
                // read to its end and discarded before close.
                context.put(ctxKey.apply("entity"), response.readEntity(String.class));
            } else {
                // drain the response input stream
                InputStream in = response.readEntity(InputStream.class);
                IOUtils.drainInputStream(in);
            }
            if (response.getMediaType() != null) {
                context.put(ctxKey.apply("contentType"), response.getMediaType().toString());
            }
            // Only the first value of each header is stored; later values of a multi-valued header
            // are dropped.
            response.getHeaders().forEach((k, vs) -> context.put(ctxKey.apply("header." + k), vs.get(0)));
            context.put(ctxKey.apply("status"), response.getStatus());
        } finally {
            // Closing in finally releases the response even when reading the entity or writing to
            // the context throws.
            response.close();
        }

    }

    /**
     * Builds a client whose connect and read timeouts come from the stage config. Request bodies
     * are sent chunked, and connections are pooled with total and per-route limits.
     */
    static Client createClient(HttpCallStageConfig stageConfig, ExecutorService executorService) {
        ClientConfig clientConfig = new ClientConfig();
        clientConfig.property("jersey.config.client.connectTimeout", stageConfig.getConnectionTimeout());
        clientConfig.property("jersey.config.client.readTimeout", stageConfig.getReadTimeout());
        clientConfig.property("jersey.config.client.request.entity.processing", RequestEntityProcessing.CHUNKED);

        PoolingHttpClientConnectionManager connMgr = new PoolingHttpClientConnectionManager();
        connMgr.setMaxTotal(stageConfig.getMaxConnectionsTotal());
        connMgr.setDefaultMaxPerRoute(stageConfig.getMaxConnectionsPerRoute());
        // Pooled connections that have been idle for more than 10,000 ms (10 s) are checked before
        // they are reused.
        connMgr.setValidateAfterInactivity(10_000);
        clientConfig.property("jersey.config.apache.client.connectionManager", connMgr);

        clientConfig.register(JacksonFeature.class);
        clientConfig.register(MultiPartFeature.class);
        // The provider returns the shared pool, and its dispose does nothing, so closing the
        // client leaves that pool running.
        ExecutorServiceProvider provider = new ExecutorServiceProvider() {
            @Override
            public ExecutorService getExecutorService() {
                return executorService;
            }

            @Override
            public void dispose(ExecutorService executorService) {
            }
        };
        if (stageConfig.getAsyncConfig().isEnabled()) {
            clientConfig.register(provider);
        }
        Client client = ClientBuilder.newClient(clientConfig);
        // Turns off Jersey's check that the HTTP method matches the presence of an entity, so
        // combinations such as a body on GET are not rejected.
        client.property("jersey.config.client.suppressHttpComplianceValidation", true);
        return client;
    }

    /**
     * No start work is needed, since the client is already built in init.
     */
    @Override
    public void start() {

    }

    @Override
    public void stop() {
        if (jerseyClient != null) {
            jerseyClient.close();
        }
    }
}
