/*
 * Carries the outcome of a Spark data source job: a config id, a run id, a document count, an
 * error, and any number of extra properties. Jackson builds it through the annotated constructor
 * and sends every other JSON key to addAdditionalProperty. That method refuses keys matching the
 * reserved names, which are collected once by reflection from this class's JsonProperty
 * annotations. The any-getter writes extra properties flat beside the named fields. Equality and
 * hashing cover all five fields, so results with different extra maps are unequal.
 */
package com.ixsadex.apollo.spark;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;

import java.lang.reflect.AccessibleObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.reflections.ReflectionUtils;

/**
 * Class to transfer results of a spark DataSource job.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SparkJobResult {

  public static final String ERROR = "exception";
  public static final String JOB_CONFIG_ID = "jobConfigId";
  public static final String JOB_RUN_ID = "jobRunId";

  /**
   * Unlike the other key names this one is private, yet it is still reserved because the field and
   * getter carry it.
   */
  private static final String DOCS_WRITTEN = "docsWritten";

  @JsonProperty(JOB_RUN_ID)
  private final String jobRunId;

  @JsonProperty(JOB_CONFIG_ID)
  private final String jobConfigId;

  /**
   * This NON_NULL rule replaces the class-level NON_EMPTY rule for this field, so the count is
   * written whenever it is not null.
   */
  @JsonProperty(DOCS_WRITTEN)
  @JsonInclude(JsonInclude.Include.NON_NULL)
  private final Long docsWritten;

  @JsonProperty(ERROR)
  private final JobExecutionError error;

  /**
   * Only addAdditionalProperty checks keys against the reserved names; the getter returns this
   * same map, so entries put into it directly are not checked.
   */
  protected final Map<String, Object> additionalProperties = new HashMap<>();

  @JsonCreator
  public SparkJobResult(
      @JsonProperty(JOB_CONFIG_ID)
          String jobConfigId,
      @JsonProperty(JOB_RUN_ID)
          String jobRunId,
      @JsonProperty(DOCS_WRITTEN)
          Long docsWritten,
      @JsonProperty(ERROR)
          JobExecutionError error) {
    this.jobConfigId = jobConfigId;
    this.jobRunId = jobRunId;
    this.docsWritten = docsWritten;
    this.error = error;
  }

  public SparkJobResult(String jobConfigId,
                        String jobRunId,
                        Long docsWritten) {
    // Use this form for a run without an error; the error stays null and is left out of the JSON.
    this(jobConfigId, jobRunId, docsWritten, null);
  }

  @JsonProperty(JOB_RUN_ID)
  public String getJobRunId() {
    return jobRunId;
  }

  @JsonProperty(JOB_CONFIG_ID)
  public String getJobConfigId() {
    return jobConfigId;
  }

  @JsonProperty(ERROR)
  public JobExecutionError getError() {
    return error;
  }

  @JsonProperty(DOCS_WRITTEN)
  public Long getDocsWritten() {
    return docsWritten;
  }

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties() {
    return this.additionalProperties;
  }

  @JsonAnySetter
  public void addAdditionalProperty(String key, Object value) {
    // For example, a key "docsWritten" throws here with the full reserved list in the message,
    // while a key such as "recordsRead" is stored.
    if(allFieldNames.get().contains(key))
      throw new IllegalArgumentException("Cannot set a custom field named '"+key+"', that is reserved field name for Spark job results. Reserved names are: "+allFieldNames.get());
    this.additionalProperties.put(key, value);
  }

  /**
   * Keeps only members that carry JsonProperty and returns their values; a name used on both a
   * field and its getter appears once in the Set.
   */
  private static Set<String> getJsonPropertyNames(Stream<? extends AccessibleObject> stream) {
    return stream
            .filter(m -> (m != null) && m.isAnnotationPresent(JsonProperty.class))
            .map(m -> m.<JsonProperty>getAnnotation(JsonProperty.class))
            .filter(Objects::nonNull)
            .map(JsonProperty::value)
            .collect(Collectors.toSet());
  }

  /**
   * Memoized, so the reflection scan of all methods and fields of SparkJobResult and its
   * supertypes runs on the first get and is reused after that. The set ends up as jobRunId,
   * jobConfigId, docsWritten and exception. Only SparkJobResult.class is scanned, so names
   * declared only in a subclass are not reserved.
   */
  protected static Supplier<Set<String>> allFieldNames = Suppliers.memoize(() -> {
    Set<String> set = new HashSet<>();
    set.addAll(getJsonPropertyNames(ReflectionUtils.getAllMethods(SparkJobResult.class).stream()));
    set.addAll(getJsonPropertyNames(ReflectionUtils.getAllFields(SparkJobResult.class).stream()));
    return set;
  });

  @Override
  public String toString() {
    return "SparkJobResult{" +
            "jobRunId='" + jobRunId + '\'' +
            ", jobConfigId='" + jobConfigId + '\'' +
            ", docsWritten=" + docsWritten +
            ", error=" + error +
            ", additionalProperties=" + additionalProperties +
            '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SparkJobResult)) {
      return false;
    }
    SparkJobResult that = (SparkJobResult) o;
    return Objects.equals(jobRunId, that.jobRunId) &&
            Objects.equals(jobConfigId, that.jobConfigId) &&
            Objects.equals(docsWritten, that.docsWritten) &&
            Objects.equals(error, that.error) &&
            Objects.equals(additionalProperties, that.additionalProperties);
  }

  @Override
  public int hashCode() {
    return Objects.hash(jobRunId, jobConfigId, docsWritten, error, additionalProperties);
  }
}
