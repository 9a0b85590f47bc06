/*
 * Configures a boosting stage that reads boost ids and values from a context key and applies them
 * to a field, using either the "query-param" or "query-parser" method and either the "boost" or
 * "bq" parameter. An optional ScaleRange carries the [min,max] bounds to scale boosts into. Public
 * name constants feed both the schema annotations and the getters' JSON names, so each property
 * has a single source for its name. equals and hashCode cover the five stage fields on top of the
 * StageConfig state.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@JsonTypeName(AdvancedBoostStageConfig.TYPE)
@Annotations.Schema(type = AdvancedBoostStageConfig.TYPE,
    title = "Parameterized Boosting",
    description = "Boosting stage that can boost based on context params or results from sub-query stage.",
    category = "Results Relevancy",
    categoryPriority = 6)
public class AdvancedBoostStageConfig extends StageConfig {
  private static final long serialVersionUID = -5495798230454959190L;
  public static final String TYPE = "adv-boost";

  @Annotations.SchemaProperty(title = "Context Key", description = "The key name to read from context for boost id and values.", required = true)
  private final String key;

  /**
   * These constants serve as both the schema property name and the JsonProperty name of the
   * getter, so renaming one renames both. The constructor parameters repeat them as literals and
   * must be kept in step.
   */
  public static final String BOOST_FIELD_NAME = "boostFieldName";
  @Annotations.SchemaProperty(title = "Boost Field", 
                              name = BOOST_FIELD_NAME,
                              description = "The field name to boost the values on.", required = true)
  private final String boostFieldName;

  public static final String BOOSTING_METHOD = "boostingMethod";
  @Annotations.SchemaProperty(title = "Boost Method", 
                              name = BOOSTING_METHOD,
                              description = "The boost method to use. query-parser should be chosen if defType!=edismax for main query.", 
                              required = true, 
                              defaultValue = "query-param")
  @Annotations.StringProperty(allowedValues = {"query-param", "query-parser"})
  private final String boostingMethod;

  public static final String BOOSTING_PARAM = "boostingParam";
  @Annotations.SchemaProperty(title = "Boost Param", 
                              name = BOOSTING_PARAM,
                              description = "\u2019Boost' multiplies scores by the boost values whereas 'bq' adds optional clauses to main query.", 
                              required = true, 
                              defaultValue = "boost")
  @Annotations.StringProperty(allowedValues = {"boost", "bq"})
  private final String boostingParam;

  public static final String SCALE_RANGE = "scaleRange";
  @Annotations.SchemaProperty(title = "Scale Boosts", 
                              name = SCALE_RANGE,
                              description = "Scale the boost values to a [min,max] range",
                              required = false)
  private final ScaleRange scaleRange;

  /**
   * The constructor takes every value as given, with no null checks or defaults. The schema's
   * defaultValue entries are therefore not applied here, and a null scaleRange means no scaling.
   */
  public AdvancedBoostStageConfig(@JsonProperty("id") String id,
                                  @JsonProperty("boostingMethod") String boostingMethod,
                                  @JsonProperty("boostingParam") String boostingParam,
                                  @JsonProperty("key") String key,
                                  @JsonProperty("boostFieldName") String boostFieldName,
                                  @JsonProperty("scaleRange") ScaleRange scaleRange)
  {
    super(id);
    this.boostingMethod = boostingMethod;
    this.boostingParam = boostingParam;
    this.key = key;
    this.boostFieldName = boostFieldName;
    this.scaleRange = scaleRange;
  }

  @JsonProperty("key")
  public String getKey() {
    return key;
  }

  @JsonProperty(BOOSTING_METHOD)
  public String getBoostingMethod() {
    return boostingMethod;
  }

  @JsonProperty(BOOST_FIELD_NAME)
  public String getBoostFieldName() {
    return boostFieldName;
  }
  
  @JsonProperty("boostingParam")
  public String getBoostingParam() {
    return boostingParam;
  }

  @JsonProperty("scaleRange")
  public ScaleRange getScaleRange() {
    return scaleRange;
  }

  @Override
  public String toString() {
    return "AdvancedBoostStageConfig{" +
        "key='" + key + '\'' +
        ", boostFieldName='" + boostFieldName + '\'' +
        ", boostingMethod='" + boostingMethod + '\'' +
        ", boostingParam='" + boostingParam + '\'' +
        '}';
  }

  /**
   * Compares key, boostFieldName, boostingMethod, boostingParam and scaleRange on top of the base class state.
   * hashCode below uses the same fields.
   */
  @Override
  public boolean equals(Object o) {
    // The null check and exact-class check come before the superclass comparison, and the cast
    // only after both.
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;

    AdvancedBoostStageConfig that = (AdvancedBoostStageConfig) o;

    if (boostFieldName != null ? !boostFieldName.equals(that.boostFieldName) : that.boostFieldName != null)
      return false;
    if (boostingMethod != null ? !boostingMethod.equals(that.boostingMethod) : that.boostingMethod != null)
      return false;
    if (boostingParam != null ? !boostingParam.equals(that.boostingParam) : that.boostingParam != null) return false;
    if (key != null ? !key.equals(that.key) : that.key != null) return false;
    if (scaleRange != null ? !scaleRange.equals(that.scaleRange) : that.scaleRange != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Hashes the same five fields that equals compares, folded into the superclass hash with
    // multiplier 31, so equal configs always hash the same.
    int result = super.hashCode();
    result = 31 * result + (key != null ? key.hashCode() : 0);
    result = 31 * result + (boostFieldName != null ? boostFieldName.hashCode() : 0);
    result = 31 * result + (boostingMethod != null ? boostingMethod.hashCode() : 0);
    result = 31 * result + (boostingParam != null ? boostingParam.hashCode() : 0);
    result = 31 * result + (scaleRange != null ? scaleRange.hashCode() : 0);
    return result;
  }
  
  /**
   * Immutable after construction; the fields are set only in the JsonCreator constructor. Nothing
   * here checks that scaleMin is at most scaleMax.
   */
  public static class ScaleRange {

    @Annotations.SchemaProperty(title = "Minimum value of the scale range", required = true)
    private double scaleMin;
    @Annotations.SchemaProperty(title = "Maximum value of the scale range", required = true)
    private double scaleMax;

    @JsonCreator
    public ScaleRange(@JsonProperty("scaleMin")double scaleMin, @JsonProperty("scaleMax")double scaleMax) {
      this.scaleMin = scaleMin;
      this.scaleMax = scaleMax;
    }

    @Override
    public String toString() {
      return "ScaleRange{" +
          "scaleMin=" + scaleMin +
          ", scaleMax=" + scaleMax +
          '}';
    }

    @JsonProperty("scaleMin")
    public double getScaleMin() {
      return scaleMin;
    }

    @JsonProperty("scaleMax")
    public double getScaleMax() {
      return scaleMax;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ScaleRange that = (ScaleRange) o;

      // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which agrees
      // with the doubleToLongBits hash below.
      if (Double.compare(that.scaleMax, scaleMax) != 0) return false;
      if (Double.compare(that.scaleMin, scaleMin) != 0) return false;

      return true;
    }

    @Override
    public int hashCode() {
      long temp;
      temp = Double.doubleToLongBits(scaleMin);
      // XORing the high and low 32 bits of the raw IEEE bits mirrors Double.hashCode. For example,
      // 1.0 has bits 0x3FF0000000000000, which gives 0x3FF00000 ^ 0 = 0x3FF00000.
      int result = (int) (temp ^ (temp >>> 32));
      temp = Double.doubleToLongBits(scaleMax);
      result = 31 * result + (int) (temp ^ (temp >>> 32));
      return result;
    }
  }
}
