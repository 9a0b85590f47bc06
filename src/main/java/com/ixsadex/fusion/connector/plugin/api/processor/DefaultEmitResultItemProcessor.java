/*
 * Adapts an EmitItemProcessor to the ItemProcessor contract for EmitResult values, binding it to
 * one properties object built when the instance is created. create turns a raw data map into that
 * properties object once. Every process call then hands each result, plus those same properties,
 * to the wrapped processor, while isWorking and both finish variants pass straight through.
 */
package com.ixsadex.fusion.connector.plugin.api.processor;

import com.ixsadex.fusion.connector.plugin.api.message.fetcher.EmitResult;
import com.ixsadex.fusion.connector.plugin.api.processor.config.ProcessorProperties;
import com.ixsadex.fusion.schema.ModelGenerator;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class DefaultEmitResultItemProcessor implements ItemProcessor<EmitResult, EmitResult>
{
    private final EmitItemProcessor processor;
    private final ProcessorProperties properties;
    private final int order;

    /**
     * Private, so instances come only from create, which pairs the processor with properties built
     * for its own declared type.
     */
    private DefaultEmitResultItemProcessor(EmitItemProcessor processor, ProcessorProperties properties, int order)
    {
        this.processor = processor;
        this.properties = properties;
        this.order = order;
    }

    public static <T extends ProcessorProperties> DefaultEmitResultItemProcessor create(EmitItemProcessor<T> processor,
                                                                                        Class<T> iface, Map<String, Object> data,
                                                                                        int order)
    {
        // generate runs once per instance here, and process reuses its result on every call rather
        // than rebuilding it.
        return new DefaultEmitResultItemProcessor(processor, (ProcessorProperties) ModelGenerator.generate(iface, data), order);
    }

    @Override
    public EmitResult process(EmitResult emitResult)
    {
        return this.processor.process(emitResult, this.properties);
    }

    @Override
    public boolean isWorking()
    {
        return this.processor.isWorking();
    }

    @Override
    public void finish()
    {
        this.processor.finish();
    }

    @Override
    public void finish(long timeout, TimeUnit timeUnit)
    {
        this.processor.finish(timeout, timeUnit);
    }

    /**
     * Returns the order value given to create unchanged; nothing in this class compares or sorts
     * by it.
     */
    public int getOrder()
    {
        return this.order;
    }

}
