/*
 * Defines the "conversion-rate" metric, which counts, for each variant, the signals whose
 * configured type field equals the configured signal type and divides that count by the variant's
 * query count. It uses the same join shape as the click-through metric, but the column name and
 * value are built from this object's two fields. The schema annotations attach character patterns
 * to both fields. equals and hashCode add both fields to the state compared by the superclass.
 */
package com.ixsadex.apollo.common.models.experiment;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.job.config.ExperimentSQLJobConfig;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

@JsonTypeName(ConversionRateExperimentMetric.TYPE)
@Annotations.Schema(type = ConversionRateExperimentMetric.TYPE,
    title="Conversion Rate",
    description = "Measures the rate of a given signal type per query, since the beginning of the experiment.")
public class ConversionRateExperimentMetric extends FormatExperimentMetric {

  public static final String TYPE = "conversion-rate";
  /**
   * These names are shared by the JSON bindings and schema annotations, so the property keys stay
   * the same in every place.
   */
  private static final String TYPE_FIELD_NAME = "typeFieldName", SIGNAL_TYPE = "signalType";

  /**
   * The value of the 'type' field in the signal collection to look for
   */
  @JsonProperty(SIGNAL_TYPE)
  @Annotations.StringProperty(pattern = "^[A-Za-z0-9_\\- ]+$")
  @Annotations.SchemaProperty(name = SIGNAL_TYPE, title = "Signal Type", description = "The value of the 'type' field in the signal collection to look for", required = true)
  private final String signalType;

  /**
   * Unlike signalType, this pattern also allows dots in the field name.
   */
  @JsonProperty(TYPE_FIELD_NAME)
  @Annotations.StringProperty(pattern = "^[A-Za-z0-9_\\.\\- ]+$")
  @Annotations.SchemaProperty(name = TYPE_FIELD_NAME, title = "Type Field", defaultValue = "type", description = "The name of the field holding the type to compute conversions for; defaults to type")
  private final String typeFieldName;

  @JsonCreator
  public ConversionRateExperimentMetric(@JsonProperty("name") String name,
                                        @JsonProperty("description") String description,
                                        @JsonProperty(SIGNAL_TYPE) String signalType,
                                        @JsonProperty("jobId") String jobId,
                                        @JsonProperty("primary") Boolean primary,
                                        @JsonProperty(TYPE_FIELD_NAME) String typeFieldName) {
    super(name, description, jobId, true, primary);
    this.signalType = signalType;
    // Null or empty becomes "type", matching the schema default.
    this.typeFieldName = (typeFieldName != null && !typeFieldName.isEmpty()) ? typeFieldName : "type";
  }

  @JsonProperty(SIGNAL_TYPE)
  public String getSignalType() {
    return signalType;
  }

  @JsonProperty(TYPE_FIELD_NAME)
  public String getTypeFieldName() {
    return typeFieldName;
  }

  @JsonIgnore
  @Override
  public String getTemplate() {
    // Splices typeFieldName between backticks and signalType between single quotes. With the
    // defaults and signalType "purchase", the filter reads c.`type` = 'purchase'.
    // first(t.total_queries) takes the per-variant count produced by the derived table t.
    return "SELECT (count(c.id)/(case when min(t.total_queries) > 0 then min(t.total_queries) else 1 end)) as value, count(c.id) as count,   first(t.total_queries) as queries, variant_id" +
        "  FROM ${inputCollection} c\n" +
        "  LEFT JOIN variant_queries as q on (c.fusion_query_id = q.id) \n" +
        "  LEFT JOIN (select count(*) as total_queries, variant_id as vi from variant_queries group by variant_id) as t on (t.vi = q.variant_id) \n" +
        "  WHERE c.fusion_query_id IS NOT NULL AND c.`"+typeFieldName+"` = '"+signalType+"'" +
        "   group by variant_id";
  }

  @JsonIgnore
  @Override
  public String getNotes() {
    String descr = getDescription();
    // With no description, the notes are built from both fields, for example "Computes the
    // conversion rate for type='purchase' signals for each variant in an experiment."
    if (descr == null || descr.isEmpty()) {
      descr = "Computes the conversion rate for " + typeFieldName+"='"+signalType+"' signals for each variant in an experiment.";
    }
    return descr;
  }

  @Override
  public List<SparkJobConfig> getSparkJobConfigs(Experiment experiment) {
    // Takes the first job id, so getSparkJobIds must return at least one id.
    String id = getSparkJobIds(experiment).get(0);
    ExperimentSQLJobConfig jobConfig = new ExperimentSQLJobConfig(id, experiment.getId(), getName(), getTemplate(), experiment, getNotes());
    return Collections.singletonList(jobConfig);
  }

  @Override
  public String toString() {
    // Only the two subclass fields are shown; name and other inherited state are not printed.
    return "ConversionRateExperimentMetric{" +
        "signalType='" + signalType + '\'' +
        ", typeFieldName='" + typeFieldName + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // instanceof accepts subclasses; super.equals then checks the inherited state.
    if (!(o instanceof ConversionRateExperimentMetric)) return false;
    if (!super.equals(o)) return false;
    ConversionRateExperimentMetric that = (ConversionRateExperimentMetric) o;
    return Objects.equals(signalType, that.signalType) &&
        Objects.equals(typeFieldName, that.typeFieldName);
  }

  @Override
  public int hashCode() {
    // Combines the inherited hash with both fields, so it agrees with equals.
    return Objects.hash(super.hashCode(), signalType, typeFieldName);
  }
}
