/*
 * Models an experiment bound to JSON and described by schema annotations: its id, variants,
 * metrics, signals collection, traffic flag, enabled flag and run state. The constructor fills in
 * missing values. It generates an id, infers the signals collection when all variants name the
 * same collection, defaults enabled to true and traffic adjustment to false, and stores variants
 * and metrics as immutable copies. Duplicate metric names are renamed in place on the metric
 * objects passed in. Helper methods read the user id from request parameters and find a metric by
 * type.
 */
package com.ixsadex.apollo.common.models.experiment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.util.UUIDUtils;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.ws.rs.core.MultivaluedMap;

public class Experiment implements Entity, Serializable {

  /**
   * Fixed so that serialized instances keep matching this class across compatible changes.
   */
  private static final long serialVersionUID = 2342463912237163398L;

  /**
   * Property names shared by the JSON bindings and schema annotations below.
   */
  public static final String ID_FIELD = "id";
  public static final String NAME_FIELD = "name";
  public static final String DESCRIPTION_FIELD = "description";

  public static final String UNIQUE_ID_FIELD = "uniqueIdParameter";
  public static final String VARIANT_FIELD = "variants";
  public static final String METRICS_FIELD = "metrics";
  public static final String ENABLED_FIELD = "enabled";
  public static final String RUN_ID_FIELD = "runId";
  public static final String STARTED_FIELD = "startTimestamp";

  public static final String SIGNALS_COLLECTION = "baseSignalsCollection";
  public static final String AUTOMATICALLY_ADJUST_TRAFFIC_FIELD = "automaticallyAdjustTraffic";

  @Annotations.SchemaProperty(name = Experiment.ID_FIELD, title = "ID", required = true)
  @Annotations.StringProperty(pattern = "^[A-Za-z0-9_\\-]+$", maxLength = 128)
  @JsonProperty(Experiment.ID_FIELD)
  private final String id;

  @Annotations.SchemaProperty(name = Experiment.DESCRIPTION_FIELD, title = "Description")
  @JsonProperty(DESCRIPTION_FIELD)
  private final String description;

  /**
   * The constructor stores this as given; the "userId" default appears only in the schema.
   */
  @JsonProperty(Experiment.UNIQUE_ID_FIELD)
  @Annotations.SchemaProperty(name = Experiment.UNIQUE_ID_FIELD, title = "Unique ID Parameter", description = "The name of the request parameter containing the user ID", defaultValue = "userId")
  @Annotations.StringProperty(format = "uri")
  private final String uniqueIdParam;

  /**
   * Base collection whose signals collection receives the signals of this experiment.
   * If not specified, it is taken from the collections of the variants when they all agree.
   */
  @JsonProperty(SIGNALS_COLLECTION)
  @Annotations.StringProperty(pattern = "^[A-Za-z0-9_\\-]+$", minLength = 1)
  @Annotations.SchemaProperty(name = SIGNALS_COLLECTION, title = "Base Collection for Signals", description = "Signals resulting from requests that flow through this experiment will go into the signal collection associated with this collection", required = true)
  private final String baseSignalsCollection;

  @Annotations.SchemaProperty(name = Experiment.VARIANT_FIELD,
      title="Variants",
      description = "Specify what varies in this variant, and optionally change the traffic weight")
  @JsonProperty(Experiment.VARIANT_FIELD)
  private final List<ExperimentVariant> variants;

  @Annotations.SchemaProperty(name = Experiment.METRICS_FIELD,
      title = "Objectives",
      description = "Metrics that will be used to evaluate the variants", required = true)
  @Annotations.ArrayProperty(minItems = 1)
  @JsonProperty(Experiment.METRICS_FIELD)
  private final List<ExperimentMetric> metrics;

  /**
   * The constructor also uses true when the value is absent, matching this default.
   */
  @Annotations.SchemaProperty(name = Experiment.ENABLED_FIELD, title = "Enabled", defaultValue = "true", hints = "readonly")
  @JsonProperty(Experiment.ENABLED_FIELD)
  private final boolean enabled;

  /**
   * startedDate and runId are the only non-final fields.
   */
  @Annotations.SchemaProperty(name = Experiment.STARTED_FIELD, title = "Start Date", hints = "readonly", description = "When the experiment last started")
  @JsonProperty(STARTED_FIELD)
  private Date startedDate;

