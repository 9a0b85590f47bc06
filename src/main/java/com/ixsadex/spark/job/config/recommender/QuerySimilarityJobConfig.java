/*
 * Holds the settings for a Spark job that learns an ALS factorisation from a training collection
 * of query/item/weight preferences and writes query-to-query similarities and per-query item
 * recommendations. Jackson builds an instance through the annotated constructor, and the getters
 * carry the same JSON names back out, so a config survives a serialize/deserialize round trip
 * under identical keys. The schema annotations describe each setting for a form or validator. The
 * constructor fills in only two values itself, the model id and the save flag. Instances are
 * immutable once built, and equals and hashCode compare settings by value.
 */
package com.ixsadex.spark.job.config.recommender;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.BaseSchemaGrouping;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.spark.SparkJobConfig;

import java.util.Map;

/**
 * The schema type string, the JsonTypeName value and TYPE are the same literal, so the type name
 * Jackson uses to pick this subclass matches the schema's type.
 */
@Annotations.Schema(title = "Query-to-Query Similarity", description = "Use this job to to batch compute query-query similarities using ALS.",
    type = "query_similarity")
@JsonTypeName("query_similarity")
@Annotations.UseSchemaGrouping(BaseSchemaGrouping.class)
public class QuerySimilarityJobConfig extends SparkJobConfig {

  /**
   * Public copy of the type name, so other code can refer to this job type without repeating the
   * literal.
   */
  public final static String TYPE = "query_similarity";
  /**
   * Used as the JSON key both on the constructor parameter and on the getter, so the two cannot
   * drift apart.
   */
  public static final String POPULAR_QUERY_MIN = "popularQueryMin";

  /**
   * When the JSON gives no modelId, the constructor copies the job id into this field, so after
   * construction it is null only if the id itself was null.
   */
  @Annotations.SchemaProperty(title = "Recommender Model ID", description = "Identifier for the recommender model. Will be used as the unique key when storing the model in Solr.",
      name = "modelId", required = false, hints = {"advanced"}, group = "advanced")
  private final String modelId;

  /**
   * Stored as given. When JSON omits it, the field stays null.
   */
  @Annotations.SchemaProperty(title = "Model Collection", description = "Collection to load and store the computed model (if absent, it won't be loaded or saved)",
      name = "modelCollection", required = false, hints = {"advanced"}, group = "advanced")
  protected final String modelCollection;

  /**
   * Primitive boolean: a missing or null JSON value becomes false in the constructor, so this
   * never holds null, unlike the boxed flags further down.
   */
  @Annotations.SchemaProperty(title = "Save Model in Solr", description = "Whether we should save the computed ALS model in Solr",
      name = "saveModel", required = false, hints = {"advanced"}, defaultValue = "false", group = "advanced")
  protected final boolean saveModel;

  /**
   * Marked required in the schema, but the constructor does not check it, so null is stored if the
   * JSON lacks it.
   */
  @Annotations.SchemaProperty(title = "Recommender Training Collection", description = "Item/Query preference collection (often a signals collection or signals aggregation collection)",
      name = "trainingCollection", required = true)
  private final String trainingCollection;

  /**
   * The field is named query but its JSON key is trainingDataFilterQuery. The schema default of
   * match-all is not applied here, so an absent key leaves null.
   */
  @Annotations.SchemaProperty(title = "Training Data Filter Query", description = "Solr query to filter training data (e.g. downsampling or selecting based on min. pref values)",
      hints = {"advanced"},
      name = "trainingDataFilterQuery", required = false, group = "advanced", defaultValue = "*:*")
  private final String query;

  /**
   * JSON key comes from POPULAR_QUERY_MIN (popularQueryMin), not from the field name. It stays
   * null when absent, even though the schema lists a default.
   */
  @Annotations.SchemaProperty(title = "Training Data Filter By Popular Items", description = "Items must have at least this # of unique users interacting with it to go into the sample",
      hints = {"advanced"},
      name = POPULAR_QUERY_MIN, required = false, group = "advanced", defaultValue = "2")
  private final Integer popularQueryMinItems;

