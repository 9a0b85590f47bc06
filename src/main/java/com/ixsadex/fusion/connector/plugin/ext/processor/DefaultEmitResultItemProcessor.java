/*
 * Adapts an EmitItemProcessor to the ItemProcessor interface by binding it to one
 * ProcessorProperties entry and an order index. process passes that entry along with each result,
 * and the lifecycle calls forward unchanged.
 */
package com.ixsadex.fusion.connector.plugin.ext.processor;

import com.ixsadex.fusion.connector.plugin.api.config.processor.ProcessorProperties;

import java.util.concurrent.TimeUnit;

/**
 * Thin adaptor for ItemProcessor to individualize the adapted EmitItemProcessor
 */
public class DefaultEmitResultItemProcessor implements ItemProcessor<EmitResult, EmitResult>
{
  private final EmitItemProcessor processor;
  private final ProcessorProperties properties;
  private final int order;

  private DefaultEmitResultItemProcessor(EmitItemProcessor processor, ProcessorProperties properties, int order) {
    this.processor = processor;
    this.properties = properties;
    this.order = order;
  }

  public static DefaultEmitResultItemProcessor create(EmitItemProcessor processor, ProcessorProperties properties, int order) {
    return new DefaultEmitResultItemProcessor(processor, properties, order);
  }

  @Override
  public EmitResult process(EmitResult emitResult) throws InterruptedException
  {
    return processor.process(emitResult, properties);
  }

  @Override
  public boolean isWorking()
  {
    return processor.isWorking();
  }

  @Override
  public void finish()
  {
    processor.finish();
  }

  @Override
  public void finish(long timeout, TimeUnit timeUnit)
  {
    processor.finish(timeout, timeUnit);
  }

  /**
   * The position assigned by the factory, counting from 0 in properties order.
   */
  public int getOrder()
  {
    return order;
  }
}
