package com.ixsadex.fusion.connector.plugin.ext;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Supplier;

public interface TaskManager {


    /**
     * Runs the task asynchronously; the returned Future tracks its completion.
     */
    Future<Void> runAsync(Runnable runnable);

    <T> Future<T> supplyAsync(Supplier<T> supplier);

    /**
     * Shuts down the TaskManager
     */
    default void shutdown() {}

    /**
     * Shuts down the TaskManager, interrupting any running threads
     */
    default void shutdownNow() throws InterruptedException {}

    /**
     * Lets the caller supply the executor, so thread ownership stays with whoever built the
     * executor service.
     */
    interface TaskManagerFactory {
        /**
         * Creates a TaskManager
         * @param executor Executor service provided by the caller to be used by the TaskManager
         * @return TaskManager that wraps the specified executor
         */
        TaskManager create(ExecutorService executor);
    }
}
