/*
 * Describes one experiment variant as an immutable value for JSON mapping and Java serialization:
 * an id, a display name, a collection, a query pipeline, extra query parameters and a traffic
 * weight. The constructor passes the id through Experiment.setOrCreateId and turns params into a
 * non-null immutable list. getCompoundVariantID joins the experiment id and the variant id with a
 * colon, and extractVariantID splits a compound id at its first colon.
 */
package com.ixsadex.apollo.common.models.experiment;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.pipeline.query.config.ParamAndValue;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A variant within an experiment.
 */
public class ExperimentVariant implements Serializable {

  /**
   * A fixed serialVersionUID keeps previously serialized variants readable after compatible
   * changes to this class; changing it makes Java deserialization reject older streams.
   */
  private static final long serialVersionUID = -3960184575881478627L;

  public static final String COLLECTION_NAME_FIELD = "collection";
  protected static final String PIPELINE_FIELD = "queryPipeline";
  protected static final String PARAMS_FIELD = "params";

  private static final String TRAFFIC_FIELD = "weight";

  /**
   * This is the ID of the experiment variant within the scope of the experiment,
   * NOT the 'compound' ID that you get by combining experiment id and variant id as returned by
   * {@link #getCompoundVariantID(String)}
   */
  @JsonProperty("id")
  @Annotations.SchemaProperty(name = "id", title = "Variant id", hints = "hidden")
  @Annotations.StringProperty(pattern = "^[A-Za-z0-9_\\-]+$", maxLength = 128)
  private final String id;

  @JsonProperty("name")
  @Annotations.SchemaProperty(name = "name", title = "Name")
  private final String name;

  @Annotations.SchemaProperty(name = PIPELINE_FIELD, title = "Query Pipeline")
  @JsonProperty(PIPELINE_FIELD)
  private final String pipeline;

  @Annotations.SchemaProperty(name = PARAMS_FIELD, title = "Query Params", description = "URL parameters to add to queries using this variant")
  @JsonProperty(PARAMS_FIELD)
  private final List<ParamAndValue> params;

  @Annotations.SchemaProperty(name = COLLECTION_NAME_FIELD, title = "Collection")
  @JsonProperty(COLLECTION_NAME_FIELD)
  private final String collectionName;

  /**
   * Stored exactly as passed, null included; the 0.01 minimum and the 1.0 default are declared
   * only in the schema annotations.
   */
  @JsonProperty(TRAFFIC_FIELD)
  @Annotations.NumberProperty(minimum = 0.01d)
  @Annotations.SchemaProperty(name = TRAFFIC_FIELD, title = "Weight", description = "Proportion of traffic to send to this variant. Higher values mean proportionally more traffic will be routed to this variant", defaultValue = "1.0")
  private final Double traffic;

  public ExperimentVariant(@JsonProperty("id") String id,
                           @JsonProperty("name") String name,
                           @JsonProperty(COLLECTION_NAME_FIELD) String collectionName,
                           @JsonProperty(PIPELINE_FIELD) String pipeline,
                           @JsonProperty(PARAMS_FIELD) List<ParamAndValue> params,
                           @JsonProperty(TRAFFIC_FIELD) Double traffic) {
    // The stored id is whatever Experiment.setOrCreateId returns for the given id, and getId,
    // equals and hashCode all use that value rather than the argument.
    this.id = Experiment.setOrCreateId(id);
    
    this.name = name;
    this.collectionName = collectionName;
    this.pipeline = pipeline;
    // Params are copied into an immutable list, so later changes to the caller's list do not show
    // through; null becomes an empty list, and a null element makes the Guava copy throw
    // NullPointerException.
    if (params != null) {
      this.params = ImmutableList.copyOf(params);
    } else {
      this.params = Collections.emptyList();
    }
    this.traffic = traffic;
  }

  @JsonProperty("id")
  public String getId() {
    return id;
  }

  @JsonProperty("name")
  public String getName() {
    return name;
  }

  @JsonProperty(COLLECTION_NAME_FIELD)
  public String getCollectionName() {
    return collectionName;
  }

  @JsonProperty(PIPELINE_FIELD)
  public String getPipeline() {
    return pipeline;
  }

  @JsonProperty(PARAMS_FIELD)
  public List<ParamAndValue> getParams() {
    return params;
  }

  @JsonProperty(TRAFFIC_FIELD)
  public Double getTraffic() {
    return traffic;
  }

  /**
   * Compares all six fields, with null equal only to null; params compare as lists, so element
   * order matters.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (!(o instanceof ExperimentVariant))
      return false;

    ExperimentVariant that = (ExperimentVariant) o;

    if (id != null ? !id.equals(that.id) : that.id != null)
      return false;
    if (name != null ? !name.equals(that.name) : that.name != null)
      return false;
    if (collectionName != null ? !collectionName.equals(that.collectionName) : that.collectionName != null)
      return false;
    if (pipeline != null ? !pipeline.equals(that.pipeline) : that.pipeline != null)
      return false;
    if (params != null ? !params.equals(that.params) : that.params != null)
      return false;
    return traffic != null ? traffic.equals(that.traffic) : that.traffic == null;

  }

  /**
   * Folds the same six fields with the 31 multiplier, in the order equals checks them and with
   * null counting as 0, so equal variants always hash alike.
   */
  @Override
  public int hashCode() {
    int result = id != null ? id.hashCode() : 0;
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (collectionName != null ? collectionName.hashCode() : 0);
    result = 31 * result + (pipeline != null ? pipeline.hashCode() : 0);
    result = 31 * result + (params != null ? params.hashCode() : 0);
    result = 31 * result + (traffic != null ? traffic.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ExperimentVariant{" +
        "id='" + id + '\'' +
        ", name='" + name + '\'' +
        ", collectionName='" + collectionName + '\'' +
        ", pipeline='" + pipeline + '\'' +
        ", params=" + params +
        ", traffic=" + traffic +
        '}';
  }

  /**
   * Use this to get a globally unique variant ID across the system by combining the
   * experiment ID with the variant ID
   * @param experimentId - the experiment's ID
   * @return the ':' separated combination of the experiment ID and variant ID
   */
  @JsonIgnore
  public String getCompoundVariantID(String experimentId) {
    // Joins the two ids with a colon: experiment exp1 and variant v2 give exp1:v2, and string
    // concatenation turns a null experimentId into the text null, giving null:v2.
    return experimentId+":"+id;
  }

  /**
   * Compiled once and shared, so every extract call reuses the same colon pattern.
   */
  private static final Pattern COMPOUND_ID_PATTERN = Pattern.compile(":");
  
  /**
   * Version that extracts the variantID from a globally unique compound ID generated
   * by {@link #getCompoundVariantID(String)}
   * @param compoundVariantId the compound variant ID
   * @return the actual variant id
   */
  @JsonIgnore
  public static String extractVariantID(String compoundVariantId) {
    // A limit of 2 splits only at the first colon: exp1:v2 returns v2, while exp1:v2:x returns
    // v2:x. With a positive limit a trailing empty piece is kept, so exp1: returns an empty
    // string.
    String[] split = COMPOUND_ID_PATTERN.split(compoundVariantId, 2);
    // Fewer than two pieces means the input had no colon, as with exp1 alone, which is rejected.
    if (split.length < 2) 
      throw new IllegalArgumentException("id '"+compoundVariantId+"' is not a valid compound variant ID (expected something in the form 'experiment-id:variant-id'");
    return split[1];
  }
}
