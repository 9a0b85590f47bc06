/*
 * Holds the settings of an ALS collaborative-filtering Spark job, which Jackson reads from and
 * writes back to JSON under the string keys declared as constants below, while the schema
 * annotations describe the same properties for a configuration UI. Values are set only in the JSON
 * creator constructor, since every field is final. It fills a few defaults (model id from job id,
 * save flag false, delete flag true, metadata join field from the item id field), normalizes the
 * delete filter and the metadata list, and keeps every other setting as given, null included.
 * Getters republish each value under its key, toString renders that JSON, and equals and hashCode
 * compare settings field by field.
 */
package com.ixsadex.spark.job.config.recommender;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.spark.SparkJobConfig;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registers the job type key for the schema and groups the properties, listed by their JSON names,
 * into the sections shown for this job.
 */
@Annotations.Schema(type = "als_recommender", title = "ALS Recommender", description = "Use this job when you want to compute user recommendations or item similarities using a collaborative "
        + "filtering recommender (using results from the user_item_preferences_aggregation job). "
        + "You can also implement a user-to-item recommender in the advanced section of this job’s configuration UI. "
        + "This is an intensive job with a potentially long run-time.")
@Annotations.SchemaPropertyGroups({
        @Annotations.SchemaPropertyGroup(label = "Input/Output Parameters", properties = {"trainingCollection", "outputCollection",
            "outputUserRecsCollection", "outputItemSimCollection"}),
        @Annotations.SchemaPropertyGroup(label = "Model Tuning Parameters", properties = {"numSims", "implicitRatings", "deleteOldRecs"}),
        @Annotations.SchemaPropertyGroup(label = "Training Data Settings", properties = {"trainingDataFilterQuery", "popularItemMin", "trainingSampleFraction",
            "userIdField", "itemIdField", "weightField", "maxIters", "trainingDataFrameConfigOptions", "initialBlocks"}),
        @Annotations.SchemaPropertyGroup(label = "Model Settings", properties = {"modelId", "saveModel", "modelCollection", "alwaysTrain"}),
        @Annotations.SchemaPropertyGroup(label = "Grid Search Settings", properties = {"initialRank", "gridSearchWidth", "initialAlpha",
            "initialLambda", "randomSeed"}),
        @Annotations.SchemaPropertyGroup(label = "Item Metadata Settings", properties = {"itemMetadataCollection", "itemMetadataJoinField",
            "itemMetadataFields"})})
