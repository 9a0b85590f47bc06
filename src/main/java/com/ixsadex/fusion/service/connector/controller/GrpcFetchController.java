/*
 * Connects the fetch-controller API to connector plugins reached over gRPC streams, which are
 * looked up by connector type in a shared observer registry. As a stateful service it hands three
 * phases to its parent: startup sends a start call to every registered instance of the type, run
 * blocks until stop() opens the stopping latch, and shutdown sends a stop call to every instance.
 * preFetch and fetch each build a request from the connector config and send it through the
 * registry. They pass streamed items to the caller's consumer and block until a final result
 * arrives or the service stops running. Counters of pending calls and the time of the last
 * response are shared by all calls and read through the public getters.
 */
package com.ixsadex.fusion.service.connector.controller;

import com.google.common.base.Strings;
import com.google.rpc.Status;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.controller.FetchController;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Fetcher;
import com.ixsadex.fusion.connector.plugin.api.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.api.message.Message;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.FetchRequest;
import com.ixsadex.fusion.connector.plugin.api.message.fetcher.PreFetchRequest;
import com.ixsadex.fusion.connector.plugin.api.metrics.Metrics;
import com.ixsadex.fusion.connector.plugin.api.state.AbstractStatefulService;
import com.ixsadex.fusion.connector.plugin.api.state.StopParams;
import com.ixsadex.fusion.service.client.connectors.ConfigConverter;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserver;
import com.ixsadex.fusion.service.connector.ConnectorServerStreamObserverRegistry;
import com.ixsadex.fusion.service.proto.connector.ConnApiProto;
import com.ixsadex.fusion.service.proto.connector.ConnectorCommonProto;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.Logger;

public class GrpcFetchController extends AbstractStatefulService implements FetchController {

  private final Logger logger;

  private final ConnectorServerStreamObserverRegistry pluginListeners;

  private final ConnectorConfig connectorConfig;

  /**
   * Opened once by stop(); run() blocks on it, so the run phase ends only after stop is requested
   * or the waiting thread is interrupted.
   */
  private final CountDownLatch stopping = new CountDownLatch(1);

  private final Metrics metrics;

  /**
   * Length in milliseconds of each wait step in preFetch and fetch, and the age a last response
   * must pass before preFetch logs that it is still waiting.
   */
  private final static int MULTI_RESPONSE_CHECKIN_INTERVAL_MS = 5000;

  @Inject
  public GrpcFetchController(
      ConnectorConfig connectorConfig,
      ConnectorServerStreamObserverRegistry pluginListeners,
      ConnectorJob job,
      Metrics metrics,
      Logger logger
  )
  {
    // The parent receives the three phase callbacks as lambdas over the instance, so startup, run
    // and shutdown can stay private.
    super(
        GrpcFetchController.class.getSimpleName(),
        self -> ((GrpcFetchController)self).startup(),
        self -> ((GrpcFetchController)self).run(),
        self -> ((GrpcFetchController)self).shutdown());
    this.connectorConfig = connectorConfig;
    this.pluginListeners = pluginListeners;
    this.metrics = metrics;
    this.logger = logger;
  }

  @Override
  public void stop(StopParams params) {
    // The latch is opened before the parent's stop so that run() returns and the service can move
    // on to its shutdown phase.
    stopping.countDown();
    super.stop(params);
  }

