/*
 * Describes the settings of the ground truth Spark job as an immutable, Jackson-bound object. Its
 * JSON keys, schema metadata and getters all share the string constants declared on the class.
 * Jackson builds an instance through the annotated constructor, which stores scalar values as
 * given and turns absent collections into empty read-only ones. The getters carry the same keys,
 * so serializing writes back the shape that was read. The schema annotations describe each
 * property for a form, with defaults and groupings, but the class itself never applies those
 * defaults.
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

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Configure properties for Ground-truth job
 */
@Schema(
        type = GroundTruthSparkJobConfig.TYPE,
        title = "Ground Truth",
        description = "Use this job when you want to estimate ground truth queries using click and query signals with document " +
                "relevance per query determined using a click/skip formula. Pair this job with ranking metrics job to calculate relevance metrics, " +
                "such as nDCG")
@JsonTypeName(GroundTruthSparkJobConfig.TYPE)
@SchemaPropertyGroups({
        // Only the signals collection sits in the first group; the remaining seven keys fall under
        // additional options, so each declared property key appears exactly once across the two
        // groups.
        @SchemaPropertyGroup(label = "Input/Output Parameters", properties = {
                GroundTruthSparkJobConfig.SIGNALS_COLLECTION,
        }),
        @SchemaPropertyGroup(label = "Additional Options", properties = {
                GroundTruthSparkJobConfig.SEARCH_LOGS_PIPELINE,
                GroundTruthSparkJobConfig.JOIN_KEY_SEARCH_LOGS,
                GroundTruthSparkJobConfig.JOIN_KEY_SIGNALS,
                GroundTruthSparkJobConfig.SEARCH_LOGS_ADD_OPTS,
                GroundTruthSparkJobConfig.SIGNALS_ADD_OPTS,
                GroundTruthSparkJobConfig.FILTER_QUERIES,
                GroundTruthSparkJobConfig.TOP_QUERIES_LIMIT
        })
})
public class GroundTruthSparkJobConfig extends SparkJobConfig {
    private static final long serialVersionUID = -4259357470055317852L;

    // Used as both the schema type and the Jackson type name, so one edit here renames the job
    // type in both places.
    public static final String TYPE = "ground_truth";
    // Each key below is reused as the constructor's JsonProperty name, the getter's JsonProperty
    // name, the SchemaProperty name and a group entry, so renaming one constant changes the wire
    // format everywhere at once.
    public static final String SIGNALS_COLLECTION = "signalsCollection";
    public static final String SEARCH_LOGS_PIPELINE = "searchLogsPipeline";
    public static final String JOIN_KEY_SEARCH_LOGS = "joinKeySearchLogs";
    public static final String JOIN_KEY_SIGNALS = "joinKeySignals";
    public static final String SEARCH_LOGS_ADD_OPTS = "searchLogsAddOpts";
    public static final String SIGNALS_ADD_OPTS = "signalsAddOpts";
    public static final String FILTER_QUERIES = "filterQueries";
    public static final String TOP_QUERIES_LIMIT = "topQueriesLimit";

    // Defaults are strings because they feed the annotations' defaultValue attributes, even for
    // the Integer limit, whose default is the text "100"; nothing in this class substitutes them
    // when a value is missing, so these getters can still return null.
    public static final String DEFAULT_JOIN_KEY_SEARCH_LOGS = "id";
    public static final String DEFAULT_JOIN_KEY_SIGNALS = "fusion_query_id";
    public static final String DEFAULT_TOP_QUERIES_LIMIT = "100";

    // Scalars, including topQueriesLimit, are stored as received, so missing JSON keys leave them
    // null. The two maps and the list are wrapped read-only, and a null becomes an empty
    // collection, so the getters for those three never return null.
    @JsonCreator
    public GroundTruthSparkJobConfig(@JsonProperty("id") String id,
                                     @JsonProperty(SIGNALS_COLLECTION) String signalsCollection,
                                     @JsonProperty(SEARCH_LOGS_PIPELINE) String searchLogsPipeline,
                                     @JsonProperty(JOIN_KEY_SEARCH_LOGS) String joinKeySearchLogs,
                                     @JsonProperty(JOIN_KEY_SIGNALS) String joinKeySignals,
                                     @JsonProperty(SEARCH_LOGS_ADD_OPTS) Map<String, String> searchLogsAddOpts,
                                     @JsonProperty(SIGNALS_ADD_OPTS) Map<String, String> signalsAddOpts,
                                     @JsonProperty(FILTER_QUERIES) List<String> filterQueries,
                                     @JsonProperty(TOP_QUERIES_LIMIT) Integer topQueriesLimit) {
        super(id);
        this.signalsCollection = signalsCollection;
        this.searchLogsPipeline = searchLogsPipeline;
        this.joinKeySearchLogs = joinKeySearchLogs;
        this.joinKeySignals = joinKeySignals;
        this.searchLogsAddOpts = searchLogsAddOpts != null ? Collections.unmodifiableMap(searchLogsAddOpts) : Collections.emptyMap();
        this.signalsAddOpts = signalsAddOpts != null ? Collections.unmodifiableMap(signalsAddOpts) : Collections.emptyMap();
        // For input without filterQueries the field is Collections.emptyList(), itself immutable,
        // so adding through getFilterQueries() throws UnsupportedOperationException just as it
        // would for a supplied list.
        this.filterQueries = filterQueries != null ? Collections.unmodifiableList(filterQueries) : Collections.emptyList();
        this.topQueriesLimit = topQueriesLimit;
    }