@JsonTypeName(ALSRecommenderSparkJobConfig.TYPE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ALSRecommenderSparkJobConfig extends SparkJobConfig {
    // Given to Jackson through @JsonTypeName, and holding the same text as the schema type
    // declared above.
    public static final String TYPE = "als_recommender";

    // Each constant except ID names both a constructor parameter and the getter that writes the
    // value back, so editing one string changes both the accepted and the emitted JSON key. ID is
    // read here only to pass to the superclass and to default the model id.
    public static final String ID = "id";
    public static final String MODEL_ID = "modelId";
    public static final String SAVE_MODEL = "saveModel";
    public static final String TRAINING_COLLECTION = "trainingCollection";
    public static final String OUTPUT_COLLECTION = "outputCollection";
    public static final String OUTPUT_USER_RECS_COLLECTION = "outputUserRecsCollection";
    public static final String OUTPUT_ITEM_SIM_COLLECTION = "outputItemSimCollection";
    public static final String MODEL_COLLECTION = "modelCollection";
    public static final String TRAINING_DATA_FILTER_QUERY = "trainingDataFilterQuery";
    public static final String POPULAR_ITEM_MIN = "popularItemMin";
    public static final String TRAINING_SAMPLE_FRACTION = "trainingSampleFraction";
    public static final String USER_ID_FIELD = "userIdField";
    public static final String ITEM_ID_FIELD = "itemIdField";
    public static final String WEIGHT_FIELD = "weightField";

    // Output sizes per user or per item. All three are boxed and stay null when their keys are
    // absent, because the constructor applies no default to them.
    public static final String NUM_RECS = "numRecs";
    public static final String NUM_USER_RECS_PER_ITEM = "numUserRecsPerItem";
    public static final String NUM_SIMS = "numSims";

    // recommender tuning
    public static final String INITIAL_RANK = "initialRank";
    public static final String MAX_TRAINING_ITERATIONS = "maxTrainingIterations";
    public static final String INITIAL_ALPHA = "initialAlpha";
    public static final String INITIAL_LAMBDA = "initialLambda";
    public static final String INITIAL_BLOCKS = "initialBlocks";
    public static final String GRID_SEARCH_WIDTH = "gridSearchWidth";
    public static final String RANDOM_SEED = "randomSeed";
    public static final String IMPLICIT_RATINGS = "implicitRatings";
    public static final String ALWAYS_TRAIN = "alwaysTrain";
    public static final String TRAINING_DATAFRAME_CONFIG_OPTIONS = "trainingDataFrameConfigOptions";

    // item meta-data config
    public static final String ITEM_METADATA_COLLECTION = "itemMetadataCollection";
    public static final String ITEM_METADATA_JOIN_FIELD = "itemMetadataJoinField";
    public static final String ITEM_METADATA_FIELDS = "itemMetadataFields";

    // The exclude filter survives construction only when deletion is on.
    public static final String DELETE_OLD_RECS = "deleteOldRecs";
    public static final String EXCLUDE_FROM_DELETE_FILTER = "excludeFromDeleteFilter";

    // The constructor stores this as given without checking it, so the required flag is not
    // enforced in this class.
    @Annotations.SchemaProperty(
            title = "Recommender Training Collection",
            name = "trainingCollection",
            description = "User/Item preference collection (often a signals collection or signals aggregation collection)",
            required = true
    )
    protected final String trainingCollection;

    // Read and written under the key outputCollection, not under the field's own name.
    @Annotations.SchemaProperty(
            title = "Items-for-users Recommendation Collection",
            name = "outputCollection",
            description = "Collection to store batch-predicted user/item recommendations (if absent, none computed)"
    )
    protected final String outputRecsCollection;

    @Annotations.SchemaProperty(
            title = "Item-to-item Similarity Collection",
            name = "outputItemSimCollection",
            description = "Collection to store batch-computed item/item similarities (if absent, none computed)"
    )
    protected final String outputItemSimCollection;

    // Read and written under the key numRecs. It stays null when the key is missing, since the
    // schema default of 10 is not filled in here.
    @Annotations.SchemaProperty(
            title = "Number of User Recommendations to Compute",
            name = "numRecs",
            description = "Batch compute and store this many item recommendations per user",
            defaultValue = "10"
    )
    protected final Integer numRecsPerUser;

    @Annotations.SchemaProperty(
            title = "Number of Item Similarites to Compute",
            name = "numSims",
            description = "Batch compute and store this many item similarities per item",
            defaultValue = "10"
    )
    protected final Integer numSimsPerItem;

    // Read and written under the key implicitRatings. It may be null, and callers of getIsImplicit
    // must handle that case.
    @Annotations.SchemaProperty(
            title = "Implicit Preferences",
            name = "implicitRatings",
            description = "Treat training preferences as implicit signals of interest (i.e. clicks or other actions) as opposed to explicit item ratings",
            defaultValue = "true"
    )
    protected final Boolean isImplicit;

    // Never null after construction, because a missing value becomes TRUE.
    @Annotations.SchemaProperty(
            title = "Delete Old Recommendations",
            name = "deleteOldRecs",
            description = "Delete old recommendations after generating new recommendations.",
            defaultValue = "true"
    )
    protected final Boolean deleteOldRecs;

    // Null whenever deleteOldRecs is false, or when the given text is null or blank; otherwise it
    // holds the trimmed text.
    @Annotations.SchemaProperty(
            title = "Exclude from Delete Filter",
            name = "excludeFromDeleteFilter",
            description = "If the 'Delete Old Recommendations' flag is enabled, then use this query filter to identify existing " +
            "recommendation docs to exclude from delete. The filter should identify recommendation docs you want to keep.",
            hints = "advanced"
    )
    protected final String excludeFromDeleteFilter;

    @Annotations.SchemaProperty(
            title = "Users-for-items Recommendation Collection",
            name = "outputUserRecsCollection",
            description = "Collection to store batch-predicted item/user recommendations (if absent, none computed)",
            hints = "advanced"
    )
    protected final String outputUserRecsCollection;

    @Annotations.SchemaProperty(
            title = "Number of Users to Recommend to each Item",
            name = "numUserRecsPerItem",
            description = "Batch compute and store this many user recommendations per item",
            hints = "advanced",
            defaultValue = "10"
    )
    protected final Integer numUserRecsPerItem;

    // Falls back to the job id, so it is null only when both modelId and id are missing.
    @Annotations.SchemaProperty(
            title = "Recommender Model ID",
            name = "modelId",
            description = "Identifier for the recommender model. " +
            "Will be used as the unique key when storing the model in Solr. If absent, it will default to the job ID.",
            hints = "advanced"
    )
    protected final String modelId;

    // A primitive, so the constructor maps a missing value to false. Because NON_NULL skips only
    // null values, serialized output always carries this key.
    @Annotations.SchemaProperty(
            title = "Save Model in Solr",
            name = "saveModel",
            description = "Whether we should save the computed ALS model in Solr",
            defaultValue = "false",
            hints = "advanced"
    )
    protected final boolean saveModel;

    // The minLength rule is not checked by the constructor, so an empty string is stored as given.
    @Annotations.SchemaProperty(
            title = "Model Collection",
            name = "modelCollection",
            description = "Collection to load and store the computed model, if \"Save Model\" is true. " +
            "Defaults to \"[app name]_recommender_models\"",
            hints = "advanced"
    )
    @Annotations.StringProperty(
            minLength = 1
    )
    protected final String modelCollection;

    // Left null when absent; the default of true in the schema is not applied by this class.
    @Annotations.SchemaProperty(
            title = "Force model re-training",
            description = "Even if a model with this modelId exists, " +
            "re-train if set true",
            defaultValue = "true",
            hints = "advanced"
    )
    protected final Boolean alwaysTrain;

    // Read and written under the key maxTrainingIterations.
    @Annotations.SchemaProperty(
            title = "Maximum Training Iterations",
            name = "maxTrainingIterations",
            description = "Maximum number of iterations to use when learning the matrix decomposition",
            defaultValue = "10",
            hints = "advanced"
    )
    protected final Integer maxIters;

    // Null when the key is absent; the match-all default named in the schema is not substituted
    // here.
    @Annotations.SchemaProperty(
            title = "Training Data Filter Query",
            name = "trainingDataFilterQuery",
            description = "Solr query to filter training data (e.g. downsampling or selecting based on min. pref values)",
            defaultValue = "*:*",
            hints = "advanced"
    )
    protected final String query;

    // The minimum of 1 is a schema rule only; the constructor stores any value, including zero or
    // a negative number.
    @Annotations.SchemaProperty(
            title = "Training Data Filter By Popular Items",
            name = "popularItemMin",
            description = "Items must have at least this # of unique users interacting with it to go into the sample. " +
            "Raising this number reduces job execution time and reduces noise in the data." +
            "Too high a number (> 10) may not provide enough training data for the algorithm depending on the amount of " +
            "aggregated signals.",
            hints = "advanced",
            defaultValue = "2"
    )
    @Annotations.IntegerProperty(
            minimum = 1
    )
    protected final Integer popularItemMinUsers;

    // The 0 to 1 bounds are declared for the schema and not checked here.
    @Annotations.SchemaProperty(
            title = "Training Data Sampling Fraction",
            name = "trainingSampleFraction",
            description = "Downsample preferences for items (bounded to at least 2) by this fraction",
            hints = "advanced",
            defaultValue = "1.0"
    )
    @Annotations.NumberProperty(
            maximum = 1,
            minimum = 0
    )
    protected final Double trainingSampleFraction;

    // These three column names are stored as given. The item id field also serves as the fallback
    // for itemMetadataJoinField.
    @Annotations.SchemaProperty(
            title = "Training Collection User Id Field",
            name = "userIdField",
            description = "Solr field name containing stored user ids",
            hints = "advanced",
            defaultValue = "user_id_s"
    )
    protected final String userIdField;

    @Annotations.SchemaProperty(
            title = "Training Collection Item Id Field",
            name = "itemIdField",
            description = "Solr field name containing stored item ids",
            hints = "advanced",
            defaultValue = "item_id_s"
    )
    protected final String itemIdField;

    @Annotations.SchemaProperty(
            title = "Training Collection Weight Field",
            name = "weightField",
            description = "Solr field name containing stored weights or preferences the user has for that item",
            hints = "advanced",
            defaultValue = "weight_d"
    )
    protected final String weightField;

    // Read and written under the key initialBlocks. It stays null when absent; the -1 from the
    // description is not filled in by the constructor.
    @Annotations.SchemaProperty(
            title = "Training Block Size",
            name = "initialBlocks",
            description = "Number of sub-matrix blocks to break the training data into (default: -1, for auto-sizing)",
            defaultValue = "-1",
            hints = "hidden"
    )
    protected final Integer startingBlocks;

    // The map passed to the constructor is kept as the same reference, and the getter returns that
    // same reference.
    @Annotations.SchemaProperty(
            title = "Training DataFrame Config Options",
            name = "trainingDataFrameConfigOptions",
            description = "Additional Spark dataframe loading configuration options",
            hints = "advanced"
    )
    protected final Map<String, String> trainingDataFrameConfigOptions;

    // Read and written under the key initialRank.
    @Annotations.SchemaProperty(
            title = "Recommender Rank",
            name = "initialRank",
            description = "Number of user/item factors in the recommender decomposition (or starting guess for it, if doing parameter grid search)",
            hints = "advanced",
            defaultValue = "100"
    )
    protected final Integer startingRank;

    // Compared in equals with Double.equals, so 0.0 and -0.0 count as different and NaN counts as
    // equal to NaN.
    @Annotations.SchemaProperty(
            title = "Implicit Preference Confidence",
            name = "initialAlpha",
            description = "Confidence weight to give the implicit preferences (or starting guess, if doing parameter grid search)",
            defaultValue = "50",
            hints = "advanced"
    )
    protected final Double startingAlpha;

    @Annotations.SchemaProperty(
            title = "Initial Lambda",
            name = "initialLambda",
            description = "Smoothing parameter to avoid overfitting (or starting guess, if doing parameter grid search). Slightly larger value needed for small data sets",
            defaultValue = "0.01",
            hints = "advanced"
    )
    protected final Double startingLambda;

    // Stored as given; null when absent.
    @Annotations.SchemaProperty(
            title = "Grid Search Width",
            name = "gridSearchWidth",
            description = "Parameter grid search to be done centered around initial parameter guesses, exponential step size, this number of steps (if <= 0, no grid search). 1 is a reasonable number to start with.",
            defaultValue = "0",
            hints = "advanced"
    )
    protected final Integer gridSearchWidth;

    @Annotations.SchemaProperty(
            title = "Random Seed",
            name = "randomSeed",
            description = "Pseudorandom determinism fixed by keeping this seed constant",
            defaultValue = "13",
            hints = "advanced"
    )
    protected final Long seed;

    // Never null after construction: it is always a LinkedList built by the constructor, possibly
    // empty.
    @Annotations.SchemaProperty(
            title = "Item Metadata Fields",
            name = "itemMetadataFields",
            description = "List of item metadata fields to include in the recommendation output documents.",
            hints = "advanced"
    )
    protected final List<String> itemMetadataFields;


    // Whether this is null decides if the join field and the field list take part in equals and
    // hashCode.
    @Annotations.SchemaProperty(
            title = "Item Metadata Collection",
            name = "itemMetadataCollection",
            description = "Fusion collection or catalog asset ID containing item metadata fields you want to add to the recommendation output documents.",
            hints = "advanced"
    )
    protected final String itemMetadataCollection;

    // Falls back to itemIdField when the given value is null or empty.
    @Annotations.SchemaProperty(
            title = "Item Metadata Join Field",
            name = "itemMetadataJoinField",
            description = "Name of field in the item metadata collection to join on; defaults to the item id field configured for this job.",
            hints = "advanced"
    )
    protected final String itemMetadataJoinField;

    // Jackson passes null for every key missing from the JSON. Defaults are filled only for
    // modelId, saveModel, deleteOldRecs, the exclude filter, the metadata join field and the
    // metadata list; every other parameter is stored unchanged.
    @JsonCreator
    public ALSRecommenderSparkJobConfig(@JsonProperty(ID) String id,
                                        @JsonProperty(MODEL_ID) String modelId,
                                        @JsonProperty(MODEL_COLLECTION) String modelCollection,
                                        @JsonProperty(SAVE_MODEL) Boolean saveModel,
                                        @JsonProperty(TRAINING_COLLECTION) String trainingCollection,
                                        @JsonProperty(TRAINING_DATAFRAME_CONFIG_OPTIONS) Map<String, String> trainingDataFrameConfigOptions,
                                        @JsonProperty(OUTPUT_COLLECTION) String outputRecsCollection,
                                        @JsonProperty(OUTPUT_USER_RECS_COLLECTION) String outputUserRecsCollection,
                                        @JsonProperty(OUTPUT_ITEM_SIM_COLLECTION) String outputItemSimCollection,
                                        @JsonProperty(TRAINING_DATA_FILTER_QUERY) String query,
                                        @JsonProperty(POPULAR_ITEM_MIN) Integer popularItemMinUsers,
                                        @JsonProperty(TRAINING_SAMPLE_FRACTION) Double trainingSampleFraction,
                                        @JsonProperty(USER_ID_FIELD) String userIdField,
                                        @JsonProperty(ITEM_ID_FIELD) String itemIdField,
                                        @JsonProperty(WEIGHT_FIELD) String weightField,
                                        @JsonProperty(NUM_RECS) Integer numRecsPerUser,
                                        @JsonProperty(NUM_USER_RECS_PER_ITEM) Integer numUserRecsPerItem,
                                        @JsonProperty(NUM_SIMS) Integer numSimsPerItem,
                                        @JsonProperty(INITIAL_RANK) Integer initialRank,
                                        @JsonProperty(MAX_TRAINING_ITERATIONS) Integer maxIters,
                                        @JsonProperty(INITIAL_ALPHA) Double startingAlpha,
                                        @JsonProperty(INITIAL_LAMBDA) Double startingLambda,
                                        @JsonProperty(INITIAL_BLOCKS) Integer startingBlocks,
                                        @JsonProperty(GRID_SEARCH_WIDTH) Integer gridSearchWidth,
                                        @JsonProperty(RANDOM_SEED) Long seed,
                                        @JsonProperty(IMPLICIT_RATINGS) Boolean isImplicit,
                                        @JsonProperty(ALWAYS_TRAIN) Boolean alwaysTrain,
                                        @JsonProperty(DELETE_OLD_RECS) Boolean deleteOldRecs,
                                        @JsonProperty(EXCLUDE_FROM_DELETE_FILTER) String excludeFromDeleteFilter,
                                        @JsonProperty(ITEM_METADATA_COLLECTION) String itemMetadataCollection,
                                        @JsonProperty(ITEM_METADATA_JOIN_FIELD) String itemMetadataJoinField,
                                        @JsonProperty(ITEM_METADATA_FIELDS) List<String> itemMetadataFields)
    {
        // Hands the job id to SparkJobConfig before any field is assigned, as the language
        // requires.
        super(id);
        // by default, modelId = id
        if (modelId != null) {
            this.modelId = modelId;
        } else {
            // Example: {"id":"recs1"} with no modelId gives modelId "recs1". An empty-string
            // modelId is kept as it is, since only null triggers the fallback.
            this.modelId = id;
        }
        // Unboxes the value, using false for null, so the primitive field can hold it.
        this.saveModel = (saveModel == null) ? false : saveModel.booleanValue();
        this.trainingCollection = trainingCollection;
        this.trainingDataFrameConfigOptions = trainingDataFrameConfigOptions;
        this.outputRecsCollection = outputRecsCollection;
        this.outputUserRecsCollection = outputUserRecsCollection;
        this.outputItemSimCollection = outputItemSimCollection;
        this.modelCollection = modelCollection;
        this.query = query;
        this.popularItemMinUsers = popularItemMinUsers;
        this.trainingSampleFraction = trainingSampleFraction;
        this.userIdField = userIdField;
        this.itemIdField = itemIdField;
        this.weightField = weightField;
        this.numRecsPerUser = numRecsPerUser;
        this.numUserRecsPerItem = numUserRecsPerItem;
        this.numSimsPerItem = numSimsPerItem;
        this.startingRank = initialRank;
        this.startingBlocks = startingBlocks;
        this.maxIters = maxIters;
        this.startingAlpha = startingAlpha;
        this.startingLambda = startingLambda;
        this.gridSearchWidth = gridSearchWidth;
        this.seed = seed;
        this.isImplicit = isImplicit;
        this.alwaysTrain = alwaysTrain;
        // This must come before the next assignment, which reads this.deleteOldRecs rather than
        // the possibly null parameter.
        this.deleteOldRecs = (deleteOldRecs != null) ? deleteOldRecs : Boolean.TRUE;
        // Example: deleteOldRecs true with filter "  type:keep  " gives "type:keep". A filter of "
        // " or null gives null, and deleteOldRecs false gives null whatever filter was sent.
        this.excludeFromDeleteFilter = (!this.deleteOldRecs) ? null :
                ((excludeFromDeleteFilter != null && !excludeFromDeleteFilter.trim().isEmpty()) ? excludeFromDeleteFilter.trim() : null);
        this.itemMetadataCollection = itemMetadataCollection;
        // Only null or empty triggers the fallback, and unlike the filter above the value is not
        // trimmed, so " " is kept. If itemIdField is also null, the join field stays null.
        this.itemMetadataJoinField = (itemMetadataJoinField != null && !itemMetadataJoinField.isEmpty()) 
                                      ? itemMetadataJoinField : itemIdField;
        // A fresh list is always built and the caller's elements are copied into it. This keeps
        // the field non-null, so equals and hashCode can use it without a null check.
        this.itemMetadataFields = new LinkedList<String>();
        if (itemMetadataFields != null) {
            this.itemMetadataFields.addAll(itemMetadataFields);
        }
    }

    @JsonProperty(MODEL_ID)
    public String getModelId() { return modelId; }

    // Jackson writes this primitive even under NON_NULL, so serialized configs always include
    // saveModel, false when it was absent on input.
    @JsonProperty(SAVE_MODEL)
    public boolean isSaveModel() { return saveModel; }

    @JsonProperty(TRAINING_COLLECTION)
    public String getTrainingCollection() {
        return trainingCollection;
    }

    @JsonProperty(OUTPUT_COLLECTION)
    public String getOutputRecsCollection() {
        return outputRecsCollection;
    }

    @JsonProperty(OUTPUT_USER_RECS_COLLECTION)
    public String getOutputUserRecsCollection() {
        return outputUserRecsCollection;
    }

    @JsonProperty(OUTPUT_ITEM_SIM_COLLECTION)
    public String getOutputItemSimCollection() {
        return outputItemSimCollection;
    }

    @JsonProperty(MODEL_COLLECTION)
    public String getModelCollection() {
        return modelCollection;
    }

    @JsonProperty(TRAINING_DATA_FILTER_QUERY)
    public String getQuery() {
        return query;
    }

    @JsonProperty(POPULAR_ITEM_MIN)
    public Integer getPopularItemMinUsers() {
        return popularItemMinUsers;
    }

    @JsonProperty(TRAINING_SAMPLE_FRACTION)
    public Double getTrainingSampleFraction() {
        return trainingSampleFraction;
    }

    @JsonProperty(USER_ID_FIELD)
    public String getUserIdField() {
        return userIdField;
    }

    @JsonProperty(ITEM_ID_FIELD)
    public String getItemIdField() {
        return itemIdField;
    }

    @JsonProperty(WEIGHT_FIELD)
    public String getWeightField() {
        return weightField;
    }

    @JsonProperty(INITIAL_LAMBDA)
    public Double getStartingLambda() {
        return startingLambda;
    }

    @JsonProperty(INITIAL_RANK)
    public Integer getStartingRank() {
        return startingRank;
    }

    @JsonProperty(INITIAL_BLOCKS)
    public Integer getStartingBlocks() {
        return startingBlocks;
    }

    @JsonProperty(MAX_TRAINING_ITERATIONS)
    public Integer getMaxIters() {
        return maxIters;
    }

    @JsonProperty(INITIAL_ALPHA)
    public Double getStartingAlpha() {
        return startingAlpha;
    }

    @JsonProperty(RANDOM_SEED)
    public Long getSeed() {
        return seed;
    }

    @JsonProperty(NUM_RECS)
    public Integer getNumRecsPerUser() {
        return numRecsPerUser;
    }

    @JsonProperty(NUM_USER_RECS_PER_ITEM)
    public Integer getNumUserRecsPerItem() {
        return numUserRecsPerItem;
    }

    @JsonProperty(NUM_SIMS)
    public Integer getNumSimsPerItem() {
        return numSimsPerItem;
    }

    @JsonProperty(IMPLICIT_RATINGS)
    public Boolean getIsImplicit() {
        // May return null when implicitRatings was missing from the input.
        return isImplicit;
    }

    @JsonProperty(ALWAYS_TRAIN)
    public Boolean getAlwaysTrain() {
        return alwaysTrain;
    }

    @JsonProperty(DELETE_OLD_RECS)
    public Boolean getDeleteOldRecs() { return deleteOldRecs; }
    
    @JsonProperty(EXCLUDE_FROM_DELETE_FILTER)
    public String getExcludeFromDeleteFilter() { 
        return excludeFromDeleteFilter; 
    }

    @JsonProperty(GRID_SEARCH_WIDTH)
    public Integer getGridSearchWidth() {
        return gridSearchWidth;
    }

    // Returns the same map object the constructor received.
    @JsonProperty(TRAINING_DATAFRAME_CONFIG_OPTIONS)
    public Map<String, String> getTrainingDataFrameConfigOptions() {
        return trainingDataFrameConfigOptions;
    }

    @JsonProperty(ITEM_METADATA_COLLECTION)
    public String getItemMetadataCollection() { return itemMetadataCollection; };

    @JsonProperty(ITEM_METADATA_JOIN_FIELD)
    public String getItemMetadataJoinField() { return itemMetadataJoinField; }

    // Returns the LinkedList held by this object, so changes made through the returned list are
    // visible in this config, in its equals result and in its hashCode.
    @JsonProperty(ITEM_METADATA_FIELDS)
    public List<String> getItemMetadataFields() { return itemMetadataFields; };

    // Renders the config as JSON through the annotated getters, so the keys match those the
    // constructor accepts. Properties holding null are left out because of NON_NULL.
    @Override
    public String toString() {
        try {
            // A new ObjectMapper is created on each call, so this output does not depend on any
            // mapper configured elsewhere.
            ObjectMapper json = new ObjectMapper();
            return json.writeValueAsString(this);
        } catch (IOException e) {
            // writeValueAsString reports failures as JsonProcessingException, a subclass of
            // IOException. Such a failure falls back to the superclass text.
            return super.toString();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // An exact class match is required, so an instance of a subclass never equals an instance
        // of this class.
        if (o == null || getClass() != o.getClass()) return false;
        // The superclass comparison runs first, so any state held by SparkJobConfig must also
        // match.
        if (!super.equals(o)) return false;

        ALSRecommenderSparkJobConfig that = (ALSRecommenderSparkJobConfig) o;

        // Each boxed field uses the same null-safe pattern: two values match when both are null or
        // when equals returns true.
        if (modelId != null ? !modelId.equals(that.modelId) : that.modelId != null) return false;
        if (trainingCollection != null ? !trainingCollection.equals(that.trainingCollection) : that.trainingCollection != null)
            return false;
        if (query != null ? !query.equals(that.query) : that.query != null) return false;
        if (popularItemMinUsers != null ? !popularItemMinUsers.equals(that.popularItemMinUsers) : that.popularItemMinUsers != null)
            return false;
        if (trainingSampleFraction != null ? !trainingSampleFraction.equals(that.trainingSampleFraction) : that.trainingSampleFraction != null)
            return false;
        if (outputRecsCollection != null ? !outputRecsCollection.equals(that.outputRecsCollection) : that.outputRecsCollection != null)
            return false;
        if (outputUserRecsCollection != null ? !outputUserRecsCollection.equals(that.outputUserRecsCollection) : that.outputUserRecsCollection != null)
            return false;
        if (outputItemSimCollection != null ? !outputItemSimCollection.equals(that.outputItemSimCollection) : that.outputItemSimCollection != null)
            return false;
        if (userIdField != null ? !userIdField.equals(that.userIdField) : that.userIdField != null) return false;
        if (itemIdField != null ? !itemIdField.equals(that.itemIdField) : that.itemIdField != null) return false;
        if (weightField != null ? !weightField.equals(that.weightField) : that.weightField != null) return false;
        if (numRecsPerUser != null ? !numRecsPerUser.equals(that.numRecsPerUser) : that.numRecsPerUser != null)
            return false;
        if (numUserRecsPerItem != null ? !numUserRecsPerItem.equals(that.numUserRecsPerItem) : that.numUserRecsPerItem != null)
            return false;
        if (numSimsPerItem != null ? !numSimsPerItem.equals(that.numSimsPerItem) : that.numSimsPerItem != null)
            return false;
        if (startingRank != null ? !startingRank.equals(that.startingRank) : that.startingRank != null) return false;
        if (startingBlocks != null ? !startingBlocks.equals(that.startingBlocks) : that.startingBlocks != null)
            return false;
        if (maxIters != null ? !maxIters.equals(that.maxIters) : that.maxIters != null) return false;
        if (startingAlpha != null ? !startingAlpha.equals(that.startingAlpha) : that.startingAlpha != null)
            return false;
        if (startingLambda != null ? !startingLambda.equals(that.startingLambda) : that.startingLambda != null)
            return false;
        if (gridSearchWidth != null ? !gridSearchWidth.equals(that.gridSearchWidth) : that.gridSearchWidth != null)
            return false;
        if (seed != null ? !seed.equals(that.seed) : that.seed != null) return false;
        if (isImplicit != null ? !isImplicit.equals(that.isImplicit) : that.isImplicit != null)
            return false;

        // The join field and the field list count only when this config has a metadata collection.
        // Example: two configs with no metadata collection, one with metadata fields [title] and
        // one with [], still compare equal here.
        if (itemMetadataCollection != null) {
            if (!itemMetadataCollection.equals(that.itemMetadataCollection)) return false;
            if (itemMetadataJoinField != null ? !itemMetadataJoinField.equals(that.itemMetadataJoinField) : that.itemMetadataJoinField != null) return false;
            // No null check is needed because the constructor makes both lists non-null. List
            // equality depends on order, so [a, b] and [b, a] differ.
            if (!itemMetadataFields.equals(that.itemMetadataFields)) return false;
        } else if (that.itemMetadataCollection != null) {
            return false;
        }

        if (deleteOldRecs != null ? !deleteOldRecs.equals(that.deleteOldRecs) : that.deleteOldRecs != null) return false;
        if (excludeFromDeleteFilter != null ? !excludeFromDeleteFilter.equals(that.excludeFromDeleteFilter) : that.excludeFromDeleteFilter != null) return false;
        // alwaysTrain is compared last with the same null-safe pattern, and its result becomes the
        // method's result.
        return alwaysTrain != null ? alwaysTrain.equals(that.alwaysTrain) : that.alwaysTrain == null;
    }

    // Combines the fields in a fixed order with the usual multiply-by-31 chain. The fields used,
    // and the metadata conditions, must stay in step with equals so that configs that compare
    // equal produce the same hash.
    @Override
    public int hashCode() {
        // Starts from the superclass hash, matching the super.equals check at the start of equals.
        int result = super.hashCode();
        result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
        result = 31 * result + (trainingCollection != null ? trainingCollection.hashCode() : 0);
        result = 31 * result + (query != null ? query.hashCode() : 0);
        result = 31 * result + (popularItemMinUsers != null ? popularItemMinUsers.hashCode() : 0);
        result = 31 * result + (trainingSampleFraction != null ? trainingSampleFraction.hashCode() : 0);
        result = 31 * result + (outputRecsCollection != null ? outputRecsCollection.hashCode() : 0);
        result = 31 * result + (outputUserRecsCollection != null ? outputUserRecsCollection.hashCode() : 0);
        result = 31 * result + (outputItemSimCollection != null ? outputItemSimCollection.hashCode() : 0);
        result = 31 * result + (userIdField != null ? userIdField.hashCode() : 0);
        result = 31 * result + (itemIdField != null ? itemIdField.hashCode() : 0);
        result = 31 * result + (weightField != null ? weightField.hashCode() : 0);
        result = 31 * result + (numRecsPerUser != null ? numRecsPerUser.hashCode() : 0);
        result = 31 * result + (numUserRecsPerItem != null ? numUserRecsPerItem.hashCode() : 0);
        result = 31 * result + (numSimsPerItem != null ? numSimsPerItem.hashCode() : 0);
        result = 31 * result + (startingRank != null ? startingRank.hashCode() : 0);
        result = 31 * result + (startingBlocks != null ? startingBlocks.hashCode() : 0);
        result = 31 * result + (maxIters != null ? maxIters.hashCode() : 0);
        result = 31 * result + (startingAlpha != null ? startingAlpha.hashCode() : 0);
        result = 31 * result + (startingLambda != null ? startingLambda.hashCode() : 0);
        result = 31 * result + (gridSearchWidth != null ? gridSearchWidth.hashCode() : 0);
        result = 31 * result + (seed != null ? seed.hashCode() : 0);
        result = 31 * result + (isImplicit != null ? isImplicit.hashCode() : 0);
        result = 31 * result + (alwaysTrain != null ? alwaysTrain.hashCode() : 0);
        result = 31 * result + (deleteOldRecs != null ? deleteOldRecs.hashCode() : 0);
        result = 31 * result + (excludeFromDeleteFilter != null ? excludeFromDeleteFilter.hashCode() : 0);
        // Null fields contribute 0. The join field and metadata list count only when a metadata
        // collection is set, matching equals.
        result = 31 * result + (itemMetadataCollection != null ? itemMetadataCollection.hashCode() : 0);
        // The join field counts only when both it and the collection are non-null. A null join
        // field contributes 0, and equals matches a null join field only to another null.
        result = 31 * result + (itemMetadataCollection != null && itemMetadataJoinField != null ? itemMetadataJoinField.hashCode() : 0);
        // No null check is needed on the list, since the constructor makes it non-null. An empty
        // list hashes to 1 under the List hashCode contract.
        result = 31 * result + (itemMetadataCollection != null ? itemMetadataFields.hashCode() : 0);
        return result;
    }

}
