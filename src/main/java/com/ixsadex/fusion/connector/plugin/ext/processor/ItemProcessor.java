package com.ixsadex.fusion.connector.plugin.ext.processor;

import java.util.concurrent.TimeUnit;

/**
 * ItemProcessorController chains implementations, passing each output to the next processor, and
 * calls isWorking and finish on every processor.
 */
public interface ItemProcessor<I, O> {

    /**
     * Process input item.<br/>
     * It can be either blocking function or asynchronous function.<br/>
     * In case if item fully processed, it must return input item.<br/>
     * In case if item partially processed, it must return new item.<br/>
     * In case if item is filtered, it must return null.<br/>
     *
     * @param input item to process.
     * @return processed item.
     * @throws InterruptedException in case if processing was interrupted.
     */
    O process(I input) throws InterruptedException;

    /**
     * @return true in case if it's possible to process item at any moment of time or asynchronous function
     */
    boolean isWorking();

    /**
     * Stops asynchronous function and cleanup state.
     */
    void finish();

    /**
     * Stops asynchronous function and cleanup state.
     *
     * @param timeout time to wait.
     * @param unit    unit of time.
     */
    void finish(long timeout, TimeUnit unit);
}