  /**
   * The 0.0 to 1.0 bounds exist only in the schema annotation; the constructor stores any Double,
   * including null.
   */
  @Annotations.SchemaProperty(title = "Training Data Sampling Fraction", description = "Downsample preferences for items (bounded to at least 2) by this fraction",
      hints = {"advanced"},
      name = "trainingSampleFraction", required = false, group = "advanced", defaultValue = "1.0")
  @Annotations.NumberProperty(minimum = 0.0, maximum = 1.0)
  private final Double trainingSampleFraction;

  /**
   * Required in the schema but stored unchecked, like trainingCollection.
   */
  @Annotations.SchemaProperty(title = "Query-to-query Similarity Collection", description = "Collection to store batch-computed query/query similarities (if absent, none computed)",
      name = "outputQuerySimCollection", required = true)
  private final String outputQuerySimCollection;

  /**
   * Has no required flag and no default, so it is null whenever the JSON omits it.
   */
  @Annotations.SchemaProperty(title = "Items-for-query Boosting Collection", description = "Collection to store batch-computed items-for-queries recommendations (if absent, none computed)",
      name = "outputItemsForQueriesCollection")
  private final String outputItemsForQueriesCollection;

  /**
   * These private constants are the JSON keys shared by constructor parameters and getters.
   * Changing one renames the property in both directions at once.
   */
  private final static String OUTPUT_QUERY_SIM_COLLECTION = "outputQuerySimCollection";
  private final static String OUTPUT_ITEMS_FOR_QUERIES_COLLECTION = "outputItemsForQueriesCollection";
  private final static String QUERY_FIELD = "queryField";
  private final static String NUM_ITEMS_PER_QUERY = "numItemsPerQuery";

  /**
   * Names the field in the training collection that holds query text. JSON key is queryField via
   * QUERY_FIELD.
   */
  @Annotations.SchemaProperty(title = "Training Collection Query Field", description = "Solr field name containing stored queries",
      hints = {"advanced"},
      name = "queryField", required = false, group = "advanced", defaultValue = "query")
  private final String queryField;

  /**
   * Names the field holding item ids in the training collection. It is null when absent, with no
   * fallback to the schema default.
   */
  @Annotations.SchemaProperty(title = "Training Collection Item Id Field", description = "Solr field name containing stored item ids",
      hints = {"advanced"},
      name = "itemIdField", required = false, group = "advanced", defaultValue = "item_id_s")
  private final String itemIdField;

  /**
   * Names the field holding each query/item preference weight. It is stored without validation.
   */
  @Annotations.SchemaProperty(title = "Training Collection Weight Field", description = "Solr field name containing stored weights (i.e. time decayed / position weighted counts) the item has for that query",
      hints = {"advanced"},
      name = "weightField", required = false, group = "advanced", defaultValue = "weight_d")
  private final String weightField;

  /**
   * Field is numSimsPerQuery but its JSON key is numSims, both in the constructor and in the
   * getter.
   */
  @Annotations.SchemaProperty(title = "Number of Query Similarities to Compute", description = "Batch compute and store this many query similarities per query",
      hints = {"advanced"},
      name = "numSims", required = false, group = "advanced", defaultValue = "10")
  private final Integer numSimsPerQuery;

  /**
   * Count of item recommendations per query. JSON key via NUM_ITEMS_PER_QUERY.
   */
  @Annotations.SchemaProperty(title = "Number of Items per Query to Recommend", description = "Batch compute and store this many item recommendations per query",
      hints = {"advanced"},
      name = "numItemsPerQuery", required = false, group = "advanced", defaultValue = "10")
  private final Integer numItemsPerQuery;

  /**
   * JSON key is initialRank. The value is the factor count or the grid-search starting point, and
   * it is stored unchanged.
   */
  @Annotations.SchemaProperty(title = "Recommender Rank", description = "Number of user/item factors in the recommender decomposition (or starting guess for it, if doing parameter grid search)",
      hints = {"advanced"},
      name = "initialRank", required = false, group = "advanced", defaultValue = "100")
  private final Integer startingRank;

  /**
   * Marked hidden and given no group, unlike its neighbours. JSON key initialBlocks. The schema
   * default of -1 is not filled in here.
   */
  @Annotations.SchemaProperty(title = "Training Block Size", description = "Number of sub-matrix blocks to break the training data into (default: -1, for auto-sizing)",
      hints = {"hidden"},
      name = "initialBlocks", required = false, defaultValue = "-1")
  private final Integer startingBlocks;

