/*
 * Holds the settings, as its schema annotations describe them, for a job that builds per-user
 * recommendations from stored user preferences and item-to-item similarities. Jackson binds it
 * from JSON through the @JsonCreator constructor. The fields form three groups: the preference
 * collection with its query and its user, item and weight field names; the similarity collection
 * with its query and its item, other-item and similarity field names; and the output collection
 * with the per-user limit. Only the id reaches the parent SparkJobConfig, and the constructor
 * neither checks nor defaults any value.
 */
package com.ixsadex.spark.job.config.recommender;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.BaseSchemaGrouping;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.spark.SparkJobConfig;

@Annotations.Schema(type = ItemSimilarityRecommenderJobConfig.TYPE,
        title="Legacy Item Recommender",
        description = "Use this job when you want to compute user recommendations based on pre-computed item similarities.")
@JsonTypeName(ItemSimilarityRecommenderJobConfig.TYPE)
@Annotations.UseSchemaGrouping(BaseSchemaGrouping.class)
public class ItemSimilarityRecommenderJobConfig extends SparkJobConfig {

    public static final String TYPE = "item_similarity_recs";

    /**
     * The Java field is preferenceCollection, but the JSON key and schema name are
     * trainingCollection, the same key the co-occurrence job config uses for its preference input.
     */
    @Annotations.SchemaProperty(name="trainingCollection", description = "User/Item preference collection (often a signals collection or signals aggregation collection)", title = "Preference Collection", required = true)
    @JsonProperty("trainingCollection")
    public final String preferenceCollection;

    /**
     * This field, outputRecsCollection and preferenceCollection are required only in the schema;
     * the constructor accepts null for each of them.
     */
    @Annotations.SchemaProperty(description = "Collection containing item-to-item similarity values (computed by any means)", required = true, title="Item Similarity Collection")
    @JsonProperty("itemSimCollection")
    public final String itemSimCollection;

    @Annotations.SchemaProperty(description = "Collection containing item-to-item similarity-based recommendations ", required = true, title="Output Recommendations Collection")
    @JsonProperty("outputRecsCollection")
    public final String outputRecsCollection;

    /**
     * Named prefQuery in Java but trainingDataFilterQuery in JSON, and it applies only to the
     * preference collection; the similarity collection is filtered separately by itemSimQuery.
     */
    @Annotations.SchemaProperty(name="trainingDataFilterQuery", description = "Solr query to filter user preferences", defaultValue="*:*", required = false, hints = "advanced", group = "advanced", title="Preference Collection Filter Query")
    @JsonProperty("trainingDataFilterQuery")
    public final String prefQuery;

    /**
     * The pref* field names locate values in the preference collection, while the sim* names below
     * locate them in the similarity collection; both item id defaults are item_id_s, but the two
     * can be set independently.
     */
    @Annotations.SchemaProperty(description = "Solr field name containing stored user ids in the preference collection", defaultValue="user_id_s", required = false, hints = "advanced", group = "advanced", title="Preference Collection User Id Field")
    @JsonProperty("prefUserIdField")
    public final String prefUserIdField;

    @Annotations.SchemaProperty(description = "Solr field name containing stored item ids in the preference collection", defaultValue="item_id_s", required = false, hints = "advanced", group = "advanced", title="Preference Collection Item Id Field")
    @JsonProperty("prefItemIdField")
    public final String prefItemIdField;

    @Annotations.SchemaProperty(description = "Solr field name containing preference weight in the preferences collection", defaultValue="weight_d", required = false, hints = "advanced", group = "advanced", title="Preference Collection Preference Weight Field")
    @JsonProperty("prefWeightField")
    public final String prefWeightField;


    @Annotations.SchemaProperty(description = "Solr query to filter item similarities (e.g. to filter by similarity type, or algorithm id)", defaultValue="*:*", required = false, title = "Item Similarity Collection Filter Query")
    @JsonProperty("itemSimQuery")
    public final String itemSimQuery;

    @Annotations.SchemaProperty(description = "Solr field name containing stored item ids in the item-similarity collection", defaultValue = "item_id_s", required = false, hints = "advanced", group = "advanced", title="Item-Similarity Collection Item Id Field")
    @JsonProperty("simItemIdField")
    public final String simItemIdField;

    /**
     * Paired with simItemIdField, this names the two items one similarity record links, and
     * simSimField names the field that holds the similarity value.
     */
    @Annotations.SchemaProperty(description = "Solr field name containing the ids for the *other* item similar to the main item", defaultValue = "other_item_id_s", required = false, hints = "advanced", group = "advanced", title="Item-Similarity Collection Other Item Id Field")
    @JsonProperty("simOtherItemIdField")
    public final String simOtherItemIdField;

    @Annotations.SchemaProperty(description = "Solr field name containing item-item similarity value in the item-similarity collection", defaultValue = "sim_d", required = false, hints = "advanced", group = "advanced", title="Item-Similarity Collection Similarity Field")
    @JsonProperty("simSimField")
    public final String simSimField;

    /**
     * An Integer, so it is null when omitted; the default of 10 is schema metadata only, and no
     * minimum is declared or checked.
     */
    @Annotations.SchemaProperty(description = "Limit on the maximum number of recommendations to compute per user", defaultValue = "10", required = false, title="Number of Recommendations / User")
    @JsonProperty("numRecsPerUser")
    public final Integer numRecsPerUser;

    @JsonCreator
    public ItemSimilarityRecommenderJobConfig(@JsonProperty("id") String id,
                                              @JsonProperty("trainingCollection") String preferenceCollection,
                                              @JsonProperty("trainingDataFilterQuery") String prefQuery,
                                              @JsonProperty("itemSimCollection") String itemSimCollection,
                                              @JsonProperty("itemSimQuery") String itemSimQuery,
                                              @JsonProperty("outputRecsCollection") String outputRecsCollection,
                                              @JsonProperty("prefUserIdField") String prefUserIdField,
                                              @JsonProperty("prefItemIdField") String prefItemIdField,
                                              @JsonProperty("prefWeightField") String prefWeightField,
                                              @JsonProperty("simItemIdField") String simItemIdField,
                                              @JsonProperty("simOtherItemIdField") String simOtherItemIdField,
                                              @JsonProperty("simSimField") String simSimField,
                                              @JsonProperty("numRecsPerUser") Integer numRecsPerUser) {
        // Only the id goes to the parent; each assignment below stores its argument as given.
        super(id);
        this.preferenceCollection = preferenceCollection;
        this.itemSimCollection = itemSimCollection;
        this.prefQuery = prefQuery;
        this.itemSimQuery = itemSimQuery;
        this.outputRecsCollection = outputRecsCollection;
        this.prefUserIdField = prefUserIdField;
        this.prefItemIdField = prefItemIdField;
        this.prefWeightField = prefWeightField;
        this.simItemIdField = simItemIdField;
        this.simOtherItemIdField = simOtherItemIdField;
        this.simSimField = simSimField;
        this.numRecsPerUser = numRecsPerUser;
    }
}
