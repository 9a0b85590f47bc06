/*
 * Accepts documents, deletes and raw content streams from a connector job and sends them to an
 * index pipeline, recording request timings and pipeline stage counts in the metric registry.
 * Documents and deletes are turned into pipeline documents and put on a bounded blocking queue.
 * Worker tasks, scheduled when the job reports starting, drain that queue in batches and post each
 * batch. The shared pendingItems counter goes up on accept and down when a batch finishes or a
 * queue put fails, which is what isWorking reports. Raw streams skip the queue and are sent on the
 * caller's thread, optionally buffered first so a failed send can be replayed.
 */
package com.ixsadex.fusion.service.connectors.job.emitter;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Stopwatch;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Queues;
import com.google.common.util.concurrent.MoreExecutors;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.IndexPipelineStatResponse;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.connectors.utils.ArchivingHelper;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;
import com.ixsadex.fusion.connector.plugin.api.config.CoreConfig;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.RawContentStream;
import com.ixsadex.fusion.connector.plugin.ext.OutputEmitter;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.job.StartParams;
import com.ixsadex.fusion.connector.plugin.ext.job.StopParams;
import com.ixsadex.fusion.connector.plugin.ext.logging.wrappers.ThreadFactoryMDC;
import com.ixsadex.fusion.connector.plugin.ext.state.StateManager;
import com.ixsadex.fusion.service.FusionGenericProxyIndexPipelines;
import com.ixsadex.fusion.service.FusionIndexPipelineClient;
import com.ixsadex.fusion.service.connectors.content.helpers.ConfigPipelineResultHelpers;
import com.ixsadex.fusion.service.connectors.job.helpers.FusionFieldsHelper;
import com.ixsadex.fusion.service.helper.IndexParams;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.inject.Inject;
import javax.ws.rs.core.Response;