  private void startup() {

    String requestId = UUID.randomUUID().toString();

    // The plugin start request carries the full connector config: type, id, properties converted
    // to the protobuf form and an optional parser id.
    ConnectorCommonProto.ConnectorConfig.Builder connConfigBuilder =
        ConnectorCommonProto.ConnectorConfig.newBuilder()
            .setType(connectorConfig.getType())
            .setId(connectorConfig.getId())
            .setProperties(ConfigConverter.convert(connectorConfig.getProperties()._data()));
    if (connectorConfig.getParserId() != null) {
      connConfigBuilder = connConfigBuilder.setParserId(connectorConfig.getParserId());
    }

    ConnApiProto.ApiCall.Builder pluginStartReq =
        ConnApiProto.ApiCall.newBuilder()
            .setRequestId(requestId)
            .setStartReq(
                ConnApiProto.PluginStartReq.newBuilder()
                    .setConfigId(connectorConfig.getId())
                    .setConfig(connConfigBuilder)
                    .build());

    // Shared by all parallel workers; compareAndSet keeps only the first reply, whatever instance
    // sends it.
    AtomicReference<ConnApiProto.PluginCall> startResult = new AtomicReference<>();
    // Every plugin instance registered for this connector type gets its own start call, and
    // allDoneLatch counts one down per instance whether it replied, timed out or was interrupted.
    List<ConnectorServerStreamObserver> byType = pluginListeners.getPluginListeners().get(connectorConfig.getType());
    int total = byType.size();
    CountDownLatch allDoneLatch = new CountDownLatch(total);
    byType.parallelStream().forEach(pl -> {
      try {
        logger.debug("Sending start() call to plugin {}", connectorConfig.getType());

        CountDownLatch latch = new CountDownLatch(1);
        pl.sendRequest(pluginStartReq.build(), bulkResult -> {
          startResult.compareAndSet(null, bulkResult);
          latch.countDown();
          // Returning true marks the one expected reply as final, the opposite of the false
          // returned for streamed items further down.
          return true;
        });

        // Waits up to one minute for this instance's reply, and sets nothing if none arrives. The
        // field this.startResult is then set from the local startResult, which holds whichever
        // reply arrived first.
        if (!latch.await(1, TimeUnit.MINUTES)) {
          // On timeout this worker sets no result; the finally block still counts allDoneLatch
          // down.
          return;
        }

        // translate from the low-level grpc call result to high level API call result ...
        this.startResult.set(ConfigConverter.toProtoStartResult(startResult.get().getStartRes()));


      } catch (InterruptedException e1) {
        Thread.currentThread().interrupt();
      } finally {
        // Runs on every exit path, so the outer wait below never depends on a worker that returned
        // early.
        allDoneLatch.countDown();
      }
    });

    try {
      logger.info("Waiting for all instances to start()");
      // The boolean result of the wait is not checked, so startup returns after at most one minute
      // even if some instances are still pending.
      allDoneLatch.await(1, TimeUnit.MINUTES);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }

  }

