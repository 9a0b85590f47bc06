/*
 * Holds the settings of the ranking metrics Spark job: where the ground truth queries come from,
 * which experiment or query pipelines to replay them against, and where and how to write the
 * results. Jackson builds the outer config and its two nested configs through their annotated
 * constructors, and the getters carry the same keys so serialization mirrors the input. Both
 * nested classes implement Serializable. Defaults appear only as schema strings, except for the
 * ground truth filter, which also has a ready-made list constant.
 */
package com.ixsadex.spark.job.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroup;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaPropertyGroups;
import com.ixsadex.apollo.spark.SparkJobConfig;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Properties for running the ranking metrics job
 */
@Schema(
        type = RankingMetricsSparkJobConfig.TYPE,
        title = "Ranking Metrics",
        description = "use this job to calculate relevance metrics (nDCG etc..) by replaying ground truth queries (see ground truth job) " +
                "against catalog data using variants from an experiment."
)
@SchemaPropertyGroups({
        // The groups cover only the two nested configs; the output collection, K and the per-query
        // flag are declared as schema properties but belong to no group.
        @SchemaPropertyGroup(label = "Ground Truth Parameters", properties = {
            RankingMetricsSparkJobConfig.GROUND_TRUTH_CONFIG,
        }),
        @SchemaPropertyGroup(label = "Ranking Experiment Parameters", properties = {
            RankingMetricsSparkJobConfig.RANKING_EXPERIMENT_CONFIG,
        })
})
@JsonTypeName(RankingMetricsSparkJobConfig.TYPE)
public class RankingMetricsSparkJobConfig extends SparkJobConfig{
    // Used as both the schema type and the Jackson type name, as in the other job configs here.
    public static final String TYPE = "ranking_metrics";
    public static final String GROUND_TRUTH_CONFIG = "groundTruthConfig";
    public static final String RANKING_EXPERIMENT_CONFIG = "rankingExperimentConfig";
    public static final String OUTPUT_COLLECTION = "outputCollection";
    public static final String RANKING_POSITION_K = "rankingPositionK";
    public static final String METRICS_PER_QUERY = "metricsPerQuery";

    // Stored as text because they feed defaultValue; the constructor keeps a null K or flag as
    // null rather than applying 10 or true.
    public static final String DEFAULT_RANKING_POSITION_K = "10";
    public static final String DEFAULT_METRICS_PER_QUERY = "true";

    @SchemaProperty(
            name = GROUND_TRUTH_CONFIG,
            title = "Configure ground truth dataset",
            description = "Configure properties for Ground truth dataset",
            required = true
    )
    private final GroundTruthConfig groundTruthConfig;

    @SchemaProperty(
            name = RANKING_EXPERIMENT_CONFIG,
            title = "Configure experiment",
            description = "Configure properties for the experiment",
            required = true
    )
    private final RankingExperimentConfig rankingExperimentConfig;

    // Required, with a length of at least one, in the schema only; construction accepts null.
    @SchemaProperty(
            name = OUTPUT_COLLECTION,
            title = "Output collection",
            description = "Output collection to save the ranking metrics to",
            required = true
    )
    @Annotations.StringProperty(minLength = 1)
    private final String outputCollection;

    // minimum = 1 keeps K positive in the schema; the default of 10 means metrics are taken over
    // the first ten ranked positions.
    @SchemaProperty(
            name = RANKING_POSITION_K,
            title = "Ranking Position @K",
            description = "Ranking position at K for metrics calculation",
            required = false,
            defaultValue = DEFAULT_RANKING_POSITION_K,
            hints = {"advanced"}
    )
    @Annotations.NumberProperty(minimum = 1)
    private final Integer rankingPositionK;

    // Boxed Boolean, so an omitted flag is null rather than false, while the schema default is
    // true.
    @SchemaProperty(
            name = METRICS_PER_QUERY,
            title = "Calculate metrics per query",
            description = "Calculate ranking metrics per each query in ground truth set and save them to Solr collection",
            required = false,
            defaultValue = DEFAULT_METRICS_PER_QUERY,
            hints = {"advanced"}
    )
    private final Boolean metricsPerQuery;

    // Every argument is stored as given, with no null checks or defaults, unlike the nested
    // configs, which normalize their lists; a payload missing groundTruthConfig yields null from
    // its getter.
    @JsonCreator
    public RankingMetricsSparkJobConfig(@JsonProperty("id") String id,
                                       @JsonProperty(GROUND_TRUTH_CONFIG) GroundTruthConfig groundTruthConfig,
                                       @JsonProperty(RANKING_EXPERIMENT_CONFIG) RankingExperimentConfig rankingExperimentConfig,
                                        @JsonProperty(OUTPUT_COLLECTION) String outputCollection,
                                        @JsonProperty(RANKING_POSITION_K) Integer rankingPositionK,
                                        @JsonProperty(METRICS_PER_QUERY) Boolean metricsPerQuery) {
        super(id);
        this.groundTruthConfig = groundTruthConfig;
        this.rankingExperimentConfig = rankingExperimentConfig;
        this.outputCollection = outputCollection;
        this.rankingPositionK = rankingPositionK;
        this.metricsPerQuery = metricsPerQuery;
    }

