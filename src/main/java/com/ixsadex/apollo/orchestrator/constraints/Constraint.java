/*
 * Base type for constraints that are read and written as JSON, where Jackson picks one of five
 * concrete subclasses from a "type" property such as "ensure-object". Every constraint carries an
 * ID and a list of query parameter pairs. The constructor normalizes that list so it is never
 * null, and equality and hashing look at those two values only. QueryParam holds a single
 * param/value pair that Jackson binds through its creator constructor.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.Collections;
import java.util.List;

/**
 * Jackson writes the subclass name into a "type" property beside the other fields and reads it
 * back to choose the class, so renaming a name here changes the JSON form of stored constraints.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({
  @JsonSubTypes.Type(value = EnsureObjectConstraint.class, name = "ensure-object"),
  @JsonSubTypes.Type(value = EnsureLinkConstraint.class, name = "ensure-link"),
  @JsonSubTypes.Type(value = ObjectNonExistenceConstraint.class, name = "object-non-existence"),
  @JsonSubTypes.Type(value = EnsureCollectionFeatureConstraint.class, name = "ensure-feature"),
  @JsonSubTypes.Type(value = EnsureJobScheduleConstraint.class, name = "ensure-schedule")
})
public abstract class Constraint implements Entity {
  // Shared immutable empty list for subclasses that have no query parameters.
  public static final List<QueryParam> NO_PARAMS = Collections.emptyList();

  @Annotations.SchemaProperty(title = "ID", required = true)
  private final String id;
  @Annotations.SchemaProperty(title = "Query Params")
  private final List<QueryParam> queryParams;

  protected Constraint(
    String id,
    List<QueryParam> queryParams
  ) {
    this.id = id;
    // A null list becomes an empty list, and any other list is copied into an immutable list. As a
    // result, later changes to the caller's list never reach the constraint, and getQueryParams
    // never returns null. Guava's ImmutableList.copyOf rejects null elements with a
    // NullPointerException, so a list that contains null fails at construction.
    if (queryParams == null) {
      this.queryParams = Collections.emptyList();
    } else {
      this.queryParams = ImmutableList.copyOf(queryParams);
    }
  }

  @Override
  @JsonProperty("id")
  public final String getId() {
    return id;
  }

  @JsonProperty("queryParams")
  public final List<QueryParam> getQueryParams() {
    return queryParams;
  }

  // Kept out of the JSON body. The "type" property in JSON comes from the type-info annotation on
  // the class.
  @JsonIgnore
  public abstract String getType();

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // instanceof admits any Constraint subclass, and only ID and query params are compared. Two
    // constraints of different subclasses with equal ID and params are therefore equal, and
    // subclass fields take no part.
    if (!(o instanceof Constraint)) return false;

    Constraint that = (Constraint) o;

    if (getId() != null ? !getId().equals(that.getId()) : that.getId() != null) return false;
    return getQueryParams() != null ? getQueryParams().equals(that.getQueryParams()) : that.getQueryParams() == null;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals with the usual 31 multiplier, so equal constraints hash
    // alike. A null ID counts as 0.
    int result = getId() != null ? getId().hashCode() : 0;
    result = 31 * result + (getQueryParams() != null ? getQueryParams().hashCode() : 0);
    return result;
  }

  public static class QueryParam {
    @Annotations.SchemaProperty(title = "Query Param", required = true)
    private final String param;

    @Annotations.SchemaProperty(title = "Value", required = true)
    private final String value;

    @JsonCreator
    public QueryParam(@JsonProperty("param") String param,
                      @JsonProperty("value") String value) {
      this.param = param;
      this.value = value;
    }

    @JsonProperty("param")
    public String getParam() {
      return param;
    }

    @JsonProperty("value")
    public String getValue() {
      return value;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      // Unlike Constraint, this requires the exact same runtime class. Both strings are then
      // compared null-safely.
      if (o == null || getClass() != o.getClass()) return false;

      QueryParam that = (QueryParam) o;

      if (param != null ? !param.equals(that.param) : that.param != null) return false;
      return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
      int result = param != null ? param.hashCode() : 0;
      result = 31 * result + (value != null ? value.hashCode() : 0);
      return result;
    }
  }
}