  /**
   * JSON key maxTrainingIterations. Null when absent.
   */
  @Annotations.SchemaProperty(title = "Maximum Training Iterations", description = "Maximum number of iterations to use when learning the matrix decomposition",
      hints = {"advanced"},
      name = "maxTrainingIterations", required = false, group = "advanced", defaultValue = "10")
  private final Integer maxIters;

  /**
   * JSON key initialAlpha. Stored without checking the 0 to 1 range mentioned in the description.
   */
  @Annotations.SchemaProperty(title = "Implicit Preference Confidence", description = "Confidence weight (between 0 and 1) to give the implicit preferences (or starting guess, if doing parameter grid search)",
      hints = {"advanced"},
      name = "initialAlpha", required = false, group = "advanced", defaultValue = "0.5")
  private final Double startingAlpha;

  /**
   * JSON key initialLambda. Stored unchanged.
   */
  @Annotations.SchemaProperty(title = "Smoothing", description = "Smoothing parameter to avoid overfitting (or starting guess, if doing parameter grid search). Slightly larger value needed for small data sets",
      hints = {"advanced"},
      name = "initialLambda", required = false, group = "advanced", defaultValue = "0.01")
  private final Double startingLambda;

  /**
   * JSON key gridSearchWidth. Any Integer, including zero, negative values or null, is stored as
   * is.
   */
  @Annotations.SchemaProperty(title = "Grid Search Width", description = "Parameter grid search to be done centered around initial parameter guesses, exponential step size, this number of steps (if <= 0, no grid search)",
      hints = {"advanced"},
      name = "gridSearchWidth", required = false, group = "advanced", defaultValue = "1")
  private final Integer gridSearchWidth;

  /**
   * JSON key randomSeed. Boxed Long, so it may be null when absent.
   */
  @Annotations.SchemaProperty(title = "Random Seed", description = "Pseudorandom determinism fixed by keeping this seed constant", group = "advanced",
      name = "randomSeed", required = false, hints = {"advanced"}, defaultValue = "13")
  private final Long seed;

  /**
   * JSON key implicitRatings. Boxed Boolean: callers that unbox it must handle null, because the
   * schema default of true is not applied here.
   */
  @Annotations.SchemaProperty(title = "Implicit Preferences", description = "Treat training preferences as implicit signals of interest (i.e. clicks or other actions) as opposed to explicit query ratings",
      name = "implicitRatings", required = false, defaultValue = "true")
  private final Boolean isImplicit;

  /**
   * JSON key alwaysTrain. Also boxed and possibly null, for the same reason as isImplicit.
   */
  @Annotations.SchemaProperty(title = "Force model re-training", description = "Even if a model with this modelId exists, re-train if set true",
      name = "alwaysTrain", required = false, defaultValue = "true")
  private final Boolean alwaysTrain;

  /**
   * Keeps the map reference passed in rather than a copy, and the getter returns that same
   * reference.
   */
  @Annotations.SchemaProperty(title = "Dataframe Config Options", description = "Additional spark dataframe loading configuration options",
      name = "trainingDataFrameConfigOptions", hints = {"advanced"}, group = "advanced")
  protected final Map<String, String> trainingDataFrameConfigOptions;