    @JsonProperty(GROUND_TRUTH_CONFIG)
    public GroundTruthConfig getGroundTruthConfig() {
        return groundTruthConfig;
    }

    @JsonProperty(RANKING_EXPERIMENT_CONFIG)
    public RankingExperimentConfig getRankingExperimentConfig() {
        return rankingExperimentConfig;
    }

    @JsonProperty(OUTPUT_COLLECTION)
    public String getOutputCollection() {
        return outputCollection;
    }

    @JsonProperty(RANKING_POSITION_K)
    public Integer getRankingPositionK() { return rankingPositionK; }

    @JsonProperty(METRICS_PER_QUERY)
    public Boolean getMetricsPerQuery() {
        return metricsPerQuery;
    }

    // Describes the ground truth collection the job reads: which collection, which filter queries
    // select ground truth rows, and which fields hold the query, the ranked doc ids and each
    // document's weight.
    public static class GroundTruthConfig implements Serializable {
        public static final String INPUT_COLLECTION = "inputCollection";
        /**
         * Only INPUT_COLLECTION is public among the keys; the doc id key's value is "docIdField",
         * though the constant is named DOC_IDS_FIELD.
         */
        private static final String FILTER_QUERIES_LIST = "filterQueries";
        private static final String QUERY_FIELD = "queryField";
        private static final String DOC_IDS_FIELD = "docIdField";
        private static final String WEIGHT_FIELD = "weightField";

        public static final String DEFAULT_QUERY_FIELD = "query";
        public static final String DEFAULT_WEIGHT_FIELD = "weight";

        /**
         * The default filter is turned into a JSON array string for the schema: with
         * DEFAULT_FILTER_QUERY set to type:ground_truth, DEFAULT_FILTER_QUERIES becomes
         * ["type:ground_truth"], the text form of the one-element DEFAULT_FILTER_QUERIES_LIST.
         */
        public static final String DEFAULT_FILTER_QUERY = "type:ground_truth";
        public static final String DEFAULT_FILTER_QUERIES = "[\"" + DEFAULT_FILTER_QUERY + "\"]";

        /**
         * An immutable single-element list of the same filter; the constructor does not fall back
         * to it, since absent or empty filters become an empty list.
         */
        public static final List<String> DEFAULT_FILTER_QUERIES_LIST = Collections.singletonList(DEFAULT_FILTER_QUERY);

        @JsonCreator
        public GroundTruthConfig(@JsonProperty(INPUT_COLLECTION) String inputCollection,
                                 @JsonProperty(FILTER_QUERIES_LIST) List<String> filterQueries,
                                 @JsonProperty(QUERY_FIELD) String queryField,
                                 @JsonProperty(DOC_IDS_FIELD) String docIdField,
                                 @JsonProperty(WEIGHT_FIELD) String weightField) {
            this.inputCollection = inputCollection;
            // Both null and an empty list collapse to Collections.emptyList(); a non-empty list
            // such as ["a:b"] is wrapped read-only, so it cannot be modified through the getter.
            this.filterQueries = filterQueries != null && !filterQueries.isEmpty() ? Collections.unmodifiableList(filterQueries) : Collections.emptyList();
            this.queryField = queryField;
            this.docIdField = docIdField;
            this.weightField = weightField;
        }
        @SchemaProperty(
                name = INPUT_COLLECTION,
                title = "Ground Truth Input Collection",
                description = "Input collection representing ground truth dataset",
                required = true
        )
        @Annotations.StringProperty(minLength = 1)
        private final String inputCollection;

        @SchemaProperty(
                name = FILTER_QUERIES_LIST,
                title = "Filter queries",
                description = "Solr filter queries to apply against Ground truth collection",
                required = false,
                hints = {"advanced"},
                defaultValue = DEFAULT_FILTER_QUERIES
        )
        private final List<String> filterQueries;

        @SchemaProperty(
                name = QUERY_FIELD,
                title = "Query field",
                description = "Query field in the collection",
                defaultValue = DEFAULT_QUERY_FIELD,
                hints = {"advanced"}
        )
        private final String queryField;

        /**
         * The schema default here is the literal docId rather than a named constant, unlike the
         * query and weight fields.
         */
        @SchemaProperty(
                name = DOC_IDS_FIELD,
                title = "Doc ID field",
                description = "Field containing ranked doc id's",
                defaultValue = "docId",
                hints = {"advanced"}
        )
        private final String docIdField;

        @SchemaProperty(
                name = WEIGHT_FIELD,
                title = "Weight Field",
                description = "Field representing the weight of document to the query",
                defaultValue = DEFAULT_WEIGHT_FIELD,
                hints = {"advanced"}
        )
        private final String weightField;

        @JsonProperty(INPUT_COLLECTION)
        public String getInputCollection() {
            return inputCollection;
        }

