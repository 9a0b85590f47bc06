/*
 * Holds the settings shared by stages that make remote calls and exposes each one under a fixed
 * JSON name. Subclasses pass their id up to StageConfig and get back final fields that are set
 * once in the constructor.
 */
package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.models.ConfigCallParams;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * Configuration shared by the stages that call a REST service: the call parameters, a debug flag
 * and whether the call leaves the remote side unchanged.
 */
public abstract class BaseRPCConfig extends StageConfig {
  private static final long serialVersionUID = 1L;

  @Annotations.SchemaProperty(title = "Call Parameters", required = true)
  protected final ConfigCallParams params;

  @Annotations.SchemaProperty(title = "Debug", description = "Log the calls and their responses.", defaultValue = "false",
      hints = "advanced")
  protected final boolean debug;

  @Annotations.SchemaProperty(title = "Call Has No Side Effects",
      description = "Set to true when the call changes nothing, so the stage also runs in simulated runs.",
      defaultValue = "false", hints = "advanced")
  protected final boolean hasNoSideEffects;

  protected BaseRPCConfig(String id, ConfigCallParams params, Boolean debug, Boolean hasNoSideEffects) {
    super(id);
    this.params = params;
    // A null flag, as when the JSON leaves it out, becomes false. Both booleans therefore start
    // off, matching the "false" defaults that their schema annotations declare.
    this.debug = debug != null && debug;
    this.hasNoSideEffects = hasNoSideEffects != null && hasNoSideEffects;
  }

  @JsonProperty("params")
  public ConfigCallParams getParams() {
    return params;
  }

  @JsonProperty("debug")
  public boolean isDebug() {
    return debug;
  }

  /**
   * The getter name has no "is" or "get" prefix, so the explicit JsonProperty is what ties it to
   * the "hasNoSideEffects" key.
   */
  @JsonProperty("hasNoSideEffects")
  public boolean hasNoSideEffects() {
    return hasNoSideEffects;
  }
}
