package com.ixsadex.apollo.pipeline.index.config.extract;

import com.ixsadex.apollo.pipeline.StageConfig;

import java.util.List;

/**
 * Configuration of an entity extraction stage: the rules it applies to the document's fields.
 */
public abstract class ExtractionStageConfig<R extends ExtractionRule> extends StageConfig {
  private static final long serialVersionUID = 1L;

  protected ExtractionStageConfig(String id) {
    super(id);
  }

  public abstract List<R> getRules();
}
