/*
 * Holds the handle for one background run of an AsyncStage: its id, its future and the stage
 * callback. The callback is wrapped so that merging results and handling an error, taken together,
 * happen at most once. The stored future records when the run finished, so execution time can be
 * reported both while the run is going and after it ends.
 */
package com.ixsadex.apollo.pipeline.async;

import com.ixsadex.apollo.common.Copyable;
import com.ixsadex.apollo.pipeline.Context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public class AsyncStageResult<R, M extends Copyable<M>> {

    private final long startTime;
    /**
     * Written by the completion action and read only once isDone shows that action has run.
     */
    private long finishTime;
    private final String asyncId;
    private final CompletableFuture<R> future;
    private final AsyncStage<R, M> callback;

    private AsyncStageResult(long startTime, String asyncId, CompletableFuture<R> future, AsyncStage<R, M> callback) {
        this.startTime = startTime;
        this.asyncId = asyncId;
        // Keeps the future returned by whenComplete, which completes with the original's value or
        // exception only after finishTime is set, so a done future implies finishTime is valid.
        this.future = future.whenComplete((v, x) -> {
            finishTime = System.currentTimeMillis();
        });
        this.callback = new AsyncStageGuard<>(callback);
    }

    public static <R, M extends Copyable<M>> AsyncStageResult<R, M> wrap(String asyncId, CompletableFuture<R> future, AsyncStage<R, M> callback) {
        return new AsyncStageResult<>(System.currentTimeMillis(), asyncId, future, callback);
    }

    public String getId() {
        return asyncId;
    }

    public CompletableFuture<R> getFuture() {
        return future;
    }

    public AsyncStage<R, M> getCallback() {
        return callback;
    }

    public long getExecutionTime() {
        long duration;
        if (future.isDone()) {
            duration = finishTime - startTime;
        } else {
            duration = System.currentTimeMillis() - startTime;
        }
        // Clamped at zero because currentTimeMillis follows the wall clock, which can move
        // backwards; a start of 1000 and a finish of 995 report 0.
        return Math.max(0, duration);
    }

    private static final class AsyncStageGuard<R, M extends Copyable<M>> implements AsyncStage<R, M> {

        private final AsyncStage<R, M> delegate;
        /**
         * Shared by mergeResults and handleError, so whichever runs first wins and every later
         * call to either is silently ignored; doProcessing is not guarded.
         */
        private final AtomicBoolean hasBeenCalled;

        private AsyncStageGuard(AsyncStage<R, M> delegate) {
            this.delegate = delegate;
            this.hasBeenCalled = new AtomicBoolean(false);
        }

        @Override
        public R doProcessing(M messageCopy, Context contextCopy) {
            return delegate.doProcessing(messageCopy, contextCopy);
        }

        @Override
        public void mergeResults(R asyncResult, M pipelineMessage, Context pipelineContext) throws Exception {
            // Make sure merge results method is executed only once
            if (hasBeenCalled.compareAndSet(false, true)) {
                delegate.mergeResults(asyncResult, pipelineMessage, pipelineContext);
            }
        }

        @Override
        public void handleError(Throwable throwable, M pipelineMessage, Context pipelineContext) throws Exception {
            // Make sure handle error method is executed only once
            if (hasBeenCalled.compareAndSet(false, true)) {
                delegate.handleError(throwable, pipelineMessage, pipelineContext);
            }
        }

    }

}