  /**
   * Jackson calls this creator and passes null for any property missing from the JSON. Apart from
   * modelId and saveModel, every value is stored exactly as received.
   */
  @JsonCreator
  public QuerySimilarityJobConfig(@JsonProperty("id") String id,
                                  @JsonProperty("modelId") String modelId,
                                  @JsonProperty("modelCollection") String modelCollection,
                                  @JsonProperty("saveModel") Boolean saveModel,
                                  @JsonProperty("trainingCollection") String trainingCollection,
                                  @JsonProperty("trainingDataFrameConfigOptions") Map<String,String> trainingDataFrameConfigOptions,
                                  @JsonProperty(OUTPUT_QUERY_SIM_COLLECTION) String outputQuerySimCollection,
                                  @JsonProperty(OUTPUT_ITEMS_FOR_QUERIES_COLLECTION) String outputItemsForQueriesCollection,
                                  @JsonProperty("trainingDataFilterQuery") String query,
                                  @JsonProperty(POPULAR_QUERY_MIN) Integer popularQueryMinItems,
                                  @JsonProperty("trainingSampleFraction") Double trainingSampleFraction,
                                  @JsonProperty(QUERY_FIELD) String queryField,
                                  @JsonProperty("itemIdField") String itemIdField,
                                  @JsonProperty("weightField") String weightField,
                                  @JsonProperty("numSims") Integer numSimsPerQuery,
                                  @JsonProperty(NUM_ITEMS_PER_QUERY) Integer numItemsPerQuery,
                                  @JsonProperty("initialRank") Integer startingRank,
                                  @JsonProperty("maxTrainingIterations") Integer maxIters,
                                  @JsonProperty("initialAlpha") Double startingAlpha,
                                  @JsonProperty("initialLambda") Double startingLambda,
                                  @JsonProperty("initialBlocks") Integer startingBlocks,
                                  @JsonProperty("gridSearchWidth") Integer gridSearchWidth,
                                  @JsonProperty("randomSeed") Long seed,
                                  @JsonProperty("implicitRatings") Boolean isImplicit,
                                  @JsonProperty("alwaysTrain") Boolean alwaysTrain) {
    // The job id goes to the superclass first, and it is also reused just below as the fallback
    // model id.
    super(id);

    // Fallback example: {"id":"j1"} with no modelId gives modelId "j1". {"id":"j1","modelId":"m"}
    // gives "m".
    if (modelId != null) {
      this.modelId = modelId;
    } else {
      this.modelId = id;
    }
    // A null Boolean becomes false here; assigning a null Boolean straight to the primitive field
    // would throw NullPointerException on unboxing.
    this.saveModel = (saveModel == null) ? false : saveModel;

    this.modelCollection = modelCollection;
    this.trainingCollection = trainingCollection;
    // No defensive copy is made, so changes the caller later makes to this map show through this
    // config.
    this.trainingDataFrameConfigOptions = trainingDataFrameConfigOptions;
    this.outputQuerySimCollection = outputQuerySimCollection;
    this.outputItemsForQueriesCollection = outputItemsForQueriesCollection;

    this.query = query;
    this.popularQueryMinItems = popularQueryMinItems;
    this.trainingSampleFraction = trainingSampleFraction;
    this.queryField = queryField;
    this.itemIdField = itemIdField;
    this.weightField = weightField;
    this.numSimsPerQuery = numSimsPerQuery;
    this.numItemsPerQuery = numItemsPerQuery;

    this.startingRank = startingRank;
    this.startingBlocks = startingBlocks;
    this.maxIters = maxIters;
    this.startingAlpha = startingAlpha;
    this.startingLambda = startingLambda;
    this.gridSearchWidth = gridSearchWidth;

    this.seed = seed;
    this.isImplicit = isImplicit;

    this.alwaysTrain = alwaysTrain;
  }

  /**
   * Each getter's JsonProperty name matches the constructor parameter for the same field, which
   * makes serialized output readable by the creator again.
   */
  @JsonProperty("modelId")
  public String getModelId() {
    return modelId;
  }

  /**
   * Returns the primitive, so it never yields null.
   */
  @JsonProperty("saveModel")
  public boolean isSaveModel() {
    return saveModel;
  }

  @JsonProperty("trainingCollection")
  public String getTrainingCollection() {
    return trainingCollection;
  }

  @JsonProperty(OUTPUT_QUERY_SIM_COLLECTION)
  public String getOutputQuerySimCollection() {
    return outputQuerySimCollection;
  }

  @JsonProperty(OUTPUT_ITEMS_FOR_QUERIES_COLLECTION)
  public String getOutputItemsForQueriesCollection() {
    return outputItemsForQueriesCollection;
  }

  /**
   * Serialized as trainingDataFilterQuery even though the getter is getQuery.
   */
  @JsonProperty("trainingDataFilterQuery")
  public String getQuery() {
    return query;
  }

  /**
   * Serialized under popularQueryMin.
   */
  @JsonProperty(POPULAR_QUERY_MIN)
  public Integer getPopularQueryMinItems() {
    return popularQueryMinItems;
  }