  @Annotations.SchemaProperty(name = Experiment.RUN_ID_FIELD, title = "Run Identifier", hints = {"readonly", "hidden" }, description = "")
  @JsonProperty(RUN_ID_FIELD)
  private String runId;

  @Annotations.SchemaProperty(name = AUTOMATICALLY_ADJUST_TRAFFIC_FIELD,
      title="Automatically Adjust Weights Between Variants",
      description = "",
      defaultValue = "false")
  @JsonProperty(AUTOMATICALLY_ADJUST_TRAFFIC_FIELD)
  private final boolean automaticallyAdjustTraffic;

  @JsonCreator
  public Experiment(@JsonProperty(Experiment.ID_FIELD) String id,
                    @JsonProperty(Experiment.DESCRIPTION_FIELD) String description,
                    @JsonProperty(Experiment.UNIQUE_ID_FIELD) String uniqueIdParam,
                    @JsonProperty(Experiment.SIGNALS_COLLECTION) String baseSignalsCollection,
                    @JsonProperty(Experiment.VARIANT_FIELD) List<ExperimentVariant> variants,
                    @JsonProperty(AUTOMATICALLY_ADJUST_TRAFFIC_FIELD) Boolean automaticallyAdjustTraffic,
                    @JsonProperty(Experiment.ENABLED_FIELD) Boolean enabled,
                    @JsonProperty(Experiment.STARTED_FIELD) Date startedDate,
                    @JsonProperty(Experiment.RUN_ID_FIELD) String runId,
                    @JsonProperty(Experiment.METRICS_FIELD) List<ExperimentMetric> metrics) throws RESTValidationError {
    // Only null triggers generation; an empty string is kept as the id.
    this.id = setOrCreateId(id);
    this.description = description;
    this.uniqueIdParam = uniqueIdParam;

    // if not set explicitly then take it from the collection shared by all variants
    if (baseSignalsCollection == null && variants != null) {
      String bs = null;
      for (ExperimentVariant variant : variants) {
        if (variant.getCollectionName() == null)
          continue;

        if (bs == null) {
          bs = variant.getCollectionName();
        } else {
          if (!bs.equals(variant.getCollectionName())) {
            bs = null;
            break;
          }
        }
      } // end for
      if (bs != null) {
        // Logs a warning so the inferred value is visible, because the caller did not supply it.
        log.warn("No 'baseSignalsCollection' field set; setting it to '"+bs+"' based on collection in variants");
        this.baseSignalsCollection = bs;
      } else {
        this.baseSignalsCollection = null;
      }
    } else {
      this.baseSignalsCollection = baseSignalsCollection;
    }

    if (variants != null) {
      // Guava's copyOf throws NullPointerException on null elements, and later changes to the
      // caller's list do not reach this copy.
      this.variants = ImmutableList.copyOf(variants);
    } else {
      this.variants = Collections.emptyList();
    }
    this.automaticallyAdjustTraffic = automaticallyAdjustTraffic == null ? false : automaticallyAdjustTraffic;
    this.startedDate = startedDate;
    this.runId = runId;
    // A missing flag means enabled, matching the schema default.
    this.enabled = (enabled != null) ? enabled.booleanValue() : true;
    if (metrics == null) {
      this.metrics = Collections.emptyList();
    } else {
      // The metric objects themselves may be renamed here before the immutable copy is taken.
      this.metrics = guaranteeUniqueness(metrics);
    }
  }

  /**
   * Counts names in the order they appear and suffixes repeats. For example, names "ctr", "ctr",
   * "ctr", "x" become "ctr", "ctr-1", "ctr-2", "x". Metrics with a null name are neither counted
   * nor renamed. The map is sized to the list so it does not rehash.
   */
  private List<ExperimentMetric> guaranteeUniqueness(List<ExperimentMetric> objectives) {
    Map<String, Integer> names = new HashMap<>(objectives.size());
    for (ExperimentMetric objective : objectives) {
      String name = objective.getName();
      if (name == null) continue; //  no name specified so no need to rename or add it
      Integer index = names.get(name);
      if (index != null) {
        renameObjective(objective, index);
        names.put(name, index+1);
      } else {
        names.put(name, 1);
      }
    }
    return ImmutableList.copyOf(objectives);
  }

