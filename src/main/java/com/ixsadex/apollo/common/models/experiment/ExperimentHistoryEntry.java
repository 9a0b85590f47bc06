/*
 * Pairs an experiment with the start and end dates of one run, for JSON exchange. The two-argument
 * constructor takes the dates from a metrics response when one is given, and otherwise falls back
 * to the experiment's own start date with no end. The three-argument constructor is the Jackson
 * entry point and stores all three values as given.
 */
package com.ixsadex.apollo.common.models.experiment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Date;
import java.util.Objects;

public class ExperimentHistoryEntry {

  private static final String EXPERIMENT_FIELD = "experiment";
  @Annotations.SchemaProperty(name = EXPERIMENT_FIELD, title = "Experiment")
  final Experiment experiment;
  
  private static final String EXPERIMENT_START_DATE = "experimentStartDate";
  @JsonProperty(EXPERIMENT_START_DATE)
  private final Date experimentStart;

  private static final String EXPERIMENT_END_DATE = "experimentEndDate";
  @JsonProperty(EXPERIMENT_END_DATE)
  private final Date experimentEnd;
  
  /**
   * With null metrics the experiment must be non-null, since its start date is read; when metrics
   * are present the experiment may be null and is stored as is.
   */
  public ExperimentHistoryEntry(Experiment experiment, ExperimentMetricResponse metrics) {
    this.experiment = experiment;
    if (metrics != null) {
      this.experimentStart = metrics.getExperimentStart();
      this.experimentEnd = metrics.getExperimentEnd();
    } else {
      this.experimentStart = experiment.getStartedDate();
      this.experimentEnd = null;
    }
  }
  
  @JsonCreator
  public ExperimentHistoryEntry(@JsonProperty(EXPERIMENT_FIELD) Experiment experiment, 
                                Date experimentStart, Date experimentEnd) {
    this.experiment = experiment;
    this.experimentStart = experimentStart;
    this.experimentEnd = experimentEnd;
  }

  public Date getExperimentStart() {
    return experimentStart;
  }

  public Date getExperimentEnd() {
    return experimentEnd;
  }

  @JsonProperty(EXPERIMENT_FIELD)
  public Experiment getExperiment() {
    return experiment;
  }

  /**
   * Only the experiment is printed, not the two dates.
   */
  @Override
  public String toString() {
    return "ExperimentHistoryEntry{" +
        "experiment=" + experiment +
        '}';
  }

  /**
   * Equal only when experiment, start date and end date all match, with null matching only null;
   * hashCode hashes the same three fields, so equal entries hash alike.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof ExperimentHistoryEntry))
      return false;
    ExperimentHistoryEntry that = (ExperimentHistoryEntry) o;
    return Objects.equals(experiment, that.experiment) && Objects.equals(experimentStart, that.experimentStart)
        && Objects.equals(experimentEnd, that.experimentEnd);
  }

  @Override
  public int hashCode() {
    return Objects.hash(experiment, experimentStart, experimentEnd);
  }
}