  @JsonProperty("trainingSampleFraction")
  public Double getTrainingSampleFraction() {
    return trainingSampleFraction;
  }

  @JsonProperty("itemIdField")
  public String getItemIdField() {
    return itemIdField;
  }

  @JsonProperty("weightField")
  public String getWeightField() {
    return weightField;
  }

  /**
   * Serialized as initialLambda. The boxed value may be null.
   */
  @JsonProperty("initialLambda")
  public Double getStartingLambda() {
    return startingLambda;
  }

  /**
   * Serialized as initialRank.
   */
  @JsonProperty("initialRank")
  public Integer getStartingRank() {
    return startingRank;
  }

  /**
   * Serialized as initialBlocks. Null unless the JSON supplied a value.
   */
  @JsonProperty("initialBlocks")
  public Integer getStartingBlocks() {
    return startingBlocks;
  }

  /**
   * Serialized as maxTrainingIterations.
   */
  @JsonProperty("maxTrainingIterations")
  public Integer getMaxIters() {
    return maxIters;
  }

  @JsonProperty("initialAlpha")
  public Double getStartingAlpha() {
    return startingAlpha;
  }

  /**
   * Serialized as randomSeed.
   */
  @JsonProperty("randomSeed")
  public Long getSeed() {
    return seed;
  }

  /**
   * Serialized as implicitRatings. May return null.
   */
  @JsonProperty("implicitRatings")
  public Boolean getIsImplicit() {
    return isImplicit;
  }

  @JsonProperty("gridSearchWidth")
  public Integer getGridSearchWidth() {
    return gridSearchWidth;
  }

  /**
   * Serialized as numSims, matching the constructor key rather than the field name.
   */
  @JsonProperty("numSims")
  public Integer getNumSimsPerQuery() {
    return numSimsPerQuery;
  }

  @JsonProperty(NUM_ITEMS_PER_QUERY)
  public Integer getNumItemsPerQuery() {
    return numItemsPerQuery;
  }

  @JsonProperty(QUERY_FIELD)
  public String getQueryField() {
    return queryField;
  }

  /**
   * May return null when the JSON omitted alwaysTrain.
   */
  @JsonProperty("alwaysTrain")
  public Boolean getAlwaysTrain() {
    return alwaysTrain;
  }

  /**
   * Returns the stored map reference itself.
   */
  @JsonProperty("trainingDataFrameConfigOptions")
  public Map<String, String> getTrainingDataFrameConfigOptions() {
    return trainingDataFrameConfigOptions;
  }

  @JsonProperty("modelCollection")
  public String getModelCollection() {
    return modelCollection;
  }

