/*
 * Runs submitted tasks on an injected executor service while carrying over the gRPC context of the
 * submitting thread. Each task captures Context.current() at submission and runs under it through
 * Logging. Failures are logged at debug level and rethrown, so callers see them through the
 * returned Future. Both shutdown methods delegate to the executor.
 */
package com.ixsadex.fusion.connector.plugin.ext;

import com.google.common.base.Throwables;
import com.google.common.util.concurrent.MoreExecutors;
import com.ixsadex.fusion.connector.plugin.Logging;

import io.grpc.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultTaskManager implements TaskManager {
    private static final Logger logger = LoggerFactory.getLogger(DefaultTaskManager.class);

    private final ExecutorService executor;

    @Inject
    public DefaultTaskManager(ExecutorService executor) {
        this.executor = executor;
    }


    public Future<Void> runAsync(Runnable runnable) {
        // Captured here, on the caller's thread, because the worker thread has its own current
        // context.
        Context context = Context.current();
        return executor.submit(() -> {
            // This check only logs; the task still runs.
            if (executor.isShutdown() || executor.isTerminated()) {
                logger.warn(String.format("Executor already shutdown; runAsync task: %s", runnable));
            }
            try {
                Logging.run(context, runnable);
            } catch (Throwable t) {
                // An interrupt wrapped inside another exception still restores the thread's
                // interrupt flag before the failure is rethrown.
                if (Throwables.getRootCause(t) instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                logger.debug("runAsync task failed", t);
                throw t;
            }
            // Returning null lets the lambda act as a Callable, giving a Future<Void> that
            // completes with null.
            return null;
        });
    }

    @Override
    public <T> Future<T> supplyAsync(Supplier<T> supplier) {
        Context context = Context.current();
        return executor.submit(() -> {
            if (executor.isShutdown() || executor.isTerminated()) {
                logger.warn(String.format("Executor already supplyAsync task skipped: %s", supplier));
            }
            try {
                return Logging.call(context, supplier::get);
            } catch (Throwable t) {
                if (Throwables.getRootCause(t) instanceof InterruptedException) {
                    Thread.currentThread().interrupt();
                }
                logger.debug("supplyAsync task failed", t);
                throw t;
            }
        });
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public void shutdownNow() throws InterruptedException {
        // Stops intake, waits, then interrupts running tasks, bounded at five seconds overall.
        MoreExecutors.shutdownAndAwaitTermination(executor, 5, TimeUnit.SECONDS);
    }
}
