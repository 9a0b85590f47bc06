/*
 * Base for stages whose work can be switched to asynchronous execution, adding an optional
 * AsyncStageConfig to the common stage settings.
 */
package com.ixsadex.apollo.pipeline.async;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

public abstract class AbstractAsyncStageConfig extends StageConfig {

  @Annotations.SchemaProperty(title = "Asynchronous Execution Config")
  private final AsyncStageConfig asyncConfig;

  protected AbstractAsyncStageConfig(String id, AsyncStageConfig asyncConfig) {
    super(id);
    this.asyncConfig = asyncConfig;
  }

  @JsonProperty("asyncConfig")
  public AsyncStageConfig getAsyncConfig() {
    return asyncConfig;
  }

  @JsonIgnore
  public boolean isAsyncEnabled() {
    return asyncConfig != null && Boolean.TRUE.equals(asyncConfig.isEnabled());
  }
}
