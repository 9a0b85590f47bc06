/*
 * Builds the ordered list of item processors applied to each emit result.
 */
package com.ixsadex.fusion.connector.plugin.ext.processor;

import com.ixsadex.fusion.connector.plugin.api.config.processor.ProcessorConfigs;

import java.util.List;

public interface DataProcessorFactory
{
  List<ItemProcessor<EmitResult, EmitResult>> create(ProcessorConfigs config);
}