  private ExperimentMetric renameObjective(ExperimentMetric objective, Integer integer) {
    // Changes the metric object in place by appending a dash and the count, for example "ctr" with
    // 2 becomes "ctr-2".
    objective.setName(objective.getName()+'-'+integer);
    return objective;
  }


  @JsonProperty(Experiment.ID_FIELD)
  @Override
  public String getId() {
    return this.id;
  }

  @JsonProperty(DESCRIPTION_FIELD)
  public String getDescription() {
    return this.description;
  }

  @JsonProperty(VARIANT_FIELD)
  public List<ExperimentVariant> getVariants() {
    return variants;
  }

  @JsonProperty(AUTOMATICALLY_ADJUST_TRAFFIC_FIELD)
  public boolean isAutomaticallyAdjustTraffic() {
    return automaticallyAdjustTraffic;
  }

  @JsonProperty(METRICS_FIELD)
  public List<ExperimentMetric> getMetrics() {
    return metrics;
  }

  @JsonProperty(UNIQUE_ID_FIELD)
  public String getUniqueIdParam() {
    return uniqueIdParam;
  }

  @JsonProperty(SIGNALS_COLLECTION)
  public String getBaseSignalsCollection() {
    return baseSignalsCollection;
  }

  @JsonProperty(ENABLED_FIELD)
  public boolean isEnabled() {
    return this.enabled;
  }

  @JsonProperty(STARTED_FIELD)
  public Date getStartedDate() {
    return startedDate;
  }

  @JsonProperty(RUN_ID_FIELD)
  public String getRunId() {
    return runId;
  }

  /**
   * Looks up the value of the "Unique ID" parameter from the given parameter map.
   * @param params The parameters
   * @return The value of the Unique ID parameter.
   */
  @JsonIgnore
  public String getUserIdValue(MultivaluedMap<String, String> params) {
    // Uses the first value of the parameter named by uniqueIdParam; MultivaluedMap.getFirst
    // returns null when that parameter has no values.
    return params.getFirst(getUniqueIdParam());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    Experiment that = (Experiment) o;

    // Compares every field, including the run state in startedDate and runId.
    return enabled == that.enabled &&
        automaticallyAdjustTraffic == that.automaticallyAdjustTraffic &&
        Objects.equals(id, that.id) &&
        Objects.equals(description, that.description) &&
        Objects.equals(uniqueIdParam, that.uniqueIdParam) &&
        Objects.equals(baseSignalsCollection, that.baseSignalsCollection) &&
        Objects.equals(variants, that.variants) &&
        Objects.equals(metrics, that.metrics) &&
        Objects.equals(startedDate, that.startedDate) &&
        Objects.equals(runId, that.runId);
  }

  @Override
  public int hashCode() {
    // Hashes the same fields that equals compares, so equal experiments share a hash.
    return Objects.hash(id, description, uniqueIdParam, baseSignalsCollection,
        variants, metrics, enabled, startedDate, runId, automaticallyAdjustTraffic);
  }

  @Override
  public String toString() {
    return "Experiment{" +
        "id='" + id + '\'' +
        ", description='" + description + '\'' +
        ", uniqueIdParam='" + uniqueIdParam + '\'' +
        ", baseSignalsCollection='" + baseSignalsCollection + '\'' +
        ", variants=" + variants +
        ", metrics=" + metrics +
        ", enabled=" + enabled +
        ", startedDate=" + startedDate +
        ", runId='" + runId + '\'' +
        ", automaticallyAdjustTraffic=" + automaticallyAdjustTraffic +
        '}';
  }

  /**
   * Static so the constructor can call it before any field is set; returns a short random id when
   * none is given.
   */
  protected static String setOrCreateId(String id) {
    if (id != null) {
      return id;
    }

    return UUIDUtils.shortRandomId();
  }

  public Optional<ExperimentMetric> getMetric(String metricType) {
    // Scans the metrics in order and returns the first whose type equals metricType, so when
    // several share a type only the first is found.
    for (ExperimentMetric metric : this.getMetrics()) {
      if (metric.getType().equals(metricType)) {
        return Optional.of(metric);
      }
    }
    return Optional.empty();
  }

}
