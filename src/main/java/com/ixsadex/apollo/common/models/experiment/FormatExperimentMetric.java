package com.ixsadex.apollo.common.models.experiment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * An experiment metric that uses a template to generate the SQL query.
 */
public abstract class FormatExperimentMetric extends ExperimentMetric {

  /**
   * The binary flag is passed straight to ExperimentMetric. Subclasses may fix it instead of
   * taking it from JSON, as MeanReciprocalRankExperimentMetric does with false.
   */
  @JsonCreator
  public FormatExperimentMetric(@JsonProperty("name") String name,
                                @JsonProperty("description") String description,
                                @JsonProperty("jobId") String jobId,
                                @JsonProperty("binary") Boolean binaryValue,
                                @JsonProperty("primary") Boolean primary) {
    super(name, description, jobId, binaryValue, primary);
  }

  /**
   * Builds the SQL query template for this metric. See implementations of this class for details.
   * 
   * @return the query template as a string
   */
  public abstract String getTemplate();

  /**
   * Answers the notes for this experiment metric, useful for documentation.
   * @return the notes for this metric
   */
  public abstract String getNotes();
}
