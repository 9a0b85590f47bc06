package com.ixsadex.apollo.common.models.experiment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A metric an experiment measures, by type and name. Borrowed minimal form (owner: apollo.common).
 */
public class ExperimentMetric {
  private final String type;
  private String name;

  @JsonCreator
  public ExperimentMetric(@JsonProperty("type") String type, @JsonProperty("name") String name) {
    this.type = type;
    this.name = name;
  }

  @JsonProperty("type")
  public String getType() {
    return type;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
