/*
 * Routes each emitted item by its type. Skip, Delete and Document items may be sent straight to
 * the output emitter, while StreamStart, StreamChunk and StreamStop items drive one ChunkProcessor
 * per stream id in chunkProcessorMap. A start creates and starts a processor, each chunk writes
 * its bytes into it, and a stop closes it and returns the result with an extra Document built from
 * the start's id and metadata. finish() sets finishing, closes every started processor under the
 * map lock, clears the map and then sets finished, after which process() returns null. A stream
 * error closes its processor, removes it from the map and is passed to the EmitResult's error
 * handler.
 */
package com.ixsadex.fusion.connector.data.processors.content;

import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.Maps;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.config.processor.ProcessorProperties;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamChunk;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamStart;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamStop;
import com.ixsadex.fusion.connector.plugin.ext.OutputEmitter;
import com.ixsadex.fusion.connector.plugin.ext.TaskManager;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;
import com.ixsadex.fusion.connector.plugin.ext.processor.EmitItemProcessor;
import com.ixsadex.fusion.connector.plugin.ext.processor.EmitResult;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContentProcessor implements EmitItemProcessor {

  private static final Logger logger = LoggerFactory.getLogger(ContentProcessor.class);
  /**
   * A Document whose fields contain this key is emitted, and then process() returns null so the
   * result is not passed on.
   */
  private static final String PARSER_ID_FIELD = "_lw_parser_id_s";

  /**
   * Key under which a Skip's conditions are added to its fields before it is emitted.
   */
  public static final String SKIP_CONDITIONS_FIELD = "skip_conditions_ss";

  /**
   * Set at the very end of finish(). After that, process() returns null and chunk and stop items
   * throw.
   */
  private final AtomicBoolean finished = new AtomicBoolean();
  /**
   * Set at the start of finish(); new stream starts seen after it are dropped.
   */
  private final AtomicBoolean finishing = new AtomicBoolean();
  /**
   * Keyed by stream id. Iteration in isWorking and finish, and the check-then-put in processStart,
   * lock on the map itself; single get and remove calls elsewhere rely on the map being
   * concurrent.
   */
  private final ConcurrentMap<String, ChunkProcessor> chunkProcessorMap = Maps.newConcurrentMap();
  private final TaskManager taskManager;
  private final OutputEmitter emitter;
  private final MetricRegistry metricRegistry;
  private final ConnectorJob job;

  @Inject
  public ContentProcessor(final TaskManager taskManager, final OutputEmitter emitter,
      final MetricRegistry metricRegistry, final ConnectorJob job) {
    this.taskManager = taskManager;
    this.emitter = emitter;
    this.metricRegistry = metricRegistry;
    this.job = job;
  }

  /**
   * Plain items are handled in the first chain; stream items are handled in the second chain,
   * whose result becomes the return value.
   */
  public EmitResult process(final EmitResult result, final ProcessorProperties config) throws InterruptedException {
    if (isFinished()) {
      logger.debug("finish() called - bypassing processing for this item");
      return null;
    }

    Identifiable input = result.getFinalValue();

    if ((Object) input instanceof Skip) {
      processSkip((Skip) (Object) input);
    } else if (input instanceof Delete) {
      processDelete((Delete) input);
    } else if (input instanceof Document) {

      Document document = (Document) input;
      processDocument(document);

      // Any other Document falls through to the stream checks and, unless it is also a stream
      // type, the result is returned unchanged.
      if (document.hasFields() && document.getFields().containsKey(PARSER_ID_FIELD)) {
        logger.debug("Plugin parsed Document; no additional processing required.");
        return null;
      }
    }

    if ((Object) input instanceof StreamStart) {
      return processStart(result, (StreamStart) (Object) input);
    } else if ((Object) input instanceof StreamChunk) {
      return processItem(result, (StreamChunk) (Object) input);
    } else if ((Object) input instanceof StreamStop) {
      return processStop(result, (StreamStop) (Object) input);
    } else {
      // Skip, Delete, ordinary Document and unknown items are returned as they came in.
      return result;
    }

  }

  public boolean isWorking() {
    if (emitter.isWorking()) {
      return true;
    }
    // The work is still going if any processor's emitter task has not ended.
    synchronized (this.chunkProcessorMap) {
      for (final Map.Entry<String, ChunkProcessor> entry : this.chunkProcessorMap.entrySet()) {
        final ChunkProcessor chunkProcessor = entry.getValue();
        if (!chunkProcessor.emitterIsDone()) {
          return true;
        }
      }
    }
    // Reports the emitter's state as read after the scan.
    return emitter.isWorking();
  }

  public void finish() {
    finish(0, TimeUnit.MILLISECONDS);
  }

  public void finish(final long timeout, final TimeUnit timeUnit) {
    try {
      // Set before the lock is taken, so a processStart waiting on the lock sees it and does not
      // start a new stream.
      this.finishing.set(true);
      synchronized (this.chunkProcessorMap) {
        this.chunkProcessorMap.forEach((key, chunkProcessor) -> {
          try {
            if (chunkProcessor.hasStarted()) {
              logger.debug("Closing stream for {}", chunkProcessor.getChunkStart().getId());
              // close() can block until the emitter finishes or times out. Each exception is
              // logged and the loop goes on to the next processor.
              chunkProcessor.close();
            }
          } catch (final Exception e) {
            logger.warn("{} while finishing processor: {}", e);
            // Restores the interrupt flag but keeps closing the remaining processors.
            if (e instanceof InterruptedException) {
              Thread.currentThread().interrupt();
            }
          }
        });
        // Cleared, so later chunk or stop lookups find no processor.
        this.chunkProcessorMap.clear();
      }
    } finally {
      // In a finally block, so finished is set even if closing fails unexpectedly.
      this.finished.set(true);
    }
  }

  public boolean isFinished() {
    return this.finished.get();
  }

  public boolean isFinishing() {
    return this.finishing.get();
  }

  private EmitResult processStart(final EmitResult result, final StreamStart contentChunk) {
    logger.debug("Processing a start for fetchInput.id={}, contentChunkStreamId={}, emitTime={}",
        result.getFetchInput().getId(), contentChunk.getStreamId(), result.getEmitTime());
    // Called through setError, on either the emitter thread or the writing thread. It closes the
    // processor, removes it from the map and forwards the stored error to the result's handler.
    final Consumer<ChunkProcessor> errorHandler = cp -> {
      try {
        cp.close();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        logger.error("Failed to close stream processor for item");
      } finally {
        // Removed in finally, so later chunks for this stream fail with the already-removed error.
        this.chunkProcessorMap.remove(cp.getChunkStart().getStreamId());
      }
      result.getErrorHandler().accept(cp.getError());
    };
    try {
      final ChunkProcessor chunkProcessor = new ChunkProcessor(this.job, this.taskManager, this.emitter, contentChunk,
          errorHandler, this.metricRegistry);
      try {
        // Started and added under the map lock, so finish() either closes the processor or, once
        // finishing, it is never started.
        synchronized (this.chunkProcessorMap) {
          // Returning null drops the start; later chunks for the stream then find no processor.
          if (isFinishing()) {
            logger.debug("finish() called - bypassing stream start for item = {}", contentChunk.getId());
            return null;
          }
          // Started before it is put in the map, so a start that throws leaves no entry behind.
          chunkProcessor.start();
          this.chunkProcessorMap.put(chunkProcessor.getChunkStart().getStreamId(), chunkProcessor);
        }
      } catch (Throwable t) {
        if (t instanceof InterruptedException) {
          Thread.currentThread().interrupt();
        }
        throw t;
      }
    } catch (Throwable t) {
      // Every failure, including an interrupt, reaches the caller as a RuntimeException naming the
      // item.
      throw new RuntimeException(
          String.format("Error while creating stream handler for item = %s", contentChunk.getId()), t);
    }
    // Returns null, so the start item itself is not passed on.
    return null;
  }

  private EmitResult processItem(final EmitResult result, final StreamChunk contentChunk)
      throws InterruptedException {
    if (isFinished()) {
      throw new RuntimeException(
          String.format("finish() already called; previous item error?: %s", result.getFetchInput().getId()));
    }

    // Null if the stream never started, was dropped during finishing, or was removed after an
    // error or a stop.
    final ChunkProcessor chunkProcessor = this.chunkProcessorMap.get(contentChunk.getStreamId());

    if (chunkProcessor == null) {
      throw new IllegalStateException(
          String.format("Processor already removed; previous item error?: %s", result.getFetchInput().getId()));
    }
    // Blocks until the emitter has connected the pipe, or throws if the processor already failed.
    chunkProcessor.waitUntilEmitterBeginsReading();

    if (chunkProcessor.hasFailed()) {
      throw new RuntimeException("Processor already failed - can't add item", chunkProcessor.getError());
    }

    if (chunkProcessor.isClosed()) {
      throw new RuntimeException(String.format("Stream already closed for item = %s", result.getFetchInput().getId()));
    }

    try {
      Logging.diagnostics(() -> logger.info(
          "Writing item bytes for fetchInput.id={}, contentChunkStreamId={}, chunkNumber={},numBytesInChunk={}, emitTime={}",
          result.getFetchInput().getId(), contentChunk.getStreamId(), contentChunk.getNumber(),
          contentChunk.getBytes().length, result.getEmitTime()));
      chunkProcessor.writeBytes(contentChunk.getBytes());
    } catch (Throwable t) {
      if (t instanceof InterruptedException) {
        Thread.currentThread().interrupt();
      }
      if (logger.isErrorEnabled()) {
        logger.error(String.format("Error writing bytes for item: %s", result.getFetchInput().getId()), t);
      } else {
        Logging.diagnostics(() -> logger.error(String.format("Error writing bytes for item: %s",
            result.getFetchInput().getId()), t));
      }
      // Removed before closing, so no later chunk finds it; if the error handler already closed
      // it, close() returns at once.
      this.chunkProcessorMap.remove(contentChunk.getStreamId());
      try {
        chunkProcessor.close();
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw e;
      }
      // An interrupt is rethrown as is; other checked throwables are wrapped in a
      // RuntimeException.
      if (t instanceof InterruptedException) {
        throw (InterruptedException) t;
      }
      throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
    }
    return null;
  }

  private EmitResult processStop(final EmitResult result, final StreamStop contentChunk) {
    if (isFinished()) {
      throw new RuntimeException(String.format(
          "finish() already called - bypassing processing for item = %s",
          result.getFetchInput().getId()));
    }

    final ChunkProcessor chunkProcessor = this.chunkProcessorMap.get(contentChunk.getStreamId());

    if (chunkProcessor == null) {
      throw new IllegalStateException(
          String.format("Processor for stream item already removed: %s", contentChunk.getId()));
    }
    logger.debug("Processing a stop for fetchInput.id={}, contentChunkStreamId={}, emitTime={}",
        result.getFetchInput().getId(), contentChunk.getStreamId(), result.getEmitTime());
    EmitResult stopResult;
    try {
      chunkProcessor.waitUntilEmitterBeginsReading();
      // On an earlier failure, the processor is closed and given up to 15 seconds to end. Every
      // outcome, including the RuntimeException thrown inside, is rewrapped with the stop item's
      // id.
      if (chunkProcessor.hasFailed()) {
        try {
          chunkProcessor.close();
          chunkProcessor.waitUntilEmitterIsDone(15, TimeUnit.SECONDS);
          throw new RuntimeException(chunkProcessor.getError());
        } catch (final Exception e) {
          if (e instanceof InterruptedException) {
            Thread.currentThread().interrupt();
          }
          throw new RuntimeException(String.format("Error while closing stream on stop for: %s", contentChunk.getId()),
              e);
        }
      }

      try {
        // close() waits for the emitter to read through the end of the stream; the error check
        // after it catches failures raised during that wait.
        chunkProcessor.close();
        if (chunkProcessor.hasFailed()) {
          throw new RuntimeException("Error while closing stream on stop", chunkProcessor.getError());
        }
        // The stop's result gets one extra Document that has the start's id and metadata and no
        // fields.
        stopResult = EmitResult.builder(result)
            .withAdditionalResult(Document
                .builder(chunkProcessor.getChunkStart().getId())
                .withMetadata(chunkProcessor.getChunkStart().getMetadata())
                .build())
            .build();

      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
        throw e;
      } catch (final RuntimeException e) {
        throw e;
      } catch (final Exception e) {
        throw new RuntimeException(
            String.format("Error while closing stream on stop for item: %s", chunkProcessor.getChunkStart().getId()),
            e);
      }
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      // If we get here, we may leave the stream open and leave a hanging task around
      if (!chunkProcessor.isClosed()) {
        try {
          chunkProcessor.close();
        } catch (Exception closeError) {
          throw new RuntimeException("Interrupted and error while closing", closeError);
        }
      }
      throw new RuntimeException(e);
    } finally {
      // The stream entry is removed on every outcome, so a second stop for the same stream throws.
      this.chunkProcessorMap.remove(contentChunk.getStreamId());
    }
    return stopResult;
  }

  private void processSkip(final Skip skip) {
    if (isFinished()) {
      logger.warn("finish() already called - bypassing processing for Skip = {}", skip.getId());
      return;
    }

    Document.Builder builder = Document.builder(skip.getId());

    //Also log skip condition into skipped entries
    if (skip.hasFields()) {
      // Changes the Skip's own field map by adding its conditions under SKIP_CONDITIONS_FIELD.
      skip.getFields().put(SKIP_CONDITIONS_FIELD, skip.getConditions());
      builder.withFields(skip.getFields()).build();
      // The emitted Document keeps the id and fields but has empty metadata.
      builder.withMetadata(Collections.emptyMap()); //clear metadata - keep only skip

      // Emitted only when metadata indexing is enabled; a Skip without fields is never emitted.
      if (job.getConnectorConfig().coreProperties().fetchSettings().indexMetadata()) {
        emitter.accept(builder.build());
      }
    }

  }

  private void processDocument(final Document document) {
    if (isFinished()) {
      logger.warn("finish() already called - bypassing processing for Document = {}", document.getId());
      return;
    }

    // Copies the id, plus the metadata and fields when they are not null, into a new Document
    // before emitting it.
    Document.Builder builder = Document.builder(document.getId());
    if (document.getMetadata() != null) {
      builder.withMetadata(document.getMetadata()).build();
    }
    if (document.getFields() != null) {
      builder.withFields(document.getFields()).build();
    }
    emitter.accept(builder.build());
  }

  private void processDelete(final Delete delete) {
    if (isFinished()) {
      logger.warn("finish() already called - bypassing processing for Delete = {}", delete.getId());
      return;
    }
    // Delete items are emitted as they are, with no copy.
    emitter.accept(delete);
  }
}