  /**
   * Blocks the service thread for its whole running life; an interrupt restores the flag and ends
   * the phase just as stop() does.
   */
  private void run() {
    try {
      stopping.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private void shutdown() {

    String requestId = UUID.randomUUID().toString();
    ConnApiProto.ApiCall pluginRequest =
        ConnApiProto.ApiCall.newBuilder()
            .setRequestId(requestId)
            .setStopReq(
                ConnApiProto.PluginStopReq.newBuilder()
                    .setConfigId(connectorConfig.getId())
                    .build())
            .build();

    // Stop goes to every instance in parallel, and each worker waits up to one minute for one reply
    // of any content. Shutdown returns once every instance has replied or its wait has ended.
    pluginListeners.getPluginListeners().get(connectorConfig.getType()).parallelStream().forEach(pl -> {
      try {
        logger.debug("Sending stop() call to plugin {}", connectorConfig.getType());
        CountDownLatch latch = new CountDownLatch(1);
        pl.sendRequest(pluginRequest, pluginResponse -> {
          latch.countDown();
          return true;
        });
        // The reply content is ignored; only its arrival, or the one-minute timeout, ends this
        // worker.
        latch.await(1, TimeUnit.MINUTES);
      } catch (InterruptedException e1) {
        Thread.currentThread().interrupt();
        // An interrupt restores the flag and then fails the whole parallel forEach with an
        // unchecked exception.
        throw new RuntimeException(e1);
      }
    });
  }

  /**
   * Each counter goes up when a call starts and down once when its final result or an error
   * arrives; isWorking reads both.
   */
  private final AtomicLong pendingPreFetchCalls = new AtomicLong();
  private final AtomicLong pendingFetchCalls = new AtomicLong();

  @Override
  public Fetcher.PreFetchResult preFetch(PreFetchRequest request, Consumer<Message.Outbound> consumer) {

    // Counted before the request is built, so a call is pending from the moment it enters this
    // method.
    pendingPreFetchCalls.incrementAndGet();
    logger.debug("Received pre-fetch request for phase: {}", request.getPhase().getName());

    String requestId = UUID.randomUUID().toString();
    ConnectorCommonProto.ConnectorConfig.Builder connConfigBuilder =
        ConnectorCommonProto.ConnectorConfig.newBuilder()
            .setType(connectorConfig.getType())
            .setId(connectorConfig.getId())
            .setProperties(ConfigConverter.convert(connectorConfig.getProperties()._data()));
    if (connectorConfig.getParserId() != null) {
      connConfigBuilder = connConfigBuilder.setParserId(connectorConfig.getParserId());
    }

    ConnApiProto.ApiCall pluginRequest =
        ConnApiProto.ApiCall.newBuilder()
            .setRequestId(requestId)
            .setPreFetchReq(ConnApiProto.PluginPreFetchReq.newBuilder()
                .setConfig(connConfigBuilder)
                .setPhaseName(request.getPhase().getName())
                .build())
            .build();

    // responses arrive asynchronously, but this call blocks until the final one
    CountDownLatch latch = new CountDownLatch(1);
    AtomicReference<ConnApiProto.PluginPreFetchRes> preFetchRes = new AtomicReference<>();
    AtomicReference<Exception> preFetchError = new AtomicReference<>();

    // The callback runs once for each streamed response. Returning false keeps it registered for
    // more items, and returning true ends the exchange after the final result.
    pluginListeners.sendAndReceive(connectorConfig.getType(), pluginRequest, nextPluginResponse -> {
      // Stamped before the status check, so a failing response still counts as activity.
      lastCheckingTime.set(System.currentTimeMillis());      
      try {
        // A non-zero status throws here, which the catch below records as the call's error.
        assertSuccessStatus(nextPluginResponse);

        switch (nextPluginResponse.getMessageCase()) {
          case PREFETCHITEM:
            logger.debug("Received PreFetchItem response for phase: {} w/type: {}",
                request.getPhase().getName(), nextPluginResponse.getPreFetchItem().getMessageCase());
            ConnApiProto.PluginPreFetchItem preFetchItem = nextPluginResponse.getPreFetchItem();
            metrics.counterInc("pre-fetch.plugin-response." + StringUtils.lowerCase(preFetchItem.getMessageCase().toString()));
            ((Consumer) consumer).accept(handlePreFetchItemRes(preFetchItem));
            return false; // don't unregister in pluginListeners yet, we're not done until we get the PreFetchRes msg
          case PREFETCHRES:
            logger.debug("Received PreFetchResult response for phase: {}", request.getPhase().getName());
            preFetchRes.set(nextPluginResponse.getPreFetchRes());
            latch.countDown();
            pendingPreFetchCalls.decrementAndGet();
            metrics.counterInc("pre-fetch.plugin-response." + StringUtils.lowerCase(nextPluginResponse.getMessageCase().toString()));
            return true;
          default:
            throw new RuntimeException(String.format("Unknown message type for pre-fetch: %s",nextPluginResponse.getMessageCase()));
        }
      } catch (Exception e) {
        // Records the failure and releases the waiting caller before rethrowing, so preFetch does
        // not wait until the service stops and instead reports this exception as the cause.
        preFetchError.set(e);
        latch.countDown();
        pendingPreFetchCalls.decrementAndGet();
        throw e;
      }
    });

    // Waits in 5000 ms steps until the final response releases the latch or the service stops
    // running. If no final result was stored by then, an exception is thrown instead of a result.
    try {

      // check in every 5 seconds to receive streamed responses as long as the plugin is active
      while (isRunning() && !latch.await(MULTI_RESPONSE_CHECKIN_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
        // Logs only when the last response is older than one step: for example, a last response at
        // 1000 ms and a check at 7000 ms gives 6000 > 5000, so it logs.
        if ((System.currentTimeMillis() - getLastCheckinTime()) > MULTI_RESPONSE_CHECKIN_INTERVAL_MS) {
          logger.debug("Waiting on final response for pre-fetch");
        }
      }

    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new RuntimeException(e);
    }

    // Reached on error, on interrupt-free exit when the service stops running, or after the latch
    // opens; only a stored PREFETCHRES counts as success.
    if (preFetchRes.get() == null) {
      throw new RuntimeException("Pre-fetch ended without a final response", preFetchError.get());
    }
    return ConfigConverter.toPreFetchRes(preFetchRes.get());
  }

  /**
   * Only candidate items are accepted from a pre-fetch stream; an empty item or any other kind
   * throws, which the caller's catch records as the call's error.
   */
  private Message.Emitted handlePreFetchItemRes(ConnApiProto.PluginPreFetchItem preFetchItem) {
    switch (preFetchItem.getMessageCase()) {
      case CANDIDATE:
        ConnApiProto.PluginFetch.Candidate msg = preFetchItem.getCandidate();
        return ConfigConverter.toCandidate(msg);
      case MESSAGE_NOT_SET:
        throw new RuntimeException("Received a preFetch response, but no message was set");
      default:
        throw new RuntimeException(String.format("Unsupported preFetch message type: %s", preFetchItem.getMessageCase()));
    }
  }

  @Override
  public Fetcher.FetchResult fetch(FetchRequest request, Consumer<Message.Outbound> consumer) {

    metrics.counterInc("fetch.plugin-request");
    pendingFetchCalls.incrementAndGet();
    // The phase is optional for fetch, so its name may be null in logs and is only added to the
    // request when present.
    String phaseName = request.getPhase() != null ? request.getPhase().getName() : null;
    logger.debug("Received fetch request for phase: {}", phaseName);

    AtomicReference<ConnApiProto.PluginFetchRes> fetchResult = new AtomicReference<>();
    AtomicReference<Exception> fetchError = new AtomicReference<>();

    FetchInput fetchInput = request.getFetchInput();
    ConnApiProto.PluginFetch.Input.Builder inputBuilder = ConnApiProto.PluginFetch.Input.newBuilder();
    // The fetch input is converted into the protobuf input through the supplied fresh builder.
    ConnApiProto.PluginFetch.Input in = ConfigConverter.mapToGrpc(fetchInput, inputBuilder);
    logger.trace("FetchReq.FetchInput -> {}", in);

    ConnectorCommonProto.ConnectorConfig.Builder configBuilder =
        ConnectorCommonProto.ConnectorConfig.newBuilder()
            .setType(connectorConfig.getType())
            .setId(connectorConfig.getId())
            .setProperties(ConfigConverter.convert(connectorConfig.getProperties()._data()));

    // Unlike startup and preFetch, which only skip a null parser id, this also leaves out an empty
    // one.
    if (!Strings.isNullOrEmpty(connectorConfig.getParserId())) {
      configBuilder = configBuilder.setParserId(connectorConfig.getParserId());
    }

    ConnApiProto.PluginFetchReq.Builder frBuilder =
        ConnApiProto.PluginFetchReq.newBuilder()
            .setConfig(configBuilder)
            .setInput(in);

    if (request.getPhase() != null) {
      frBuilder.setPhaseName(request.getPhase().getName());
    }

    String requestId = UUID.randomUUID().toString();
    ConnApiProto.ApiCall pluginRequest =
        ConnApiProto.ApiCall.newBuilder()
            .setRequestId(requestId)
            .setFetchReq(frBuilder.build())
            .build();

    CountDownLatch latch = new CountDownLatch(1);
    // Same streaming pattern as preFetch: items go to the consumer and keep the callback
    // registered, and FETCHRES stores the result, opens the latch and ends the exchange.
    pluginListeners.sendAndReceive(connectorConfig.getType(), pluginRequest, pluginCall -> {
      try {
        lastCheckingTime.set(System.currentTimeMillis());
        switch (pluginCall.getMessageCase()) {
          case FETCHITEM:
            logger.debug("Received FetchItem response for phase: {} w/type: {}",
                phaseName, pluginCall.getFetchItem().getMessageCase());
            ((Consumer) consumer).accept(convertFetchItem(pluginCall));
            metrics.counterInc("fetch.plugin-response." + StringUtils.lowerCase(pluginCall.getFetchItem().getMessageCase().toString()));
            return false; // don't unregister in pluginListeners yet, we're not done until we get the FetchRes msg
          case FETCHRES:
            logger.debug("Received FetchResult response for phase: {}", phaseName);
            fetchResult.set(pluginCall.getFetchRes());
            latch.countDown();
            pendingFetchCalls.decrementAndGet();
            metrics.counterInc("fetch.plugin-response." + StringUtils.lowerCase(pluginCall.getMessageCase().toString()));
            return true;
          default:
            throw new RuntimeException(String.format("Unknown message type for pre-fetch: %s",pluginCall.getMessageCase()));
        }
      } catch (Exception e) {
        // Same bookkeeping as in preFetch: store the cause, drop the pending count, release the
        // waiter, then rethrow.
        fetchError.set(e);
        pendingFetchCalls.decrementAndGet();
        latch.countDown();
        throw e;
      }
    });

    // Uses the same wait as preFetch, but an interrupt only restores the flag. A missing final
    // result is then reported as an exception.
    try {
      // check in every 5 seconds to receive streamed responses as long as the plugin is active
      while (isRunning() && !latch.await(MULTI_RESPONSE_CHECKIN_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
        // Logs on every 5000 ms step without an answer, using the id of the item being fetched.
        logger.debug("Waiting on final response for fetch item {}", request.getFetchInput().getId());
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }

    if (fetchResult.get() == null) {
      throw new RuntimeException("Fetch ended without a final response", fetchError.get());
    }
    return ConfigConverter.toFetchRes(fetchResult.get());
  }

  /**
   * Maps each supported fetch item kind to its high-level message through the matching converter;
   * an unset or unknown kind throws.
   */
  private Message.Emitted convertFetchItem(ConnApiProto.PluginCall response) {
    assertSuccessStatus(response);
    ConnApiProto.PluginFetchItem fetchItem = response.getFetchItem();
    switch (fetchItem.getMessageCase()) {
      case DELETE:
        return ConfigConverter.toDelete(fetchItem.getDelete());
      case ERROR:
        return ConfigConverter.toError(fetchItem.getError());
      case DOCUMENT:
        return ConfigConverter.toDocument(fetchItem.getDocument());
      case CANDIDATE:
        return ConfigConverter.toCandidate(fetchItem.getCandidate());
      case SKIP:
        return ConfigConverter.toSkip(fetchItem.getSkip());
      case CONTENTCHUNKSTART:
        return ConfigConverter.toContentChunkStart(fetchItem.getContentChunkStart());
      case CONTENTCHUNK:
        return ConfigConverter.toContentChunk(fetchItem.getContentChunk());
      case CONTENTCHUNKSTOP:
        return ConfigConverter.toContentChunkStop(fetchItem.getContentChunkStop());
      case ITEMMETADATAUPDATE:
        return ConfigConverter.toItemMetadataUpdate(fetchItem.getItemMetadataUpdate());
      default:
        throw new RuntimeException(String.format("Unrecognized message type: %s",fetchItem.getMessageCase()));
    }
  }

  /**
   * Status code 0 means success; any other code becomes a gRPC StatusRuntimeException with that
   * code and the plugin's message, for example code 5 becomes NOT_FOUND.
   */
  private void assertSuccessStatus(ConnApiProto.PluginCall response) {
    Status status = response.getStatus();
    if (status.getCode() != 0) {
      throw io.grpc.Status.fromCodeValue(status.getCode()).withDescription(status.getMessage()).asRuntimeException();
    }
  }

  /**
   * Set by startup from the first start reply; empty until one arrives, and it stays empty if
   * every instance timed out.
   */
  private final AtomicReference<Fetcher.StartResult> startResult = new AtomicReference<>();
  public Optional<Fetcher.StartResult> getStartResult() {
    return Optional.ofNullable(startResult.get());
  }

  private final AtomicReference<Fetcher.StopResult> stopResult = new AtomicReference<>();
  public Optional<Fetcher.StopResult> getStopResult() {
    return Optional.ofNullable(stopResult.get());
  }

  /**
   * Zero until the first response to preFetch or fetch, then the wall-clock milliseconds of the
   * latest response to either.
   */
  private final AtomicLong lastCheckingTime = new AtomicLong();
  public long getLastCheckinTime() {
    return lastCheckingTime.get();
  }

  public long getPendingFetchCount() { return pendingFetchCalls.get(); }
  public long getPendingPreFetchCount() { return pendingPreFetchCalls.get(); }

  // true while any fetch or pre-fetch call is still pending
  public boolean isWorking() {
    return getPendingFetchCount() > 0 || getPendingPreFetchCount() > 0;
  }
}
