/*
 * Common base for regex stage configs; it only restricts rules to RegexRule subtypes.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

public abstract class RegexConfig<T extends RegexRule> extends ExtractionStageConfig<T> {
  public RegexConfig(String id) {
    super(id);
  }
}
