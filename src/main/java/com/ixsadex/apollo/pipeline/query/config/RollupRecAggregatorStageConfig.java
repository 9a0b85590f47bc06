/*
 * Holds the settings for a stage that rolls up results read from one context key by a chosen field
 * and writes the aggregate to another key. Jackson fills it through the constructor and writes it
 * back through the @JsonProperty getters, while the @SchemaProperty annotations describe each
 * setting, its default and its allowed values to the schema layer. Every field is final and of an
 * immutable type, so an instance does not change once built. Equality and hashing cover all nine
 * settings plus whatever StageConfig compares, so configs with the same values work alike as map
 * keys.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.StringProperty;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;

@JsonTypeName(RollupRecAggregatorStageConfig.TYPE)
@Schema(type = RollupRecAggregatorStageConfig.TYPE,
        title = "Rollup Aggregation",
        description = "Rollup stage to aggregate Solr results in the format of List<DocumentResult>"
)
public class RollupRecAggregatorStageConfig extends StageConfig {

    private static final long serialVersionUID = 1311032213159707816L;

    public final static String TYPE = "rollup-rec-aggr";

    /**
     * Used as both the schema name and the constructor's JSON property name for weightExpression,
     * so those two stay on one string; the getter spells out the same text as a literal.
     */
    public final static String WEIGHT_EXPRESSION = "weightExpression";

    /**
     * key, resultKey and rollupField are required only in the schema; the constructor accepts null
     * for them, but equals and hashCode dereference all three and throw a NullPointerException if
     * any is null.
     */
    @SchemaProperty(title = "Key",
            description = "The key name to use from context to read Solr results.",
            required = true)
    private final String key;

    @SchemaProperty(title = "Result Key",
            description = "The key name to which the results should be saved.",
            required = true)
    private final String resultKey;

    @SchemaProperty(title = "Rollup Field",
            description = "The field to rollup on.",
            required = true)
    private final String rollupField;

    @SchemaProperty(title = "Results to Exclude",
            description = "The key containing a set of results to exclude from this rollup.")
    private final String excludeResultsKey;

    @SchemaProperty(title = "Weight Field",
            description="The numerical field to consider as weight.")
    private final String weightField;

    /**
     * The schema default "sum" and the allowed list are not applied here: a missing value stays
     * null and any string is accepted, so the code that applies the function has to handle both.
     */
    @SchemaProperty(title = "Weight Arithmetic Function",
            description = "The arithmetic function to use for weight fields on documents with same rollup field.",
            defaultValue = "sum")
    @StringProperty(allowedValues = {"sum","mean", "max", "min", "stddev", "variance", "geoMean", "sumOfSquares", "sumOfLogs"  })
    private final String weightFunction;

    /**
     * Boxed so that an absent value is null rather than 0; this class never substitutes the schema
     * default of 10.
     */
    @SchemaProperty(title = "Max rows",
            description = "The maximum number of results to return",
            defaultValue = "10")
    private final Integer maxRows;

    /**
     * Also boxed and left null when absent; the schema default of true is not filled in by this
     * class.
     */
    @SchemaProperty(title = "Sort results",
            description = "If enabled, the output is sorted based on weight field if it is not null",
            defaultValue = "true")
    private final Boolean sort;

    @SchemaProperty(title = "Final Boost Weight Expression",
            name=WEIGHT_EXPRESSION,
            description="Optional expression to compute the final boost weight using a combination of fields returned by Solr, such as score and weight_d",
            required = false,
            hints = "advanced")
    private final String weightExpression;

    /**
     * Stores every argument unchanged, with no trimming, defaulting or checks, so the getters
     * return exactly what the JSON held, nulls included.
     */
    public RollupRecAggregatorStageConfig(
            @JsonProperty("id") String id,
            @JsonProperty("key") String key,
            @JsonProperty("resultKey") String resultKey,
            @JsonProperty("rollupField") String rollupField,
            @JsonProperty("excludeResultsKey") String excludeResultsKey,
            @JsonProperty("weightField") String weightField,
            @JsonProperty("weightFunction") String weightFunction,
            @JsonProperty("maxRows") Integer maxRows,
            @JsonProperty("sort") Boolean sort,
            @JsonProperty(WEIGHT_EXPRESSION) String weightExpression) throws RESTValidationError {
        super(id);
        this.key = key;
        this.resultKey = resultKey;
        this.rollupField = rollupField;
        this.weightField = weightField;
        this.excludeResultsKey = excludeResultsKey;
        this.weightFunction = weightFunction;
        this.maxRows = maxRows;
        this.sort = sort;
        this.weightExpression = weightExpression;
    }

    @JsonProperty("key")
    public String getKey() {
        return key;
    }

    @JsonProperty("resultKey")
    public String getResultKey() {
        return resultKey;
    }

    @JsonProperty("rollupField")
    public String getRollupField() {
        return rollupField;
    }

    @JsonProperty("weightField")
    public String getWeightField() { return weightField; }

    @JsonProperty("weightFunction")
    public String getWeightFunction() { return weightFunction; }

    @JsonProperty("excludeResultsKey")
    public String getExcludeResultsKey() { return excludeResultsKey; }

    @JsonProperty("maxRows")
    public Integer getMaxRows() { return maxRows; }

    @JsonProperty("sort")
    public Boolean getSort() { return sort; }

    @JsonProperty("weightExpression")
    public String getWeightExpression() { return weightExpression; }

    /**
     * The text covers key, resultKey, rollupField, the weight field and function, maxRows and
     * sort; the stage id, excludeResultsKey and weightExpression do not appear in it.
     */
    @Override
    public String toString() {
        return "RollupRecAggregatorConfig{" +
                "key='" + key + '\'' +
                ", resultKey='" + resultKey + '\'' +
                ", rollupField='" + rollupField + '\'' +
                ", weightField='" + weightField + '\'' +
                ", weightFunction='" + weightFunction + '\'' +
                ", maxRows=" + maxRows +
                ", sort=" + sort +
                '}';
    }

    /**
     * This requires key, resultKey and rollupField to be non-null on this instance, because they
     * are dereferenced directly. The optional fields are compared null-tolerantly.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof, so an instance of a subclass never equals an instance
        // of this class, even with equal fields.
        if (o == null || getClass() != o.getClass()) return false;
        // Whatever StageConfig.equals compares must also match before any field of this class is
        // checked.
        if (!super.equals(o)) return false;

        RollupRecAggregatorStageConfig that = (RollupRecAggregatorStageConfig) o;

        if (!key.equals(that.key)) return false;
        if (maxRows != null ? !maxRows.equals(that.maxRows) : that.maxRows != null) return false;
        if (!resultKey.equals(that.resultKey)) return false;
        if (!rollupField.equals(that.rollupField)) return false;
        if (excludeResultsKey != null ? !excludeResultsKey.equals(that.excludeResultsKey) : that.excludeResultsKey != null) return false;
        if (sort != null ? !sort.equals(that.sort) : that.sort != null) return false;
        if (weightField != null ? !weightField.equals(that.weightField) : that.weightField != null) return false;
        if (weightFunction != null ? !weightFunction.equals(that.weightFunction) : that.weightFunction != null) return false;
        if (weightExpression != null ? !weightExpression.equals(that.weightExpression) : that.weightExpression != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds each field into the running value as 31 * result + fieldHash, with 0 for a null
        // optional field; for example a base hash of 1 and key "a" (hash 97) give 31 + 97 = 128
        // before resultKey is added. It covers the same fields as equals, so equal configs hash
        // alike.
        int result = super.hashCode();
        result = 31 * result + key.hashCode();
        result = 31 * result + resultKey.hashCode();
        result = 31 * result + rollupField.hashCode();
        result = 31 * result + (excludeResultsKey != null ? excludeResultsKey.hashCode() : 0);
        result = 31 * result + (weightField != null ? weightField.hashCode() : 0);
        result = 31 * result + (weightFunction != null ? weightFunction.hashCode() : 0);
        result = 31 * result + (maxRows != null ? maxRows.hashCode() : 0);
        result = 31 * result + (sort != null ? sort.hashCode() : 0);
        result = 31 * result + (weightExpression != null ? weightExpression.hashCode() : 0);
        return result;
    }
}
