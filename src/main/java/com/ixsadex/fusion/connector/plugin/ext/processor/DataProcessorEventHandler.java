/*
 * Connects the fetcher controller's pre-fetch, fetch and post-fetch calls to the item processor
 * chain. Each phase method builds a callback that records the check-in time and passes every item
 * the fetcher emits to handleEmitResult, which wraps it in an EmitResult for the phase's result
 * consumer. Phase result messages pass straight through. Content items first face an optional
 * maximum-item limit, then run through the item processor controller. Candidate and Checkpoint
 * outputs get a follow-up FetchInput or Checkpoint appended. The limit counter, open-stream set
 * and reached flag are shared by all phases of one handler.
 */
package com.ixsadex.fusion.connector.plugin.ext.processor;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Sets;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.MaximumItemLimitConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.Phase;
import com.ixsadex.fusion.connector.plugin.api.fetcher.context.FetcherContext;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PostFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.PreFetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Candidate;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamChunk;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamStart;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamStop;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;
import com.ixsadex.fusion.connector.plugin.ext.controller.FetcherController;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;

import io.grpc.Context;

import java.time.Instant;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class DataProcessorEventHandler.
 */
public class DataProcessorEventHandler
{

  private final FetcherController fetcherController;

  /** The logger. */
  private static final Logger logger = LoggerFactory.getLogger(DataProcessorEventHandler.class);

  private final ItemProcessorController<EmitResult> itemProcessorController;

  private final ConnectorJob job;

  private final ConnectorConfig connectorConfig;

  /**
   * Set only when the connector properties implement MaximumItemLimitConfig; otherwise it stays
   * null and is never read, because the limit check is then disabled.
   */
  private MaximumItemLimitConfig.Properties maximumItemLimit;

  private AtomicBoolean validateMaximumItemLimit;

  /**
   * Latches to true the first time an item is skipped for the limit and is never reset here;
   * isAcceptingNewItems reports its negation.
   */
  private AtomicBoolean maximumItemLimitReached = new AtomicBoolean(false);

  /**
   * Counts the Documents and stream items other than chunks and stops that were admitted under the
   * limit; it exists only when a limit config is present.
   */
  private AtomicLong outputLimitCounter;

  // concurrentSet
  private Set<String> seenStreams;

  /**
   * Instantiates a new data processor event handler.
   */
  public DataProcessorEventHandler(FetcherController fetcherController,
                                   ItemProcessorController<EmitResult> itemProcessorController,
                                   ConnectorJob job,
                                   ConnectorConfig connectorConfig) {
    this.fetcherController = fetcherController;
    this.itemProcessorController = itemProcessorController;
    this.job = job;
    this.connectorConfig = connectorConfig;
    if (connectorConfig.properties() instanceof MaximumItemLimitConfig) {
      maximumItemLimit = ((MaximumItemLimitConfig) connectorConfig.properties()).maximumItemLimitConfig();
      // A maxItems of 0 still enables the check and then skips every countable item, since the
      // counter starts at 0 and 0 >= 0; a maxItems of -1 disables the check.
      validateMaximumItemLimit = new AtomicBoolean(maximumItemLimit.maxItems() > -1);
      outputLimitCounter = new AtomicLong(0);
      // Holds the ids of streams whose StreamStart was admitted, so their later chunks and stop
      // are let through even after the limit is hit.
      seenStreams = Sets.newConcurrentHashSet();
    } else {
      // Without a limit config the counter and the stream set stay null; the && in
      // handleEmitResult keeps checkMaximumOutputLimit from touching them.
      validateMaximumItemLimit = new AtomicBoolean(false);
    }
  }