        @JsonProperty(FILTER_QUERIES_LIST)
        public List<String> getFilterQueries() {
            return filterQueries;
        }

        @JsonProperty(QUERY_FIELD)
        public String getQueryField() {
            return queryField;
        }

        @JsonProperty(DOC_IDS_FIELD)
        public String getDocIdField() {
            return docIdField;
        }

        @JsonProperty(WEIGHT_FIELD)
        public String getWeightField() { return weightField; }
    }

    // Describes the experiment side: the collection to query, the query pipelines or experiment
    // whose variants produce rankings, the field whose values must match the ground truth doc ids,
    // and a default query profile.
    public static class RankingExperimentConfig implements Serializable {
        private static final long serialVersionUID = 980185491556557393L;
        /**
         * Shares the inputCollection key with GroundTruthConfig; the two never clash because each
         * class reads its own nested JSON object.
         */
        public static final String INPUT_COLLECTION = "inputCollection";
        public static final String QUERY_PIPELINES = "queryPipelines";
        public static final String DOC_ID_FIELD = "docIdField";
        public static final String EXPERIMENT_ID = "experimentId";
        public static final String EXPERIMENT_OBJECTIVE_NAME = "experimentObjectiveName";

        public static final String DEFAULT_DOC_ID_FIELD = "id";

        /**
         * Only queryPipelines is normalized: null becomes an empty list, while an empty list is
         * kept as an empty read-only view. Every other value, including defaultProfileId, is
         * stored as given.
         */
        @JsonCreator
        public RankingExperimentConfig(@JsonProperty(INPUT_COLLECTION) String inputCollection,
                                       @JsonProperty(QUERY_PIPELINES) List<String> queryPipelines,
                                       @JsonProperty(DOC_ID_FIELD) String docIdField,
                                       @JsonProperty("defaultProfile") String defaultProfileId,
                                       @JsonProperty(EXPERIMENT_ID) String experimentId,
                                       @JsonProperty(EXPERIMENT_OBJECTIVE_NAME) String experimentObjectiveName) {
            this.inputCollection = inputCollection;
            this.queryPipelines = queryPipelines == null ? Collections.emptyList() : Collections.unmodifiableList(queryPipelines);
            this.docIdField = docIdField;
            this.defaultProfileId = defaultProfileId;
            this.experimentId = experimentId;
            this.experimentObjectiveName = experimentObjectiveName;
        }

        @SchemaProperty(
                name = INPUT_COLLECTION,
                title = "Input Collection",
                description = "Collection to run the experiment on",
                hints = {"advanced"}
        )
        @Annotations.StringProperty(minLength = 1)
        private final String inputCollection;

        @SchemaProperty(
                name = QUERY_PIPELINES,
                title = "Query pipelines",
                description = "Pipeline variants for experiment",
                hints = {"advanced"}
        )
        private final List<String> queryPipelines;

        @SchemaProperty(
                name = DOC_ID_FIELD,
                title = "Doc Id Field",
                description = "Doc id field to retrieve values (Must return values that match the ground truth data)",
                defaultValue = DEFAULT_DOC_ID_FIELD,
                hints = {"advanced"}
        )
        private final String docIdField;

        /**
         * Optional, yet if given it must be non-empty according to the schema; the same holds for
         * the objective name below.
         */
        @SchemaProperty(
                name = EXPERIMENT_ID,
                title = "Experiment ID",
                description = "Calculate ranking metrics using variants from experiment",
                required = false
        )
        @Annotations.StringProperty(minLength = 1)
        private final String experimentId;

        @SchemaProperty(
                name = EXPERIMENT_OBJECTIVE_NAME,
                title = "Experiment metric name",
                description = "Experiment objective name",
                required = false
        )
        @Annotations.StringProperty(minLength = 1)
        private final String experimentObjectiveName;

        /**
         * The JSON key is the literal defaultProfile while the field and getter are named
         * defaultProfileId; the constructor parameter, this annotation and the getter must all
         * keep the same literal.
         */
        @SchemaProperty(
                name = "defaultProfile",
                title = "Default Query Profile",
                description = "Default query profile to use if not specified in experiment variants"
        )
        private final String defaultProfileId;

        @JsonProperty(INPUT_COLLECTION)
        public String getInputCollection() {
            return inputCollection;
        }

        @JsonProperty(QUERY_PIPELINES)
        public List<String> getQueryPipelines() {
            return queryPipelines;
        }

        @JsonProperty(DOC_ID_FIELD)
        public String getDocIdField() {
            return docIdField;
        }

        @JsonProperty(EXPERIMENT_ID)
        public String getExperimentId() {
            return experimentId;
        }

        @JsonProperty("defaultProfile")
        public String getDefaultProfileId() {
            return defaultProfileId;
        }

        @JsonProperty(EXPERIMENT_OBJECTIVE_NAME)
        public String getExperimentObjectiveName() { return experimentObjectiveName; }
    }
}
