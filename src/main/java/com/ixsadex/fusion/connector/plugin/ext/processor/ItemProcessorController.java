/*
 * Runs a list of same-typed processors as a chain, feeding each output into the next, and reports
 * working when any processor does.
 */
package com.ixsadex.fusion.connector.plugin.ext.processor;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ItemProcessorController<T> {

    private final List<ItemProcessor<T, T>> processors;

    public ItemProcessorController(List<ItemProcessor<T, T>> processors) {
        this.processors = processors;
    }

    public boolean isWorking() {
        return processors.stream().anyMatch(ItemProcessor::isWorking);
    }

    public void finish() {
        processors.forEach(ItemProcessor::finish);
    }

    public void finish(long timeoutPerItem, TimeUnit timeUnit) {
        processors.forEach(it -> it.finish(timeoutPerItem, timeUnit));
    }

    public T process(T input) throws InterruptedException {
        T output = null;
        for (ItemProcessor<T, T> p : processors) {
            output = p.process(input);
            // A null result stops the chain: with A returning x and B returning null, C is skipped
            // and x is returned; an empty list returns the input unchanged.
            if (output == null) {
                return input;
            }
            input = output;
        }
        return output == null ? input : output;
    }
}
