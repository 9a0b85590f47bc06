package com.ixsadex.apollo.pipeline.async;

import com.ixsadex.apollo.common.Copyable;
import com.ixsadex.apollo.pipeline.Context;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

/**
 * Simple interface that launches a processing step as async.
 *
 * @param <R> The result produced by the processing step.
 * @param <M> the kind of message that will be modified during the mergeResults method call.
 */
public interface AsyncStage<R, M extends Copyable<M>> {

    /**
     * Execute an async task as part of the processing.
     */
    R doProcessing(M message, Context context) throws AsyncStageRuntimeException;

    /**
     * Merges the results of {@link #doProcessing(Copyable, Context)} into the message and context.
     *
     * @param response        What {@link #doProcessing(Copyable, Context)} method returned as a value.
     * @param messageCopy     the message to merge the results into.
     * @param contextCopy     the context to merge the results into.
     * @throws Exception from thrown by a misbehaving merge step,
     */
    void mergeResults(R response, M messageCopy, Context contextCopy) throws Exception;

    /**
     * In case an error occurs during the {@link #doProcessing(Copyable, Context)} method
     * the exception will be passed along with the message and context and
     * handed off to the Implementation of this method.
     *
     * @param throwable       the exception raised by the {@link #doProcessing(Copyable, Context)} method
     * @param messageCopy     the message being processed.
     * @param contextCopy     the context being processed.
     * @throws Exception from thrown by a misbehaving error handler,
     */
    void handleError(Throwable throwable, M messageCopy, Context contextCopy) throws Exception;

    /**
     * Runs on the caller's thread against the original message and context, not copies. Any
     * failure, including one from mergeResults, goes to handleError; an AsyncStageRuntimeException
     * is first unwrapped to its cause. Exceptions from handleError propagate.
     */
    static <R, M extends Copyable<M>> void runInForeground(AsyncStage<R, M> asyncStage, M message, Context context) throws Exception {
        try {
            R resp = asyncStage.doProcessing(message, context);
            asyncStage.mergeResults(resp, message, context);
        } catch (AsyncStageRuntimeException e) {
            asyncStage.handleError(e.getCause(), message, context);
        } catch (Throwable t) {
            asyncStage.handleError(t, message, context);
        }
    }

    /**
     * Returns without waiting. The copies are made on the caller's thread when the task is
     * submitted, so later changes made to the originals are not seen. Merging is left to
     * whoever fetches the stored result, and a failure in doProcessing completes the future
     * exceptionally.
     */
    static <R, M extends Copyable<M>> void runInExecutor(AsyncStage<R, M> asyncStage, M message, Context context, String asyncId, ExecutorService executorService) {
        final M messageCopy = message.copyOf();
        final Context contextCopy = context.copyOf();
        CompletableFuture<R> future = CompletableFuture.supplyAsync(() -> {
            return asyncStage.doProcessing(messageCopy, contextCopy);
        }, executorService);
        AsyncStageResult<R, M> result = AsyncStageResult.wrap(asyncId, future, asyncStage);
        AsyncContextHelper.setAsyncResult(context, asyncId, result);
    }

}
