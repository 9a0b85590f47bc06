package com.ixsadex.fusion.connector.plugin.ext.processor;

import com.ixsadex.fusion.connector.plugin.api.config.processor.ProcessorProperties;

import java.util.concurrent.TimeUnit;

/**
 * Processes emit results using the supplied processor properties.
 */
public interface EmitItemProcessor
{
  /**
   * Process emitResult using supplied properties.
   * @param emitResult
   * @param properties
   * @return
   * @throws InterruptedException
   */
  EmitResult process(EmitResult emitResult, ProcessorProperties properties) throws InterruptedException;

  /**
   * This is reported upward through DataProcessorEventHandler.isWorking.
   */
  boolean isWorking();

  void finish();

  /**
   * The timed variant lets callers bound how long shutdown waits.
   */
  void finish(final long timeout, final TimeUnit timeUnit);

  boolean isFinished();

  boolean isFinishing();
}
