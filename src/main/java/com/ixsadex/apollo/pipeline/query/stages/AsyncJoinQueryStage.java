package com.ixsadex.apollo.pipeline.query.stages;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.async.AsyncContextHelper;
import com.ixsadex.apollo.pipeline.async.AsyncStageResult;
import com.ixsadex.apollo.pipeline.async.AsyncStageRuntimeException;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.pipeline.query.QueryStage;
import com.ixsadex.apollo.pipeline.query.config.AsyncJoinStageConfig;
import com.ixsadex.apollo.util.FutureUtils;

import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stage that joins async stages. It takes a list of async stage IDs and finds their results inside the context.
 * It waits until all of the futures are complete, or, if configured as "fail fast", until one of them fails, or until
 * the timeout is reached. Then each async stage's callback is called to merge its result or to handle its error.
 * For every async stage the context gets a "state" entry, which is "ok", "error", "timeout" or "cancelled" depending
 * on the outcome of the stage, and a "durationMs" entry with the stage's execution time.
 */
@AutoDiscover(type = "join")
public class AsyncJoinQueryStage extends QueryStage<AsyncJoinStageConfig> {

  private static final Logger LOG = LoggerFactory.getLogger(AsyncJoinQueryStage.class);

  @Inject
  @VisibleForTesting
  public AsyncJoinQueryStage(@Assisted StageAssistFactoryParams params) {
    super(params);
  }

  @Override
  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {

    AsyncJoinStageConfig config = getConfiguration();

    // If we are in strict mode, ensure our async stage IDs are valid
    if (config.isStrictAsyncIds()) {

      List<String> missingAsyncIds = getConfiguration().getAsyncStageIds().stream().flatMap(resultId -> {
        if (!AsyncContextHelper.getAsyncResult(context, resultId).isPresent()) {
          return Stream.of(resultId);
        } else {
          return Stream.empty();
        }
      }).collect(Collectors.toList());
      if (!missingAsyncIds.isEmpty()) {
        throw new Exception("We are in strict async ID mode and we had invalid async IDs: " + String.join(", ", missingAsyncIds));
      }
    }

    // Get all the valid ones
    List<AsyncStageResult<?, ?>> allResults = getConfiguration().getAsyncStageIds().stream().flatMap(resultId ->
            AsyncContextHelper.getAsyncResult(context, resultId).map(Stream::of).orElseGet(Stream::empty)).collect(Collectors.toList());

    CompletableFuture<Void> allFutures = FutureUtils.combine(
            config.isFailFast(),
            allResults.stream().map(AsyncStageResult::getFuture).collect(Collectors.toList())
    );

    // Now we wait until we complete or error out.
    boolean timeout = false;
    try {
      allFutures.get(config.getTimeoutMs().intValue(), TimeUnit.MILLISECONDS);
    } catch (TimeoutException e) {
      CancellationException cancellationException = new CancellationException("Cancelled because we timed out");
      allFutures.completeExceptionally(cancellationException);
      timeout = true;
    } catch (ExecutionException | CancellationException e) {
      // expected
    } catch (InterruptedException e) {
      CancellationException cancellationException = new CancellationException("Cancelled because we were interrupted while waiting");
      allFutures.completeExceptionally(cancellationException);
      Thread.currentThread().interrupt();
      throw new Exception("Got interrupted while waiting for async stages to complete. Aborting!");
    }

    if (!allFutures.isDone()) {
      throw new IllegalStateException("Expected all futures to be done or cancelled by now, but they weren't. Aborting.");
    }
    
    // figure out our results
    List<AsyncStageResult> cancelledResults = allResults.stream()
            .filter(result -> result.getFuture().isCancelled())
            .collect(Collectors.toList());
    List<AsyncStageResult> okResults = allResults.stream()
            .filter(result -> result.getFuture().isDone())
            .filter(result -> !result.getFuture().isCompletedExceptionally())
            .filter(result -> !result.getFuture().isCancelled())
            .collect(Collectors.toList());
    List<AsyncStageResult> errorResults = allResults.stream()
            .filter(result -> result.getFuture().isDone())
            .filter(result -> result.getFuture().isCompletedExceptionally())
            .filter(result -> !result.getFuture().isCancelled())
            .collect(Collectors.toList());

    for (AsyncStageResult<Object, QueryRequestAndResponse> okResult : okResults) {
      Object okValue = FutureUtils.getValue(okResult.getFuture());
      AsyncContextHelper.set(context, okResult.getId(), "state", "ok");
      AsyncContextHelper.set(context, okResult.getId(), "durationMs", okResult.getExecutionTime());

      okResult.getCallback().mergeResults(okValue, message, context);
    }

    for (AsyncStageResult<Object, QueryRequestAndResponse> errorResult : errorResults) {
      Throwable error = FutureUtils.getError(errorResult.getFuture());
      if (error instanceof AsyncStageRuntimeException) {
        error = error.getCause();
      }
      AsyncContextHelper.set(context, errorResult.getId(), "state", "error");
      AsyncContextHelper.set(context, errorResult.getId(), "errorMessage", error.getMessage() == null ? "" : error.getMessage());
      AsyncContextHelper.set(context, errorResult.getId(), "exception", error);
      AsyncContextHelper.set(context, errorResult.getId(), "durationMs", errorResult.getExecutionTime());
      // if an exception occurred in the async stage execution phase, we do not propagate it but simply
      // pass it into the callback's handleError.
      // It is up to the implementer of the callback to decide what to do with an error in processing the async stage.
      errorResult.getCallback().handleError(error, message, context);
    }

    for (AsyncStageResult<Object, QueryRequestAndResponse> cancelledResult : cancelledResults) {
      String errorMessage;
      if (timeout) {
        errorMessage = "Async stage " + cancelledResult.getId() + " was cancelled due to a timeout";
        AsyncContextHelper.set(context, cancelledResult.getId(), "state", "timeout");
        AsyncContextHelper.set(context, cancelledResult.getId(), "durationMs", cancelledResult.getExecutionTime());
      } else {
        errorMessage = "Async stage " + cancelledResult.getId() + " was cancelled due to a fail-fast configuration or upstream failure";
        AsyncContextHelper.set(context, cancelledResult.getId(), "state", "cancelled");
        AsyncContextHelper.set(context, cancelledResult.getId(), "durationMs", cancelledResult.getExecutionTime());
      }
      LOG.warn(errorMessage);
      cancelledResult.getCallback().handleError(new Exception(errorMessage), message, context);
    }

    return message;
  }
}