    // Required with a minimum length of one for the schema only; the constructor enforces neither
    // rule, so a null or empty value survives construction.
    @SchemaProperty(
            name = SIGNALS_COLLECTION,
            title = "Signals collection",
            description = "Collection containing click signals and the associated search log identifier",
            required = true)
    @Annotations.StringProperty(minLength = 1)
    private final String signalsCollection;

    // Free-form string options for loading the search logs collection, kept apart from the signals
    // options so each load can be tuned separately.
    @SchemaProperty(
            name = SEARCH_LOGS_ADD_OPTS,
            title = "Search Logs and Options",
            description = "Additional options to use while loading search logs collection",
            required = false,
            hints = {"advanced"}
    )
    private final Map<String, String> searchLogsAddOpts;

    @SchemaProperty(
            name = SIGNALS_ADD_OPTS,
            title = "Additional Signals Options",
            description = "Additional options to use while loading signals collection",
            required = false,
            hints = {"advanced"}
    )
    private final Map<String, String> signalsAddOpts;

    @SchemaProperty(
            name = SEARCH_LOGS_PIPELINE,
            title = "Search Logs Pipeline",
            description = "Pipeline id associated with search log entries",
            required = false,
            hints = {"advanced"}
    )
    @Annotations.StringProperty(minLength = 1)
    private final String searchLogsPipeline;

    @SchemaProperty(
            name = JOIN_KEY_SEARCH_LOGS,
            title = "Join Key (Query Signals)",
            description = "Join key of query signals in the signals collection",
            required = false,
            defaultValue = DEFAULT_JOIN_KEY_SEARCH_LOGS,
            hints = {"advanced"}
    )
    private final String joinKeySearchLogs;

    @SchemaProperty(
            name = JOIN_KEY_SIGNALS,
            title = "Join Key (Click Signals)",
            description = "Join key of click signals in the signals collection",
            required = false,
            defaultValue = DEFAULT_JOIN_KEY_SIGNALS,
            hints = {"advanced"}
    )
    private final String joinKeySignals;

    @SchemaProperty(
            name = FILTER_QUERIES,
            title = "Filter Queries",
            description = "Filter queries to apply while choosing top queries from query signals in signals collection",
            required = false,
            hints = {"advanced"}
    )
    private final List<String> filterQueries;

    // Boxed Integer, so an omitted limit is null rather than 0.
    @SchemaProperty(
            name = TOP_QUERIES_LIMIT,
            title = "Top Queries Limit",
            description = "Total number of queries to pick for Ground truth calculations",
            required = false,
            hints = {"advanced"},
            defaultValue = DEFAULT_TOP_QUERIES_LIMIT
    )
    private final Integer topQueriesLimit;

    // Getters repeat the JsonProperty keys so Jackson serializes each field of this class under
    // the same name the constructor reads, keeping a write-then-read round trip consistent.
    @JsonProperty(SIGNALS_COLLECTION)
    public String getSignalsCollection() { return signalsCollection; }

    @JsonProperty(SEARCH_LOGS_PIPELINE)
    public String getSearchLogsPipeline() { return searchLogsPipeline; }

    @JsonProperty(JOIN_KEY_SEARCH_LOGS)
    public String getJoinKeySearchLogs() {
        return joinKeySearchLogs;
    }

    @JsonProperty(JOIN_KEY_SIGNALS)
    public String getJoinKeySignals() {
        return joinKeySignals;
    }

    @JsonProperty(SEARCH_LOGS_ADD_OPTS)
    public Map<String, String> getSearchLogsAddOpts() { return searchLogsAddOpts; }

    @JsonProperty(SIGNALS_ADD_OPTS)
    public Map<String, String> getSignalsAddOpts() {
        return signalsAddOpts;
    }

    @JsonProperty(FILTER_QUERIES)
    public List<String> getFilterQueries() {
        return filterQueries;
    }

    @JsonProperty(TOP_QUERIES_LIMIT)
    public Integer getTopQueriesLimit() { return topQueriesLimit; }
}
