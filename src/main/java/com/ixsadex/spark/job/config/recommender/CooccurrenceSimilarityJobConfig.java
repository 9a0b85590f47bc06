/*
 * Carries the settings of the co-occurrence item similarity job as a fixed value. Jackson builds
 * it through the @JsonCreator constructor, and callers read the public final fields directly,
 * whose @JsonProperty names set the JSON keys. Only the id reaches the parent SparkJobConfig;
 * every other value lives in this class alone. The schema defaults in the annotations are not
 * applied here, so under default Jackson settings a key missing from the JSON leaves its field
 * null.
 */
package com.ixsadex.spark.job.config.recommender;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.BaseSchemaGrouping;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.spark.SparkJobConfig;

import java.util.Map;

@Annotations.Schema(type = CooccurrenceSimilarityJobConfig.TYPE,
        title="Legacy Item Similarity",
        description = "Use this job when you only want to compute item- to- item similarities. This method is more lightweight than the generic Recommendations job.")
@JsonTypeName(CooccurrenceSimilarityJobConfig.TYPE)
@Annotations.UseSchemaGrouping(BaseSchemaGrouping.class)
public class CooccurrenceSimilarityJobConfig extends SparkJobConfig {

    public static final String TYPE = "cooccurrence";

    @Annotations.SchemaProperty(name="trainingCollection", description = "User/Item preference collection (often a signals collection or signals aggregation collection)", title = "Recommender Training Collection", required = true)
    @JsonProperty("trainingCollection")
    public final String trainingCollection;

    /**
     * The Java name query differs from the JSON and schema name trainingDataFilterQuery; Java code
     * reads query, while JSON and the schema use trainingDataFilterQuery.
     */
    @Annotations.SchemaProperty(name="trainingDataFilterQuery",
            description = "Solr query to filter training data (e.g. downsampling or selecting based on min. pref values)",
            defaultValue = "*:*",
            group="advanced",
            hints = "advanced",
            title="Training Data Filter Query",
            required = false)
    @JsonProperty("trainingDataFilterQuery")
    public final String query;

    /**
     * The schema default is the empty string, but the constructor stores whatever arrives, so an
     * absent value ends up as null here, not as "".
     */
    @Annotations.SchemaProperty(name="outputItemSimCollection",
            defaultValue = "",
            description = "Collection to store batch-computed item/item similarities (if absent, none computed)",
            title="Item-to-item Similarity Collection",
            required = false)
    @JsonProperty("outputItemSimCollection")
    public final String outputItemSimCollection;

    @Annotations.SchemaProperty(name="userIdField",
            title="Training Collection User Id Field",
            defaultValue = "user_id_s",
            group="advanced",
            hints = "advanced",
            description = "Solr field name containing stored user ids",
            required = false)
    @JsonProperty("userIdField")
    public final String userIdField;

    @Annotations.SchemaProperty(name="itemIdField",
            title="Training Collection Item Id Field",
            defaultValue = "item_id_s",
            group="advanced",
            hints = "advanced",
            description = "Solr field name containing stored item ids",
            required = false)
    @JsonProperty("itemIdField")
    public final String itemIdField;

    @Annotations.SchemaProperty(name="weightField",
            title="Training Collection Weight Field",
            defaultValue = "weight_d",
            group="advanced",
            hints = "advanced",
            description = "Solr field name containing stored weights or preferences the user has for that item",
            required = false)
    @JsonProperty("weightField")
    public final String weightField;

    /**
     * Named numSimsPerItem in Java but numSims in JSON and the schema; as an Integer it can be
     * null when the key is omitted.
     */
    @Annotations.SchemaProperty(name="numSims",
            title="Number of Item Similarites to Compute",
            defaultValue = "10",
            description = "Batch compute and store this many item similarities per item",
            required = false)
    @JsonProperty("numSims")
    public final Integer numSimsPerItem;


    /**
     * The constructor stores the caller's map reference itself, so later changes to that map show
     * through this final field.
     */
    @Annotations.SchemaProperty(name = "trainingDataFrameConfigOptions", description = "Additional spark dataframe loading configuration options", title="Dataframe Config Options", hints = "advanced", group = "advanced")
    @JsonProperty("trainingDataFrameConfigOptions")
    public final Map<String, String> trainingDataFrameConfigOptions;


    @JsonCreator
    public CooccurrenceSimilarityJobConfig(@JsonProperty("id") String id,
                                           @JsonProperty("trainingCollection") String trainingCollection,
                                           @JsonProperty("trainingDataFrameConfigOptions") Map<String, String> trainingDataFrameConfigOptions,
                                           @JsonProperty("outputItemSimCollection") String outputItemSimCollection,
                                           @JsonProperty("trainingDataFilterQuery") String query,
                                           @JsonProperty("userIdField") String userIdField,
                                           @JsonProperty("itemIdField") String itemIdField,
                                           @JsonProperty("weightField") String weightField,
                                           @JsonProperty("numSims") Integer numSimsPerItem) {
        // Only the id goes to the parent; every assignment below stores its argument unchanged,
        // with no check or default.
        super(id);
        this.trainingCollection = trainingCollection;
        this.trainingDataFrameConfigOptions = trainingDataFrameConfigOptions;
        this.outputItemSimCollection = outputItemSimCollection;
        this.query = query;
        this.userIdField = userIdField;
        this.itemIdField = itemIdField;
        this.weightField = weightField;
        this.numSimsPerItem = numSimsPerItem;
    }
}
