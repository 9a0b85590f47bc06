package com.ixsadex.apollo.agent.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import java.util.List;
import java.util.Map;

/**
 * Starts services, with configuration properties (full keys, e.g. "solr.port") laid over the base
 * configuration. With generateCommand set, the agent only returns each service's launch command.
 */
public class LaunchRequest extends BaseRequest {

  @JsonProperty("propertyOverrides")
  Map<String, String> propertyOverrides;

  @JsonProperty("generateCommand")
  boolean generateCommand;

  protected LaunchRequest() {
  }

  public LaunchRequest(Map<String, String> propertyOverrides, List<String> serviceNames) {
    this(propertyOverrides, serviceNames, false);
  }

  public LaunchRequest(Map<String, String> propertyOverrides, List<String> serviceNames, boolean generateCommand) {
    super(serviceNames);
    this.propertyOverrides = propertyOverrides;
    this.generateCommand = generateCommand;
  }

  public Map<String, String> getPropertyOverrides() {
    return propertyOverrides;
  }

  public boolean isGenerateCommand() {
    return generateCommand;
  }
}