import net.jodah.failsafe.ExecutionContext;
import net.jodah.failsafe.Failsafe;
import net.jodah.failsafe.RetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IndexPipelineEmitter implements OutputEmitter
{
  private static final Logger logger = LoggerFactory.getLogger(IndexPipelineEmitter.class);
  private static final String PIPELINE_RESPONSE = "pipelineResponse";
  private static final String PREFIX = IndexPipelineEmitter.class.getName();
  private static final String BATCH_SIZE_PROP = PREFIX + ".batchSize";
  private static final String QUEUE_CAPACITY_PROP = PREFIX + ".queueCapacity";
  private static final String WAIT_TIMEOUT_PROP = PREFIX + ".waitTimeout";
  private static final String NUM_THREADS_PROP = PREFIX + ".numThreads";
  /**
   * Each tuning value is read from a system property once per instance; a value that is not an
   * integer makes Integer.valueOf throw, so construction fails.
   */
  private final int batchSize = Integer.valueOf(System.getProperty(BATCH_SIZE_PROP, "500"));
  private final int queueCapacity = Integer.valueOf(System.getProperty(QUEUE_CAPACITY_PROP, "20000"));
  /**
   * Serves both as the longest wait of one drain and as the period between scheduled drains.
   */
  private final int waitTimeout = Integer.valueOf(System.getProperty(WAIT_TIMEOUT_PROP, "5000"));
  /**
   * Used both as the pool size and as the number of copies of the drain task scheduled, so each
   * pool thread can drain and send concurrently.
   */
  private final int numThreads = Integer.valueOf(System.getProperty(NUM_THREADS_PROP, "8"));
  private final MetricRegistry metricRegistry;

  private final ConnectorConfig config;
  private final FusionIndexPipelineClient fusionIndexPipelines;
  private final IndexParams params;
  private final FusionGenericProxyIndexPipelines genericProxyIndexPipelines;
  /**
   * Field initializers run in declaration order, so this queue must stay below queueCapacity or it
   * would be built with capacity zero.
   */
  private final BlockingQueue<PipelineDocument> docs = Queues.newArrayBlockingQueue(queueCapacity);
  /**
   * Counts items accepted but not yet finished; it drops once per item when its batch ends,
   * whether the send succeeded or not.
   */
  private final AtomicLong pendingItems = new AtomicLong();

  @Inject
  public IndexPipelineEmitter(ConnectorConfig config, IndexParams params, MetricRegistry metricRegistry, 
    FusionClient fusionClient,
    FusionGenericProxyIndexPipelines genericProxyIndexPipelines,
    ConnectorJob connectorJob)
  {
    this.config = config;
    this.params = params;
    this.metricRegistry = metricRegistry;
    // Used only for raw content streams; queued documents go through genericProxyIndexPipelines.
    this.fusionIndexPipelines = new FusionIndexPipelineClient(fusionClient);
    this.genericProxyIndexPipelines = genericProxyIndexPipelines;

    // Each run takes up to batchSize documents; with 1200 queued and batchSize 500, one run takes
    // 500 and the remaining 700 are left for other runs.
    Runnable runnable = () -> {
      List<PipelineDocument> out = Lists.newArrayList();
      // Returns once batchSize items are drained or waitTimeout elapses, whichever comes first,
      // and keeps waiting through interrupts.
      Queues.drainUninterruptibly(docs, out, batchSize, waitTimeout, TimeUnit.MILLISECONDS);
      if(!out.isEmpty()) {
        Stopwatch stopwatch = Stopwatch.createStarted();
        try {
          List<PipelineDocument> pipelineDocuments = out.stream().collect(Collectors.toList());
          // The batch overload does not read the label, so the empty string has no effect.
          FusionValueResponse<IndexPipelineStatResponse> response = sendAndReceive("", pipelineDocuments);
          // A NullResponse error (a batch answered without a body) is not a failure.
          if (response.hasError() && !response.getError().getErrorType().equals(Errors.NullResponse)) {
            // The catch below only logs this, so a failed batch still counts as finished and is
            // not put back on the queue.
            throw new RuntimeException(response.getError());
          }
          logger.info("Document batch of {} send to index-pipeline: {}. Took {} ms", out.size(), response.get(),
            stopwatch.stop().elapsed(TimeUnit.MILLISECONDS));
        } catch(Exception e) {
          logger.error("Error while sending batch of documents to index-pipeline. Took {} ms", stopwatch.stop().elapsed(TimeUnit.MILLISECONDS), e);
        } finally {
          // Done in finally so that isWorking can reach false even after a send throws.
          pendingItems.updateAndGet(x -> x - out.size());
        }
      }
    };

    ScheduledExecutorService executorService = Executors.newScheduledThreadPool(numThreads,
      new ThreadFactoryMDC("content-pipeline-emitter"));
    connectorJob.addListener(new StateManager.Listener<StartParams, StopParams>()
    {
      @Override public void starting(StartParams startParams)
      {
        // The gauge reads the live queue size each time the registry is polled.
        metricRegistry.register("pipeline.pending-documents.queue.size", new Gauge<Integer>()
        {
          @Override public Integer getValue()
          {
            return docs.size();
          }
        });
        // Each copy first runs after one second and then every waitTimeout ms; a run that takes
        // longer than the period delays that copy's next run rather than overlapping with it.
        IntStream.range(0, numThreads).forEach(i -> executorService.scheduleAtFixedRate(runnable, 1000, waitTimeout, TimeUnit.MILLISECONDS));
      }
      @Override public void stopping(StateManager.State from, StopParams stopParams)
      {
        // Shuts the pool down and waits up to one second in total; documents still on the queue
        // are not drained afterwards.
        MoreExecutors.shutdownAndAwaitTermination(executorService, 1, TimeUnit.SECONDS);
      }
      @Override public void terminated(StateManager.State from, StopParams stopParams)
      {
        // Same shutdown as in stopping, so whichever of the two callbacks arrives first stops the
        // workers.
        MoreExecutors.shutdownAndAwaitTermination(executorService, 1, TimeUnit.SECONDS);
      } 
    });
  }

  @Override public boolean isWorking()
  {
    return pendingItems.get() > 0;
  }

  @Override public void accept(Document document)
  {
    // Counted before the put so pendingItems never lags the queue; the put blocks while the queue
    // is full, which holds back the caller.
    pendingItems.incrementAndGet();
    try {
      docs.put(ConfigPipelineResultHelpers.documentToPipelineDocument(document, config));
    } catch(Exception e) {
      pendingItems.decrementAndGet();
      // Restores the interrupt flag when the conversion or the blocking put was interrupted.
      if(Throwables.getRootCause(e) instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      // Unchecked exceptions are rethrown unchanged; checked ones are wrapped.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  @Override public void accept(List<Document> list)
  {
    // Batch accept throws, so callers must hand over documents one at a time.
    throw new RuntimeException("Not yet implemented");
  }

  @Override public void accept(Delete delete)
  {
    pendingItems.incrementAndGet();
    try {
      PipelineDocument pipelineDocument;
      // With no fields the delete targets the id; otherwise the fields become a query.
      if (delete.getFields().isEmpty()) {
        pipelineDocument = PipelineDocument.newDelete(delete.getId(), true);
      } else {
        // Example: fields title=a"b and size=5 with matchAll false give title:"a\"b" OR size:5.
        // Backslashes are escaped before quotes so the added quote escapes are not doubled. Term
        // order follows the map's iteration order.
        final String query = delete.getFields()
          .entrySet()
          .stream()
          .map(entry -> String.format(entry.getValue() instanceof String ? "%s:\"%s\"" : "%s:%s", entry.getKey(),
            entry.getValue() instanceof String ? ((String) entry.getValue()).replace("\\", "\\\\").replace("\"", "\\\"") : entry.getValue()))
          .collect(Collectors.joining(delete.isMatchAll() ? " AND " : " OR "));
        logger.info("Delete query to be performed [{}]", query);
        pipelineDocument = PipelineDocument.newDeleteByQuery(query, true);
      }
      docs.put(pipelineDocument);
    } catch(Exception e) {
      // Undoes the increment so a rejected delete does not keep isWorking true.
      pendingItems.decrementAndGet();
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException("Problem sending Delete to IndexPipeline", e);
    }
  }

  @Override public void accept(RawContentStream stream, AtomicLong lastReadTime)
  {
    try {
      try (InputStream input = new ListenableInputStream(stream.getInputStream(), lastReadTime, metricRegistry)) {
        // Retries apply only when every level of the settings is present and maxRetries is above
        // zero.
        boolean retryEnabled = config.coreProperties() != null && config.coreProperties().pipelineSettings() != null &&
          config.coreProperties().pipelineSettings().retryOptions() != null &&
          config.coreProperties().pipelineSettings().retryOptions().maxRetries() > 0;

        if (retryEnabled) {
          // Buffer the downloaded stream so it can be replayed on each retry
          CoreConfig.PipelineEmitterRetryConfig retryConfig = config.coreProperties().pipelineSettings().retryOptions();
          indexStreamWithRetries(stream, input, lastReadTime, retryConfig);

        } else {
          indexStream(stream, input);
        }
      }
    } catch (IOException e) {
      // IOException from opening, reading or closing the stream is rethrown unchecked.
      throw new RuntimeException(e);
    } finally {
      // Logged in finally, so it also appears when sending failed.
      logger.debug("stream read done for item: {}", stream.getStart().getId());
    }
  }

  private void indexStreamWithRetries(RawContentStream stream, InputStream input, AtomicLong lastReadTime, CoreConfig.PipelineEmitterRetryConfig retryConfig)
  {
    int max = retryConfig.maxInMemoryBuffer();
    // A configured buffer size of zero means the class default is used.
    if (max == 0) {
      max = CoreConfig.PipelineEmitterRetryConfig.MAX_IN_MEM_BUFFER;
    }

    try (NIOFileBackedOutputStream outputStream = new NIOFileBackedOutputStream(max, true)) {

      // Download stream into memory ( or file ). Will throw IOException if anything goes wrong with download;
      byte[] buffer = new byte[4096];
      int bytesRead;
      while ((bytesRead = input.read(buffer)) != -1) {
        // Updated per chunk so anything watching lastReadTime sees progress throughout a long
        // download.
        lastReadTime.set(Instant.now().toEpochMilli());
        outputStream.write(buffer, 0, bytesRead);
        outputStream.flush();
      }

      // Now start retries. Failsafe executor will catch RuntimeException and retry if needed.
      Failsafe.with(
        new RetryPolicy()
          .withMaxRetries(retryConfig.maxRetries())
          .withMaxDuration(retryConfig.maxTimeLimitMs(), TimeUnit.MILLISECONDS)
          .withBackoff(retryConfig.delayFactor(), retryConfig.maxDelayTimeMs(), TimeUnit.MILLISECONDS)
      )
        .onRetry(failure -> logger.info("Retrying index-pipeline request for: {}", stream.getStart().getId()))
        .onComplete((result, throwable, executionContext) -> {
          // More than one execution means at least one retry happened; a first-try success or
          // failure adds to neither counter.
          if (executionContext.getExecutions() > 1) {
            if (throwable == null) {
              logger.info("Retry succeeded for item: {}", stream.getId());
              // The counter grows by the number of attempts, so failing twice and then succeeding
              // adds 3.
              metricRegistry.counter("pipeline.retry.success").inc(executionContext.getExecutions());
            } else {
              logger.error(String.format("All retries failed; stopping due to error for item: %s", stream.getId()), throwable);
              metricRegistry.counter("pipeline.retry.fail").inc(executionContext.getExecutions());
            }
          }
        })
        .run((ExecutionContext context) -> {
          // Each attempt opens a new stream over the buffered bytes, so every retry sends the
          // content from its start.
          try (InputStream buffered = outputStream.asByteSource().openBufferedStream()) {
            indexStream(stream, buffered);
          } catch (IOException e) {
            // Rethrown unchecked so the retry policy sees the failure and can try again.
            throw new RuntimeException(e);
          }
        });

    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  private void indexStream(RawContentStream stream, InputStream source)
  {
    Object chunkContentType = stream.getMetadata().getOrDefault("contentType", null);
    // Falls back to application/octet-stream when the metadata has no contentType or an empty one.
    String contentType = chunkContentType == null || chunkContentType.toString().isEmpty() ? "application/octet-stream" : chunkContentType.toString();
    // Copied so that adding the source id does not change the stream's own fields; null fields
    // give an empty map.
    Map<String, Object> fields = stream.getFields() == null ? Maps.newHashMap() : Maps.newHashMap(stream.getFields());
    // Overrides any field of the same name the stream already carried.
    fields.put("_lw_source_id", stream.getId());

    // The fusion-rda-id parameter combines the connector type, the connector id and the stream id.
    FusionValueResponse<IndexPipelineStatResponse> response = sendAndReceive("stream", stream.getId(), contentType, source,
      RequestParams.singletonParams("fusion-rda-id", ArchivingHelper.buildRawDocumentId(config.type(), config.id(), stream.getId())), fields);
    if (response.hasError()) {
      RESTError restError = response.getError();
      // A NullResponse error is not reported as a failure
      if (!restError.getErrorType().equals(Errors.NullResponse)) {
        String errorMessage = restError.getMessage() + ", " + restError.getErrorMessage() + ", status_code: " + restError.getHttpStatus();
        stream.getMetadata().put(PIPELINE_RESPONSE, errorMessage);
        logger.warn("Stream sent to index pipeline, id {} - error: {}", stream.getId(), response.getError().getMessage() + ", " + response.getError().getErrorMessage());
        return;
      }
    }
    int status = response.getStatus().getStatusCode();
    // The HTTP status is stored in the stream metadata under pipelineResponse for later readers of
    // the stream.
    stream.getMetadata().put(PIPELINE_RESPONSE, status);
  }

  /**
   * Called with the item id as resourceName and the action label as topic; error responses are
   * logged and thrown, successful ones are timed and their stats counted.
   */
  private <T> FusionValueResponse<T> timedSendAndReceive(String resourceName, String topic, Supplier<FusionValueResponse<T>> supplier)
  {
    try {
      // Paired with the decrement in finally so the counter shows in-flight requests even when the
      // supplier throws.
      metricRegistry.counter("pipeline.pending-requests").inc();
      Instant startTime = Instant.now();
      logger.info("Sending {} to pipeline: {}", topic, resourceName);
      FusionValueResponse<T> fusionResponse = supplier.get();
      if (fusionResponse.hasError()) {
        RESTError e = fusionResponse.getError();
        String logMsg = String.format("Received status/error %s/%s for %s: %s", fusionResponse.getStatus().getStatusCode(),
          Throwables.getRootCause(e).getMessage(), topic, resourceName);
        // The full error object, and so its stack, is logged only when debug logging is on.
        if(logger.isDebugEnabled()) {
          logger.error(logMsg, fusionResponse.getError());
        } else {
          logger.error(logMsg);
        }
        throw new RuntimeException(fusionResponse.getError());
      }
      logger.info("Received status {} for {}: {}", fusionResponse.getStatus().getStatusCode(), topic, resourceName);
      long timeTaken = Duration.between(startTime, Instant.now()).toMillis();
      boolean success = fusionResponse.isSuccessful();
      // Selects the timer name, for example pipeline.emit.stream.success for a successful stream
      // send.
      String counterName = success ? "success" : "fail";

      // The value may be a raw JAX-RS Response whose entity must be read as the stat response;
      // otherwise it is cast directly.
      if(fusionResponse.get() instanceof Response) {
        Response response = (Response)fusionResponse.get();
        incrementPipelineStatCounters(response.readEntity(IndexPipelineStatResponse.class));
      } else {
        incrementPipelineStatCounters((IndexPipelineStatResponse)fusionResponse.get());
      }
      metricRegistry.timer(String.format("pipeline.emit.%s.%s", topic, counterName)).update(timeTaken, TimeUnit.MILLISECONDS);
      return fusionResponse;
    } finally {
      metricRegistry.counter("pipeline.pending-requests").dec();
    }
  }

  /**
   * Turns the stats map into counters. Under stages, a stage named parse with counter processed=3
   * adds 3 to pipeline.stages.stage.parse.processed; under other, pipeline counters go to
   * pipeline.other.pipeline.<name>. Other keys are ignored.
   */
  private void incrementPipelineStatCounters(IndexPipelineStatResponse statResponse)
  {
    String prefix = "pipeline.";

    Map<String, Object> statMap = statResponse.getStats();
    statMap.forEach((key,value) -> {
      switch (key) {
        case "stages": {
          List stages = (List) value;
          stages.forEach(e -> {
            Map stage = (Map) e;
            String stageKey = "stage";
            Map counters =  (Map) stage.get("counters");
            String stageName =  (String) stage.get(stageKey);
            counters.forEach((k,v) -> {
              // Values go through String.valueOf and Long.valueOf, so whole numbers or numeric
              // strings work and a value such as 3.0 throws NumberFormatException.
              metricRegistry.counter(prefix + key + "." + stageKey + "." + stageName + "." + k).
                inc(Long.valueOf(String.valueOf(v)));
            });
          });
          break;
        }
        case "other": {
          String pipelineKey = "pipeline";
          Map<String,Object> pipelineCounterMap =  (Map) ((Map)value).get(pipelineKey);
          pipelineCounterMap.forEach((k,v) -> {
            metricRegistry.counter(prefix + key + "." + pipelineKey + "." + k).
              inc(Long.valueOf(String.valueOf(v)));
          });
          break;
        }
      }
    });
  }

  /**
   * Sends one raw stream through the pipeline client; RuntimeExceptions pass through unchanged and
   * checked exceptions are wrapped.
   */
  protected FusionValueResponse<IndexPipelineStatResponse> sendAndReceive(String actionLabel, String id, String contentType, InputStream inputStream, RequestParams requestParams, Map<String, Object> fields)
  {
    try {
      FusionValueResponse<IndexPipelineStatResponse> result  = timedSendAndReceive(id, actionLabel,
        () -> fusionIndexPipelines.add(
          id,
          config.collectionId(),
          config.pipelineId(),
          config.parserId(),
          contentType,
          inputStream,
          params,
          requestParams,
          FusionFieldsHelper.buildFusionFieldHeaders(config, "absolute_resource_name", fields)));
      return result;
    } catch(RuntimeException e) {
      throw e;
    } catch(Exception e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Sends one pipeline document via the generic proxy; any failure is logged with the item id and
   * rethrown.
   */
  protected FusionValueResponse<IndexPipelineStatResponse> sendAndReceive(String actionLabel, PipelineDocument pipelineDocument)
  {
    try {
      FusionValueResponse<IndexPipelineStatResponse> result  = timedSendAndReceive(pipelineDocument.getId(), actionLabel,
        () -> genericProxyIndexPipelines.addDocument(
          config.collectionId(),
          config.pipelineId(),
          params,
          Collections.singletonList(pipelineDocument),
          FusionFieldsHelper.buildFusionFieldHeaders(config, "absolute_resource_name")));
      logger.debug("Content stream [{}] successfully sent to the index-pipeline", pipelineDocument.getId());
      return result;
    } catch(Exception e) {
      logger.error("Problem while indexing PipelineDocument for item: {}", pipelineDocument.getId(), e);
      throw e;
    }
  }

  /**
   * Unlike the other overloads, this one skips timedSendAndReceive, so it neither counts stage
   * stats nor throws on an error response; the caller must check hasError.
   */
  protected FusionValueResponse<IndexPipelineStatResponse> sendAndReceive(String actionLabel, List<PipelineDocument> pipelineDocuments) {
    final Timer.Context timer = metricRegistry.timer("pipeline.emit.batch").time();
    metricRegistry.meter("pipeline.emit.batch.size").mark(pipelineDocuments.size());
    metricRegistry.meter("pipeline.emit.batch.request").mark();
    try {
      FusionValueResponse<IndexPipelineStatResponse> response = genericProxyIndexPipelines.addDocument(
        config.collectionId(),
        config.pipelineId(),
        params,
        pipelineDocuments,
        RequestParams.emptyParams());
      logger.debug("Batch of {} documents successfully sent to the index-pipeline", pipelineDocuments.size());
      return response;
    } catch(Exception e) {
      logger.error("Batch of {} documents failed when sending to index-pipeline", pipelineDocuments.size(), e);
      throw e;
    } finally {
      // Stopped in finally so the batch timer also records sends that threw.
      timer.stop();
    }
  }

  @VisibleForTesting
  long getPendingItemsSize() {
    return pendingItems.get();
  }
}
