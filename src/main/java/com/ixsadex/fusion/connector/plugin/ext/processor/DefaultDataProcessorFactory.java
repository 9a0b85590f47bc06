/*
 * Builds the item processor chain from a fixed properties list: a content entry followed by an
 * access entry. Each entry's name selects an injected EmitItemProcessor provider. The processor is
 * wrapped in a DefaultEmitResultItemProcessor that carries the entry and its position.
 */
package com.ixsadex.fusion.connector.plugin.ext.processor;

import com.google.common.collect.Lists;
import com.google.inject.Provider;
import com.ixsadex.fusion.connector.plugin.api.config.processor.AccessProcessorProperties;
import com.ixsadex.fusion.connector.plugin.api.config.processor.ContentProcessorProperties;
import com.ixsadex.fusion.connector.plugin.api.config.processor.ProcessorConfigs;
import com.ixsadex.fusion.connector.plugin.api.config.processor.ProcessorProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javax.inject.Inject;

public class DefaultDataProcessorFactory implements DataProcessorFactory
{
  /**
   * Supplies the processor properties used to create the runtime processors.
   */
  public interface ProcessorConfig
  {
    List<ProcessorProperties> getProcessorProperties();
  }

  private final Map<String, Provider<EmitItemProcessor>> processors;
  private final ProcessorConfig processorConfig;

  /**
   * The list is built once per factory, and the lambda returns that same list on every call.
   */
  private static ProcessorConfig newProcessorConfig()
  {
    List<ProcessorProperties> processorProperties = Lists.newArrayList(
        new ContentProcessorProperties() {},
        new AccessProcessorProperties() {}
    );
    return () -> processorProperties;
  }

  @Inject
  public DefaultDataProcessorFactory(final Map<String, Provider<EmitItemProcessor>> processors)
  {
    this.processors = processors;
    this.processorConfig = newProcessorConfig();
  }

  @Override
  public List<ItemProcessor<EmitResult, EmitResult>> create(ProcessorConfigs config)
  {
    // Copies into a new ArrayList so the element type widens to ItemProcessor.
    return new ArrayList<>(createRuntimeProcessors(processorConfig.getProcessorProperties()));
  }

  private List<DefaultEmitResultItemProcessor> createRuntimeProcessors(final List<ProcessorProperties> processorProperties)
  {
    // Gives each processor its index in list order, so the content entry gets 0 and the access
    // entry gets 1.
    AtomicInteger order = new AtomicInteger();
    return processorProperties.stream()
        .map(processorProperty ->
            DefaultEmitResultItemProcessor.create(
                processors.get(processorProperty.name()).get(),
                processorProperty,
                order.getAndIncrement()
            )
        ).collect(Collectors.toList());
  }
}