  /**
   * Do pre fetch.
   *
   * @param context the context
   * @return the pre fetch result
   */
  public PreFetchResult doPreFetch(DataProcessor.PreFetchEventContext context) {
    final Phase phase = context.getPhase();
    final Consumer<EmitResult> resultConsumer = context.getResultConsumer();
    final FetchInput fetchInput = context.getFetchInput();

    // Stamped on every EmitResult from this phase as its fetch time, so emit time minus this value
    // is the delay since the phase began.
    final long startTime = Instant.now().toEpochMilli();
    // The fetcher calls this for each item it emits during pre-fetch; the work runs inside
    // Logging.run with the gRPC context that is current on the calling thread.
    final Consumer<EmittedItem> consumer =
        result -> Logging.run(Context.current(), () ->
        {
          // Activity is recorded before processing, so getLastCheckinTime reflects the latest
          // emission even if processing then fails.
          lastCheckinTime.set(Instant.now());
          try {
            handleEmitResult(fetchInput, result, resultConsumer, phase, startTime);
          } catch (Exception e) {
            // handleEmitResult can throw InterruptedException, which a Consumer cannot declare, so
            // the interrupt flag is restored, the failure is reported to the data processor and
            // the exception is rethrown unchecked.
            if (e instanceof InterruptedException) {
              Thread.currentThread().interrupt();
            }
            context.getDataProcessor().setProcessingFailure(context, e);
            throw e instanceof RuntimeException ? (RuntimeException) e
                : new RuntimeException(e);
          }
        });

    try {
      return fetcherController.preFetch(context.getPreFetchContext(), consumer);
    } catch (Exception e) {
      // If the pre-fetch call fails, an Error for the input is emitted through the same callback
      // before rethrowing; an input without an id gets no Error item.
      if (fetchInput.hasId()) {
        consumer.accept(
            com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error.builder(fetchInput.getId()).build()
        );
      }
      throw e;
    }
  }

  public void finish(long timeout, TimeUnit timeUnit) {
    itemProcessorController.finish(timeout, timeUnit);
  }

  public void finish() {
    itemProcessorController.finish();
  }

