package com.ixsadex.apollo.pipeline.parse.internal;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.pipeline.parse.api.ParserStageConfig;

import java.util.Set;

/**
 * Builds the runtime parser of a parser stage configuration, by the configuration's type.
 */
public interface ParserFactory {
  RuntimeParser create(ParserStageConfig parserStageConfig);

  RuntimeParser create(ParserStageConfig parserStageConfig, MetricRegistry metricRegistry);

  Set<String> getParserTypes();

  Class<? extends ParserStageConfig> getConfigClass(String type);
}
