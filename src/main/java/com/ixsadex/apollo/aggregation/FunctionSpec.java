package com.ixsadex.apollo.aggregation;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * One aggregate function of an aggregation: its type (e.g. "sum", "count", "decay"), the fields it
 * reads, the field it writes, whether it runs as a mapper on each event (before grouping), and its
 * own parameters. The hash code depends only on these values, so it is the same in every JVM.
 * Functions may turn their spec into a no-op by changing its type.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class FunctionSpec implements Serializable {
  private static final long serialVersionUID = 1L;

  @JsonProperty("type")
  public String type;

  @JsonProperty("sourceFields")
  public List<String> sourceFields;

  @JsonProperty("targetField")
  public String targetField;

  @JsonProperty("mapper")
  public boolean mapper;

  @JsonProperty("params")
  public Map<String, Object> params;

  public FunctionSpec(String type, List<String> sourceFields, String targetField) {
    this(type, sourceFields, targetField, false, null);
  }

  @JsonCreator
  public FunctionSpec(@JsonProperty("type") String type,
                      @JsonProperty("sourceFields") @JsonAlias("source") List<String> sourceFields,
                      @JsonProperty("targetField") @JsonAlias("target") String targetField,
                      @JsonProperty("mapper") boolean mapper,
                      @JsonProperty("params") Map<String, Object> params) {
    this.type = type;
    this.sourceFields = sourceFields == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(sourceFields));
    this.targetField = targetField;
    this.mapper = mapper;
    this.params = params == null ? Collections.emptyMap() : Collections.unmodifiableMap(new LinkedHashMap<>(params));
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof FunctionSpec)) return false;
    FunctionSpec that = (FunctionSpec) o;
    return mapper == that.mapper && Objects.equals(type, that.type) && Objects.equals(sourceFields, that.sourceFields)
        && Objects.equals(targetField, that.targetField) && Objects.equals(params, that.params);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, sourceFields, targetField, mapper, params);
  }

  @Override
  public String toString() {
    return "FunctionSpec [type=" + type + ", sourceFields=" + sourceFields + ", targetField=" + targetField
        + ", mapper=" + mapper + ", params=" + params + "]";
  }
}