  /**
   * Fetch.
   *
   * @param context the context
   * @return the fetch result
   * @throws InterruptedException
   */
  public FetchResult fetch(DataProcessor.FetchEventContext context) throws InterruptedException {
    final FetcherContext.FetchContext fetchContext = context.getFetchContext();
    final FetchInput fetchInput = fetchContext.getFetchInput();
    final Consumer<EmitResult> resultConsumer = context.getResultConsumer();
    final Phase phase = context.getPhase();
    final long startTime = Instant.now().toEpochMilli();
    // Same shape as the pre-fetch callback, but it also logs the failing item id and is made
    // context-aware through Logging.wrap below.
    final Consumer<EmittedItem> outboundConsumer =
        result -> {
          lastCheckinTime.set(Instant.now());
          try {
            handleEmitResult(fetchInput, result, resultConsumer, phase, startTime);
          } catch (Exception e) {
            if (e instanceof InterruptedException) {
              Thread.currentThread().interrupt();
            }
            logger.error(String.format("Fetch result error for item: %s", fetchInput.getId()),
                e);
            context.getDataProcessor().setProcessingFailure(context, e);
            throw e instanceof RuntimeException ? (RuntimeException) e
                : new RuntimeException(e);
          }
        };
    final Consumer<EmittedItem> contextAwareOutboundConsumer = Logging.wrap(outboundConsumer);
    try {
      final FetchResult fetchResult = fetcherController.fetch(fetchContext, contextAwareOutboundConsumer);
      // The returned FetchResult is processed directly rather than through the callback, so it
      // does not update lastCheckinTime; a result without an id is returned without being emitted.
      if (fetchResult.hasId()) {
        if (logger.isDebugEnabled()) {
          logger.debug("result for: [{}] took {} ms",
              fetchInput.getId(),
              (Instant.now().toEpochMilli() - startTime)
          );
        }
        handleEmitResult(fetchInput, fetchResult, resultConsumer, phase, startTime);
      }
      return fetchResult;
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug("Fetch error for item: [{}] took {} ms",
            context.getFetchContext().getFetchInput().getId(),
            (Instant.now().toEpochMilli() - startTime),
            e
        );
      }
      // On failure an Error holding the root cause message goes through the wrapped callback, so
      // it is limit-checked and processed like any emitted item before the exception propagates.
      contextAwareOutboundConsumer.accept(
          com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error.builder(fetchInput.getId())
              .withError(Throwables.getRootCause(e).getMessage())
              .build()
      );
      throw e;
    }
  }

  /**
   * Do post fetch.
   *
   * @param context the context
   * @return the post fetch result
   */
  public PostFetchResult doPostFetch(DataProcessor.PostFetchEventContext context) {
    final Phase phase = context.getPhase();
    final Consumer<EmitResult> resultConsumer = context.getResultConsumer();
    final FetchInput fetchInput = context.getFetchInput();

    final long startTime = Instant.now().toEpochMilli();
    // Mirrors doPreFetch: the same callback shape and the same Error-then-rethrow handling around
    // the post-fetch call.
    final Consumer<EmittedItem> consumer =
        result -> Logging.run(Context.current(), () ->
        {
          lastCheckinTime.set(Instant.now());
          try {
            handleEmitResult(fetchInput, result, resultConsumer, phase, startTime);
          } catch (Exception e) {
            if (e instanceof InterruptedException) {
              Thread.currentThread().interrupt();
            }
            context.getDataProcessor().setProcessingFailure(context, e);
            throw e instanceof RuntimeException ? (RuntimeException) e
                : new RuntimeException(e);
          }
        });

    try {
      return fetcherController.postFetch(context.getPostFetchContext(), consumer);
    } catch (Exception e) {
      if (fetchInput.hasId()) {
        consumer.accept(
            com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error.builder(fetchInput.getId()).build()
        );
      }
      throw e;
    }
  }


  /**
   * Checks whether data processor is working.
   *
   * @return {@code true} - if data processor is working, {@code false} - otherwise
   */
  boolean isWorking() {
    return itemProcessorController.isWorking();
  }

  /**
   * Checks whether data processor should accept another items, based on internal data processor's state.
   *
   * @return {@code true} - if data processor should accept another items, {@code false} - otherwise
   */
  boolean isAcceptingNewItems() {
    return !maximumItemLimitReached.get();
  }

  /**
   * Null until the first emission reaches any phase callback.
   */
  private final AtomicReference<Instant> lastCheckinTime = new AtomicReference<>();

  /**
   * Gets the last time that the data processor processed emitted results from the fetcher.
   */
  public Instant getLastCheckinTime() {
    return lastCheckinTime.get();
  }

  /**
   * Handle emit result.
   *
   * @param fetchInput the fetch input
   * @param msg the msg
   * @param emitResultHandler the emit result handler
   * @param phase the phase used when no source or target phase is given
   * @param startTime the fetch start time in epoch milliseconds
   */
  void handleEmitResult(final FetchInput fetchInput, final EmittedItem msg,
                        final Consumer<EmitResult> emitResultHandler,
                        final Phase phase,
                        final long startTime) throws InterruptedException {
    // Phase result messages bypass the limit and the item processors and are passed on unchanged,
    // wrapped with the fetch input and timing.
    if (msg instanceof PreFetchResult) {
      Logging.diagnostics(() -> logger.info("itemId: {} produced result: {}", fetchInput.getId(), msg));
      emitResultHandler.accept(EmitResult.builder()
          .withFetchTime(startTime)
          .withFetchInput(fetchInput)
          .withEmitTime(Instant.now().toEpochMilli())
          .withResult(msg)
          .build());
      return;
    }
    Logging.diagnostics(() -> logger.info("itemId: {} produced result: {} -> {}",
        fetchInput.getId(), msg.getClass().getSimpleName(), msg.getId()));
    if (msg instanceof FetchResult) {
      // A FetchResult for an input without an id is dropped.
      if (!fetchInput.hasId()) {
        return;
      }
      emitResultHandler.accept(EmitResult.builder()
          .withFetchTime(startTime)
          .withEmitTime(Instant.now().toEpochMilli())
          .withFetchInput(fetchInput)
          .withResult(msg)
          .build());
      return;
    }
    if (msg instanceof PostFetchResult) {
      emitResultHandler.accept(EmitResult.builder()
          .withFetchTime(startTime)
          .withEmitTime(Instant.now().toEpochMilli())
          .withFetchInput(fetchInput)
          .withResult(msg)
          .build());
      return;
    }

    // Content items take the input id as their own id. Their error handler, when invoked, emits
    // the original item plus an Error holding the cause's root message, and that replacement
    // result carries no id or times.
    final EmitResult initialResult = EmitResult.builder()
        .withId(fetchInput.getId())
        .withFetchTime(startTime)
        .withEmitTime(Instant.now().toEpochMilli())
        .withFetchInput(fetchInput)
        .withResult(msg)
        .withErrorHandler(t -> emitResultHandler.accept(EmitResult.builder()
            .withFetchInput(fetchInput)
            .withResult(msg)
            .withAdditionalResult(
                com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error.builder(fetchInput.getId())
                    .withError(Throwables.getRootCause(t).getMessage())
                    .build()
            )
            .build()))
        .build();

    // The limit check comes before processing, so a skipped item never reaches the item
    // processors.
    if (validateMaximumItemLimit.get() && checkMaximumOutputLimit(initialResult)) {
      Logging.diagnostics(() -> logger.info("Skipping item: {} -> {}", fetchInput.getId(), msg));
      maximumItemLimitReached.compareAndSet(false, true);
      return;
    }

    final EmitResult result;
    try {
      // The processed result's last entry decides which branch below applies.
      result = itemProcessorController.process(initialResult);
    } catch (InterruptedException e) {
      // restore the interrupt state for the fetcher thread to handle
      Thread.currentThread().interrupt();
      throw e;
    }

    if (result.getFinalValue() instanceof com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error) {

    }

    // A Candidate becomes a new FetchInput that copies its fields; a blank source or target phase
    // falls back to the current phase name, so a Candidate with no target phase emitted in phase p
    // yields a FetchInput targeting p.
    if (result.getFinalValue() instanceof Candidate) {
      final Candidate candidate = (Candidate)result.getFinalValue();
      // EmitResult.builder(result) reuses result's list, so withAdditionalResult also appends to
      // result and the new FetchInput becomes the final value.
      final EmitResult newResult = EmitResult.builder(result)
          .withAdditionalResult(FetchInput.builder(candidate.getId())
              .withAffinityKey(candidate.getAffinityKey())
              .withIsLeafNode(candidate.isLeafNode())
              .withParentId(candidate.getParentId())
              .withSourcePhase(!Strings.isNullOrEmpty(candidate.getSourcePhase()) ? candidate.getSourcePhase() : phase.getName())
              .withTargetPhase(!Strings.isNullOrEmpty(candidate.getTargetPhase()) ? candidate.getTargetPhase() : phase.getName())
              .withMetadata(candidate.getMetadata())
              .withFields(candidate.getFields())
              .withIsTransient(candidate.isTransient())
              .build())
          .build();
      emitResultHandler.accept(newResult);
      return;
    }

    // A Checkpoint is reissued with the input as its parent, phases taken from the fetch input
    // (falling back to the current phase) and the job's block id.
    if (result.getFinalValue() instanceof Checkpoint) {
      final Checkpoint checkpoint = (Checkpoint) result.getFinalValue();
      final EmitResult newResult = EmitResult.builder(result)
          .withAdditionalResult(Checkpoint.builder(checkpoint.getId())
              .withParentId(fetchInput.getId())
              .withSourcePhase(!Strings.isNullOrEmpty(fetchInput.getSourcePhase()) ? fetchInput.getSourcePhase() : phase.getName())
              .withTargetPhase(!Strings.isNullOrEmpty(fetchInput.getTargetPhase()) ? fetchInput.getTargetPhase() : phase.getName())
              .withMetadata(checkpoint.getMetadata())
              .withBlockId(job.getBlockId())
              .build())
          .build();
      emitResultHandler.accept(newResult);
      return;
    }

    // Any other final value is forwarded as the processors left it.
    emitResultHandler.accept(result);
  }

  /**
   * Returns true when the item should be skipped; synchronized so the compare and the increment
   * happen together. Stream chunks and stops depend only on whether their stream was opened under
   * the limit, and access control items always pass. With maxItems 2: a Document makes the count
   * 1, and StreamStart s makes it 2 and records s. The chunks of s pass, and its stop passes and
   * clears s. The next Document or StreamStart is skipped, and a skipped stream's chunks and stop
   * are skipped too.
   */
  private synchronized boolean checkMaximumOutputLimit(EmitResult result) {
    Identifiable item = result.getFinalValue();
    if (item instanceof StreamChunk) {
      return !seenStreams.contains(((StreamItem) item).getStreamId());
    }
    if (item instanceof StreamStop) {
      return !seenStreams.remove(((StreamItem) item).getStreamId());
    }
    if (item instanceof AccessControlItem) {
      return false;
    }
    if (outputLimitCounter.get() >= maximumItemLimit.maxItems()) {
      return true;
    }
    if (item instanceof Document || item instanceof StreamItem) {
      if (item instanceof StreamStart) {
        seenStreams.add(((StreamItem) item).getStreamId());
      }
      outputLimitCounter.incrementAndGet();
      return false;
    }
    // Other item types pass uncounted while the count is below the limit.
    return false;
  }

  /**
   * Sends the result straight through the item processors, bypassing the limit check and the
   * Candidate and Checkpoint handling; an interruption is logged and the flag restored rather than
   * rethrown.
   */
  public void delete(EmitResult emitResult) {
    try {
      itemProcessorController.process(emitResult);
    } catch (InterruptedException e) {
      logger.error("Error while deleting item {}", emitResult.getId(), e);
      Thread.currentThread().interrupt();
    }
  }

}
