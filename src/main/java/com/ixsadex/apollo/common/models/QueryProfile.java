/*
 * Holds a named query profile: the pipeline, collection, search handler and extra URL parameters
 * to apply to queries, plus an optional experiment reference. Instances are immutable and built by
 * Jackson from JSON through the annotated constructor, with the same key constants used by the
 * schema annotations, the constructor and the getters. The nested ExperimentReference pairs an
 * experiment id with the share of traffic placed in it. Both classes define value equality and
 * hashing over all their fields, treating nulls as equal to nulls.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.pipeline.query.config.ParamAndValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

/**
 * A collection of request parameters to apply to a given query
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class QueryProfile implements Entity {
  /**
   * Public, and also the JSON key of ExperimentReference's id, so both objects use "id".
   */
  public final static String ID_FIELD = "id";

  /**
   * Each key appears in the schema annotation, the creator parameter and the getter, so changing
   * one constant renames the property in all three places.
   */
  private static final String PIPELINE_FIELD = "queryPipeline";
  private static final String COLLECTION_FIELD = "collection";
  private static final String SEARCH_HANDLER_FIELD = "searchHandler";
  private static final String EXPERIMENT_FIELD = "experiment";
  private static final String PARAMS_FIELD = "params";

  /**
   * The schema limits ids to letters, digits, underscore and hyphen, at most 128 characters; the
   * constructor itself does not check this.
   */
  @Annotations.SchemaProperty(
      name = ID_FIELD,
      title = "Query Profile ID",
      required = true)
  @Annotations.StringProperty(maxLength = 128, pattern = "^[A-Za-z0-9_\\-]+$")
  private final String id;

  @Annotations.SchemaProperty(
      name = PIPELINE_FIELD,
      title = "Query Pipeline",
      required = true)
  private final String pipelineId;

  @Annotations.SchemaProperty(
      name = COLLECTION_FIELD,
      title = "Collection",
      required = true)
  private final String collectionId;

  /**
   * The "select" default lives only in the schema; the constructor stores null when the key is
   * absent.
   */
  @Annotations.SchemaProperty(
      name = SEARCH_HANDLER_FIELD,
      title = "Search Handler",
      required = false,
      defaultValue = "select")
  private final String handler;

  @Annotations.SchemaProperty(
      name = PARAMS_FIELD,
      title = "Query Params",
      description = "URL parameters to add to queries using this query profile")
  @JsonProperty(PARAMS_FIELD)
  private final List<ParamAndValue> params;

  /**
   * Optional; a null value is left out of the JSON because of NON_EMPTY, as is an empty params
   * list.
   */
  @Annotations.SchemaProperty(
      name = EXPERIMENT_FIELD,
      title = "Experiment Reference",
      description = "If set, the profile will use the provided experiment to randomly assign users to different variants.")
  @JsonProperty(EXPERIMENT_FIELD)
  private final ExperimentReference experimentReference;

  /**
   * Stores every argument as given, nulls included, and keeps the list reference passed in rather
   * than a copy of it.
   */
  @JsonCreator
  public QueryProfile(@JsonProperty(ID_FIELD) String id,
                      @JsonProperty(PIPELINE_FIELD) String pipelineId,
                      @JsonProperty(COLLECTION_FIELD) String collectionId,
                      @JsonProperty(SEARCH_HANDLER_FIELD) String handler,
                      @JsonProperty(PARAMS_FIELD) List<ParamAndValue> params,
                      @JsonProperty(EXPERIMENT_FIELD) ExperimentReference experimentReference) {
    this.id = id;
    this.pipelineId = pipelineId;
    this.collectionId = collectionId;
    this.handler = handler;
    this.params = params;
    this.experimentReference = experimentReference;
  }

  @Override
  @JsonProperty(ID_FIELD)
  public String getId() {
    return id;
  }

  @JsonProperty(PIPELINE_FIELD)
  public String getPipelineId() {
    return pipelineId;
  }

  @JsonProperty(COLLECTION_FIELD)
  public String getCollectionId() {
    return collectionId;
  }

  @JsonProperty(SEARCH_HANDLER_FIELD)
  public String getHandler() {
    return handler;
  }

  @JsonProperty(PARAMS_FIELD)
  public List<ParamAndValue> getParams() {
    return params;
  }

  @JsonProperty(EXPERIMENT_FIELD)
  public ExperimentReference getExperimentReference() {
    return experimentReference;
  }

  @Override
  public String toString() {
    return "QueryProfile{" +
        "id='" + id + '\'' +
        ", pipelineId='" + pipelineId + '\'' +
        ", collectionId='" + collectionId + '\'' +
        ", handler='" + handler + '\'' +
        ", params=" + params +
        ", experimentReference=" + experimentReference +
        '}';
  }

  /**
   * Null-safe comparison of all six fields; two profiles whose fields are all null are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof QueryProfile)) return false;

    QueryProfile that = (QueryProfile) o;

    if (id != null ? !id.equals(that.id) : that.id != null) return false;
    if (pipelineId != null ? !pipelineId.equals(that.pipelineId) : that.pipelineId != null) return false;
    if (collectionId != null ? !collectionId.equals(that.collectionId) : that.collectionId != null) return false;
    if (handler != null ? !handler.equals(that.handler) : that.handler != null) return false;
    if (params != null ? !params.equals(that.params) : that.params != null) return false;
    return experimentReference != null ? experimentReference.equals(that.experimentReference) : that.experimentReference == null;

  }

  /**
   * Uses the same six fields as equals, with 0 for a null, so equal profiles hash alike.
   */
  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (pipelineId != null ? pipelineId.hashCode() : 0);
    result = 31 * result + (collectionId != null ? collectionId.hashCode() : 0);
    result = 31 * result + (handler != null ? handler.hashCode() : 0);
    result = 31 * result + (params != null ? params.hashCode() : 0);
    result = 31 * result + (experimentReference != null ? experimentReference.hashCode() : 0);
    return result;
  }

  /**
   * Serialized as an object with keys "id" and "percentOfTraffic".
   */
  public static class ExperimentReference {
    public static final String PERCENT_OF_TRAFFIC_FIELD = "percentOfTraffic";

    @Annotations.SchemaProperty(
        name = ID_FIELD,
        title = "Experiment ID",
        required = true)
    @Annotations.StringProperty(
        pattern = "^[A-Za-z0-9_\\-]+$",
        maxLength = 128
    )
    private final String experimentId;

    /**
     * The 0.001 to 100 range and the default of 100 are stated only in the schema; the constructor
     * keeps null or any other value unchanged.
     */
    @JsonProperty(PERCENT_OF_TRAFFIC_FIELD)
    @Annotations.NumberProperty(
        minimum = 0.001,
        maximum = 100
    )
    @Annotations.SchemaProperty(
        name = PERCENT_OF_TRAFFIC_FIELD,
        title = "Percent of Traffic to Include In Experiment",
        description = "The percent of traffic to include in the experiment (if present)",
        defaultValue = "100")
    private final Double percentOfTrafficInExperiment;

    @JsonCreator
    public ExperimentReference(@JsonProperty(ID_FIELD) String experimentId, @JsonProperty(PERCENT_OF_TRAFFIC_FIELD) Double percentOfTraffic) {
      this.experimentId = experimentId;
      this.percentOfTrafficInExperiment = percentOfTraffic;
    }

    @JsonProperty(ID_FIELD)
    public String getExperimentId() {
      return experimentId;
    }

    @JsonProperty(PERCENT_OF_TRAFFIC_FIELD)
    public Double getPercentOfTrafficInExperiment() {
      return percentOfTrafficInExperiment;
    }

    /**
     * Compares id and percentage with null-safe checks; Double.equals treats 50.0 and 50.0 as
     * equal but 0.0 and -0.0 as different.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof ExperimentReference)) return false;

      ExperimentReference that = (ExperimentReference) o;

      if (experimentId != null ? !experimentId.equals(that.experimentId) : that.experimentId != null) return false;
      return percentOfTrafficInExperiment != null ? percentOfTrafficInExperiment.equals(that.percentOfTrafficInExperiment) : that.percentOfTrafficInExperiment == null;

    }

    /**
     * Combines the same two fields as equals, with 0 for nulls.
     */
    @Override
    public int hashCode() {
      int result = experimentId != null ? experimentId.hashCode() : 0;
      result = 31 * result + (percentOfTrafficInExperiment != null ? percentOfTrafficInExperiment.hashCode() : 0);
      return result;
    }

    @Override
    public String toString() {
      return "ExperimentReference{" +
          "experimentId='" + experimentId + '\'' +
          ", percentOfTrafficInExperiment=" + percentOfTrafficInExperiment +
          '}';
    }
  }
}
