/*
 * Joins one thread that writes byte chunks to one emitter task that reads them as a single stream,
 * through a piped stream pair. start() submits an async task that connects the pipe, releases
 * readerIsActive, and passes a RawContentStream and lastReadTime to the emitter. The task records
 * any throwable through setError and always counts down emitterDoneLatch when it ends. writeBytes
 * needs start() first and blocks until the reader is connected. close() ends the write side and
 * waits for the emitter, cancelling it if reads stop for more than five minutes. Only the first
 * error is kept, counted and handed to the error handler.
 */
package com.ixsadex.fusion.connector.data.processors.content;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.ixsadex.fusion.connector.plugin.Logging;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.RawContentStream;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream.StreamStart;
import com.ixsadex.fusion.connector.plugin.ext.OutputEmitter;
import com.ixsadex.fusion.connector.plugin.ext.TaskManager;
import com.ixsadex.fusion.connector.plugin.ext.job.ConnectorJob;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkProcessor {

  private static final Logger logger = LoggerFactory.getLogger(ChunkProcessor.class);

  private final TaskManager taskManager;

  private final OutputEmitter emitter;

  private final StreamStart chunkStart;

  /**
   * Set by close() in its finally block, so it is true even when close() failed; writeBytes
   * refuses to write once it is set.
   */
  private final AtomicBoolean isClosed = new AtomicBoolean();

  private final PipedInputStream inputStream;

  private final PipedOutputStream outputStream;

  /**
   * Holds the task submitted by start(); close() cancels it when the emitter stops reading for too
   * long.
   */
  private final AtomicReference<Future<Void>> emitterFuture;

  /**
   * Counted down in the emitter task's finally block, so emitterIsDone() turns true after a normal
   * or a failed end.
   */
  private final CountDownLatch emitterDoneLatch;

  /**
   * Released on the emitter thread only after the pipe is connected, so writers that wait on it
   * never write to an unconnected pipe.
   */
  private final CountDownLatch readerIsActive;

  private final Consumer<ChunkProcessor> errorHandler;

  /**
   * Holds only the first failure from either the writer or the emitter side; later failures are
   * logged and dropped.
   */
  private final AtomicReference<Throwable> error = new AtomicReference<>();

  private final AtomicBoolean hasStarted = new AtomicBoolean();

  private final MetricRegistry metricRegistry;

  private final ConnectorJob job;

  /**
   * Last read time, updated by emitter handler thread as it reads from stream.
   */
  private final AtomicLong lastReadTime = new AtomicLong();

  /**
   * Longest gap allowed between emitter reads while close() waits.
   */
  private final Duration maxEmitterReadDelayTime;

  public ChunkProcessor(final ConnectorJob job, final TaskManager taskManager, final OutputEmitter emitter,
      final StreamStart chunkStart, final Consumer<ChunkProcessor> errorHandler,
      final MetricRegistry metricRegistry) {
    this.job = job;
    this.taskManager = taskManager;
    this.emitter = emitter;
    this.chunkStart = chunkStart;
    this.errorHandler = errorHandler;
    this.metricRegistry = metricRegistry;
    // Pipe buffer of 1000 * 1024 = 1,024,000 bytes; a write that would overflow it blocks until
    // the emitter reads enough.
    this.inputStream = new PipedInputStream(1000 * 1024);
    this.outputStream = new PipedOutputStream();
    this.emitterFuture = new AtomicReference<>();
    this.emitterDoneLatch = new CountDownLatch(1);
    this.readerIsActive = new CountDownLatch(1);
    this.maxEmitterReadDelayTime = Duration.of(5, ChronoUnit.MINUTES);
  }

  /**
   * Separate from start() and the other latches: waitUntilInitialized() blocks until some caller
   * invokes initialized().
   */
  private final CountDownLatch initialized = new CountDownLatch(1);

  public void waitUntilInitialized() throws InterruptedException {
    initialized.await();
  }

  public void initialized() {
    this.initialized.countDown();
  }

  /**
   * Indicates if stream processing has started.
   *
   * @return True if processing has started.
   */
  boolean hasStarted() {
    return this.hasStarted.get();
  }

  /**
   * Checks to see if an error has occurred while writing bytes to the stream or while processing the stream.
   *
   * @return True if the processor has any pending error condition, false otherwise.
   */
  boolean hasFailed() {
    return this.error.get() != null;
  }

  public Throwable getError() {
    return this.error.get();
  }

  /**
   * Starts chunk processor.
   */
  public synchronized void start() throws IOException, InterruptedException, ExecutionException {
    logger.debug("start called; jobStatus: {}", job.getStatus());
    // The hasStarted flag guards against starting the same stream twice
    if (!this.hasStarted.compareAndSet(false, true)) {
      throw new IllegalStateException("This stream has already been started");
    }

    // Only one call gets this far, because hasStarted is checked above; the task is submitted
    // before the compareAndSet runs.
    this.emitterFuture.compareAndSet(null, this.taskManager.runAsync(() -> {
      try {
        // Connecting on the emitter thread ties the pipe's reader side to this task.
        this.inputStream.connect(this.outputStream);
        this.readerIsActive.countDown();

        // The read end is closed when the emitter returns, whether it read to the end of the
        // stream or not.
        try (final InputStream is = this.inputStream) {
          this.emitter.accept(RawContentStream.builder(this.chunkStart, is).build(), this.lastReadTime);
        }
      } catch (final Throwable t) {
        this.setError(t);
      } finally {
        // Always releases close() and other waiters, even when the emitter failed before
        // connecting.
        this.emitterDoneLatch.countDown();
      }
    }));
  }

  private void setError(final Throwable t) {
    logger.debug("setError called; jobStatus: {}", job.getStatus());
    // compareAndSet keeps the first error, so the counter and the handler fire at most once per
    // processor.
    if (this.error.compareAndSet(null, t)) {
      this.metricRegistry.counter("content.error").inc();
      this.errorHandler.accept(this);
    } else {
      logger.debug("Attempted to set previously set error; new error: ", t);
    }
  }

  /**
   * Synchronized, so whole chunks never interleave and a write cannot overlap close(). The checks
   * run in order: started, failed, emitter done, closed.
   */
  synchronized void writeBytes(final byte[] bytes) throws IOException, InterruptedException {
    logger.debug("writeBytes called; jobStatus: {}", job.getStatus());

    Preconditions.checkState(this.hasStarted.get(), "not yet started; can't write bytes");

    // Check for an error before the done/closed checks so that we
    // see errors from a preceding write attempt.
    if (hasFailed()) {
      throw new RuntimeException("stream processing has failed", getError());
    }

    Preconditions.checkState(!emitterIsDone(), "stream processing is already done");

    Preconditions.checkState(!isClosed(), "Stream already closed!");
    try {
      // Blocks until the pipe is connected, or throws if the processor failed first.
      waitUntilEmitterBeginsReading();

      logger.debug("Writing bytes for {}", this.chunkStart.getId());
      Instant startTime = Instant.now();
      // Can block while the pipe buffer is full. The flush wakes the reader.
      this.outputStream.write(bytes);
      this.outputStream.flush();
      metricRegistry.counter("content.bytes").inc(bytes.length);
      metricRegistry.timer("content.chunks")
          .update(Duration.between(startTime, Instant.now()).toMillis(), TimeUnit.MILLISECONDS);
      return;
    } catch (final InterruptedException e) {
      setError(e);
      Thread.currentThread().interrupt();
      throw e;
    } catch (final RuntimeException | IOException e) {
      setError(e);
      throw e;
    } catch (final Exception e) {
      setError(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * A second call returns at once without throwing, even if an error is recorded.
   */
  public synchronized ChunkProcessor close() throws InterruptedException {
    if (isClosed()) {
      return this;
    }

    try {
      logger.debug("Closing stream; jobStatus: {}", job.getStatus());
      this.outputStream.flush();
      // Closing the write end gives the reader end-of-stream once it has drained the buffer.
      this.outputStream.close();
      final Instant waitStart = Instant.now();
      // Polls once a second while there is no error and the job is running. It leaves as soon as
      // the emitter finishes, and it does not wait at all if the job has stopped.
      while (getError() == null && job.isRunning()) {
        if (!this.emitterDoneLatch.await(1, TimeUnit.SECONDS)) {
          // lastReadTime starts at 0. Until the emitter stores a time, the gap is measured from
          // the start of this wait.
          final long lastRead = this.lastReadTime.get();
          final Duration diff = Duration.between(lastRead == 0 ? waitStart : Instant.ofEpochMilli(lastRead),
              Instant.now());
          Logging.diagnostics(() -> logger.debug("Stream last read {} ms ago ({} ms until timeout) for item: {}",
              diff.toMillis(), this.maxEmitterReadDelayTime.toMillis() - diff.toMillis(), getChunkStart().getId()));
          // Example: last read at T and now T + 5 min 1 s gives a diff above five minutes, so the
          // task is cancelled; the TimeoutException is then wrapped in a RuntimeException by the
          // catch below.
          if (diff.compareTo(this.maxEmitterReadDelayTime) > 0) {
            this.emitterFuture.get().cancel(true);
            throw new TimeoutException(
                String.format("Emitter has not read from stream in %s - canceling emitter task",
                    this.maxEmitterReadDelayTime));
          }
        } else {
          break;
        }
      }
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw e;
    } catch (final Exception e) {
      throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
    } finally {
      // Marked closed on every path, so a failed close is not retried by a later call.
      this.isClosed.set(true);
    }
    // An error recorded by the emitter, or one that arrived during the wait, is raised to the
    // caller as a RuntimeException.
    if (getError() != null) {
      throw getError() instanceof RuntimeException ? (RuntimeException) getError()
          : new RuntimeException(getError());
    }
    return this;
  }

  private void waitUntilEmitterIsDone() throws InterruptedException {
    this.emitterDoneLatch.await();
  }

  boolean waitUntilEmitterIsDone(final long time, final TimeUnit timeUnit) throws InterruptedException {
    return this.emitterDoneLatch.await(time, timeUnit);
  }

  void waitUntilEmitterBeginsReading() throws InterruptedException {
    // Waits in one-second steps so that a failure recorded before the pipe connects ends the wait
    // instead of blocking forever.
    while (!this.readerIsActive.await(1, TimeUnit.SECONDS)) {
      if (hasFailed()) {
        throw new RuntimeException(getError());
      }
    }
  }

  StreamStart getChunkStart() {
    return this.chunkStart;
  }

  /**
   * True once the emitter task has ended, successfully or not.
   */
  boolean emitterIsDone() {
    return this.emitterDoneLatch.getCount() < 1;
  }

  /**
   * Returns after the timeout even if the reader never became active; callers cannot tell which
   * happened.
   */
  public void waitUntilEmitterBeginsReading(final long time, final TimeUnit timeUnit) throws InterruptedException {
    this.readerIsActive.await(time, timeUnit);
  }

  boolean isClosed() {
    return isClosed.get();
  }
}