  /**
   * Two configs are equal only when they are of the same runtime class, the superclass fields
   * match, and each field compared below matches, with null equal only to null.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // getClass() rather than instanceof means an instance of a subclass is never equal to a plain
    // QuerySimilarityJobConfig, which keeps equals symmetric.
    if (o == null || getClass() != o.getClass()) return false;
    // The id and any other superclass state are checked before the fields of this class.
    if (!super.equals(o)) return false;

    QuerySimilarityJobConfig that = (QuerySimilarityJobConfig) o;

    // Each line applies the same null-aware check: if this side is null the other must be null,
    // otherwise equals decides. The method returns false at the first field that differs.
    if (modelId != null ? !modelId.equals(that.modelId) : that.modelId != null) return false;
    if (trainingCollection != null ? !trainingCollection.equals(that.trainingCollection) : that.trainingCollection != null)
      return false;
    if (query != null ? !query.equals(that.query) : that.query != null) return false;
    if (popularQueryMinItems != null ? !popularQueryMinItems.equals(that.popularQueryMinItems) : that.popularQueryMinItems != null) return false;
    if (trainingSampleFraction != null ? !trainingSampleFraction.equals(that.trainingSampleFraction) : that.trainingSampleFraction != null) return false;
    if (outputQuerySimCollection != null ? !outputQuerySimCollection.equals(that.outputQuerySimCollection) : that.outputQuerySimCollection != null) return false;
    if (outputItemsForQueriesCollection != null ? !outputItemsForQueriesCollection.equals(that.outputItemsForQueriesCollection) : that.outputItemsForQueriesCollection != null) return false;
    if (queryField != null ? !queryField.equals(that.queryField) : that.queryField != null) return false;
    if (itemIdField != null ? !itemIdField.equals(that.itemIdField) : that.itemIdField != null) return false;
    if (weightField != null ? !weightField.equals(that.weightField) : that.weightField != null) return false;
    if (numSimsPerQuery != null ? !numSimsPerQuery.equals(that.numSimsPerQuery) : that.numSimsPerQuery != null) return false;
    if (numItemsPerQuery != null ? !numItemsPerQuery.equals(that.numItemsPerQuery) : that.numItemsPerQuery != null) return false;
    if (startingRank != null ? !startingRank.equals(that.startingRank) : that.startingRank != null) return false;
    if (startingBlocks != null ? !startingBlocks.equals(that.startingBlocks) : that.startingBlocks != null) return false;
    if (maxIters != null ? !maxIters.equals(that.maxIters) : that.maxIters != null) return false;
    if (startingAlpha != null ? !startingAlpha.equals(that.startingAlpha) : that.startingAlpha != null) return false;
    if (startingLambda != null ? !startingLambda.equals(that.startingLambda) : that.startingLambda != null) return false;
    if (gridSearchWidth != null ? !gridSearchWidth.equals(that.gridSearchWidth) : that.gridSearchWidth != null) return false;
    if (seed != null ? !seed.equals(that.seed) : that.seed != null) return false;
    if (isImplicit != null ? !isImplicit.equals(that.isImplicit) : that.isImplicit != null) return false;
    // The last comparison yields the result directly instead of falling through to return true.
    return alwaysTrain != null ? alwaysTrain.equals(that.alwaysTrain) : that.alwaysTrain == null;

  }

  /**
   * Mixes the superclass hash with the same fields equals compares, in the same order. A field
   * added to one method must be added to the other to keep equal objects hashing alike.
   */
  @Override
  public int hashCode() {
    // Starting from the superclass hash means objects that differ only in id usually get different
    // hashes.
    int result = super.hashCode();
    // Each step multiplies by 31 and adds the field hash, with null counting as 0. For example,
    // starting from 5 and a modelId of "a" (hash 97) gives 31 * 5 + 97 = 252. Int overflow simply
    // wraps.
    result = 31 * result + (modelId != null ? modelId.hashCode() : 0);
    result = 31 * result + (trainingCollection != null ? trainingCollection.hashCode() : 0);
    result = 31 * result + (query != null ? query.hashCode() : 0);
    result = 31 * result + (popularQueryMinItems != null ? popularQueryMinItems.hashCode() : 0);
    result = 31 * result + (trainingSampleFraction != null ? trainingSampleFraction.hashCode() : 0);
    result = 31 * result + (outputQuerySimCollection != null ? outputQuerySimCollection.hashCode() : 0);
    result = 31 * result + (outputItemsForQueriesCollection != null ? outputItemsForQueriesCollection.hashCode() : 0);
    result = 31 * result + (queryField != null ? queryField.hashCode() : 0);
    result = 31 * result + (itemIdField != null ? itemIdField.hashCode() : 0);
    result = 31 * result + (weightField != null ? weightField.hashCode() : 0);
    result = 31 * result + (numSimsPerQuery != null ? numSimsPerQuery.hashCode() : 0);
    result = 31 * result + (numItemsPerQuery != null ? numItemsPerQuery.hashCode() : 0);
    result = 31 * result + (startingRank != null ? startingRank.hashCode() : 0);
    result = 31 * result + (startingBlocks != null ? startingBlocks.hashCode() : 0);
    result = 31 * result + (maxIters != null ? maxIters.hashCode() : 0);
    result = 31 * result + (startingAlpha != null ? startingAlpha.hashCode() : 0);
    result = 31 * result + (startingLambda != null ? startingLambda.hashCode() : 0);
    result = 31 * result + (gridSearchWidth != null ? gridSearchWidth.hashCode() : 0);
    result = 31 * result + (seed != null ? seed.hashCode() : 0);
    result = 31 * result + (isImplicit != null ? isImplicit.hashCode() : 0);
    // The final multiply-and-add covers alwaysTrain, the last field in the equals chain.
    result = 31 * result + (alwaysTrain != null ? alwaysTrain.hashCode() : 0);
    return result;
  }

}
