/*
 * Immutable pair of an enabled flag and an async id, built by Jackson through the annotated
 * constructor and compared field by field with null-safe checks.
 */
package com.ixsadex.apollo.pipeline.async;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Objects;

public class AsyncStageConfig {

  /**
   * Boxed, so a missing JSON value stays null rather than false;
   * AbstractAsyncStageConfig.isAsyncEnabled treats null as disabled, which matches the schema
   * default.
   */
  @Annotations.SchemaProperty(title = "Enable Async Execution", required = true, description = "Run the expensive data loading or processing part of this stage in a separate thread allowing the pipeline" +
                                                                                     " to continue executing. The results of this asynchronous execution can be merged into the pipeline request" +
                                                                                     " using a downstream \"Merge Async Results\" stage.", defaultValue = "false")
  private final Boolean enabled;

  /**
   * Stored exactly as given, null included; the constructor does not check it.
   */
  @Annotations.SchemaProperty(title = "Async ID", required = true, description = "A unique value to use as reference in downstream \"Merge Async Results\" stages.")
  private final String asyncId;

  @JsonCreator
  public AsyncStageConfig(@JsonProperty("enabled") Boolean enabled, @JsonProperty("asyncId") String asyncId) {
    this.enabled = enabled;
    this.asyncId = asyncId;
  }

  @JsonProperty("enabled")
  public Boolean isEnabled() {
    return enabled;
  }

  @JsonProperty("asyncId")
  public String getAsyncId() {
    return asyncId;
  }

  /**
   * Uses Objects.equals, so two configs with both fields null are equal and no
   * NullPointerException arises.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    AsyncStageConfig that = (AsyncStageConfig) o;
    return Objects.equals(enabled, that.enabled) &&
        Objects.equals(asyncId, that.asyncId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(enabled, asyncId);
  }

  @Override
  public String toString() {
    return "AsyncStageConfig{" +
        "enabled=" + enabled +
        ", asyncId='" + asyncId + '\'' +
        '}';
  }
}
