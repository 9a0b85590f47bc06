/*
 * Jackson-bound configuration for the head/tail query analysis job. The @JsonCreator constructor
 * reads every property from JSON, passes the Solr input and output settings to SolrIOJobConfig,
 * and stores the rest in final fields that the job reads through the @JsonProperty getters. The
 * Annotations markers describe each field for the generated config schema, but the constructor
 * applies none of their defaults, so absent numbers, lists and most Booleans stay null. Two values
 * are derived rather than read: the output collection, computed from the training collection when
 * none is given, and the stop-word list, extracted from the analyzer schema.
 */
package com.ixsadex.spark.job.config.ml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.spark.util.SparkJobConfigUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

@Annotations.Schema(
        type = HeadTailAnalysisJobConfig.TYPE,
        title = "Head/Tail Analysis",
        description = "Use this job when you want to compare the head and tail of your queries to find common " +
                "misspellings and rewritings. " +
                "See the insights analytics pane for a review of the results of the job.")
@Annotations.SchemaPropertyOverrides(
        values = {
                @Annotations.SchemaPropertyOverride(field = "fieldToVectorize", title = "Query Field Name",
                        description = "Field containing the queries", defaultValue = "query", required = true),
                @Annotations.SchemaPropertyOverride(field = "outputCollection", description = "Solr collection to store head tail analytics results. Defaults to job_reports collection. It is recommended to use the default output collection for best schema compatibility.", required = false),
                @Annotations.SchemaPropertyOverride(field = "trainingCollection", title = "Input Collection", required = true,
                        description = "Signals collection containing queries and event counts. " +
                                "Raw signals or aggregation collection can be used. " +
                                "If aggregation collection is being used, update the filter query " +
                                "in advanced options"),
                @Annotations.SchemaPropertyOverride(field = "trainingDataFilterQuery", title = "Signals data filter query",
        description = "Solr query to use when loading click signals data",
        defaultValue = HeadTailAnalysisJobConfig.DEFAULT_FILTER_QUERY, hints = "dummy"),
                @Annotations.SchemaPropertyOverride(field = "sourceFields", hints = "hidden"),
        }
)
@JsonTypeName(HeadTailAnalysisJobConfig.TYPE)
public class HeadTailAnalysisJobConfig extends SolrIOJobConfig {

    private static final long serialVersionUID = -7203864078589353437L;
    public static final String TYPE = "headTailAnalysis";
    // Selects the two signal types matching the mainType and filterType defaults; the field name
    // "type" equals DEFAULT_SIGNAL_TYPE_FIELD.
    public static final String DEFAULT_FILTER_QUERY = "type:click OR type:response";
    public static final String DEFAULT_FIELD_TO_VECTORIZE = "query";
    public static final String DEFAULT_SIGNAL_TYPE_FIELD = "type";

    // Optional and stored exactly as given, null included. Its getter has no @JsonProperty, so it
    // relies on the bean name tailRewriteCollection matching the constructor key.
    @Annotations.SchemaProperty(
            name = "tailRewriteCollection",
            title = "Tail Rewrite Collection",
            description = "Collection where tail rewrites are stored. Defaults to app's query rewrite staging collection",
            required = false
    )
    protected final String tailRewriteCollection;

    // The constructor also extracts stopwordsList from this JSON, so editing the analyzer is the
    // only way to change the stop words. The default standardStem schema contains no stop-filter
    // entry.
    @Annotations.SchemaProperty(
    title = "Lucene Analyzer Schema",
    description = "LuceneTextAnalyzer schema for tokenization (JSON-encoded)",
    defaultValue = AnalyzerSchemas.standardStem,
    hints = {"lengthy", "advanced", "code/json"}
    )
    @Annotations.StringProperty(minLength = 1)
    private final String analyzerConfigQuery;

    // One of the three names returned by getDefaultSourceFields, together with fieldToVectorize
    // and signalTypeField.
    @Annotations.SchemaProperty(
        title = "Event Count Field Name",
        description = "Field containing the number of times an event (like a click) occurs for a particular query; " +
                "count_i in the raw signal collection or aggr_count_i in the aggregated signal collection.",
        required = true,
        defaultValue = "count_i"
    )
    @Annotations.StringProperty(minLength = 1)
    private final String countField;

    // The default "click" is one of the two types in DEFAULT_FILTER_QUERY. Changing it without
    // widening the filter query leaves the loaded signals without any of this type.
    @Annotations.SchemaProperty(
            title = "Main Event Type",
            description = "The main signal event type (e.g. click) that head tail analysis is based on. " +
                          "E.g., if main type is click, then head and tail queries are defined by the number of clicks.",
            required = true,
            defaultValue = "click"
    )
    @Annotations.StringProperty(minLength = 1)
    private final String mainType;

    // Read through getSecondType but serialized under "filterType". It is optional, so null or
    // blank passes to the job unchanged.
    @Annotations.SchemaProperty(
            title = "Filtering Event Type",
            description = "The secondary event type (e.g. response) that can be used for filtering out rare searches. " +
                          "Note: In order to use the `response` default value, please make sure you have type:response in " +
                          "the input collection. " +
                          "If there is no need to filter on number of searches, please leave this parameter blank.",
            required = false,
            defaultValue = "response"
    )
    private final String filterType;


    // Its default "type" is the field that DEFAULT_FILTER_QUERY filters on, so the two must name
    // the same field.
    @Annotations.SchemaProperty(
            title = "Field Name of Signal Type",
            description = "The field name of signal type in the input collection.",
            required = true,
            defaultValue = DEFAULT_SIGNAL_TYPE_FIELD
    )
    private final String signalTypeField;

    // Boxed and not defaulted in the constructor, so JSON without this key yields null, not 1.
    // Exposed as getMinCount1.
    @Annotations.SchemaProperty(
        title = "Minimum Main Event Count",
        description = "Minimum number of main events (e.g. clicks after aggregation) necessary for the query to be considered. " +
                "The job will only analyze queries with clicks greater or equal to this number.",
        required = false,
        defaultValue = "1"
    )
    private final Integer minCountMain;

    // Exposed as getMinCount2. Like minCountMain, it stays null when absent rather than taking the
    // schema default of 20.
    @Annotations.SchemaProperty(
            title = "Minimum Filtering Event Count",
            description = "Minimum number of filtering events (e.g. searches after aggregation) necessary for the query to be considered. " +
                    "The job will only analyze queries that were issued greater or equal to this number of times.",
            required = false,
            defaultValue = "20"
    )
    private final Integer minCountFilter;


    // Stored without a range check, so 0 or a negative value passes through unchanged.
    @Annotations.SchemaProperty(
        title = "Minimum Query Length ",
        description = "Minimum length of a query to be included for analysis. " +
                "The job will only analyze queries with length greater than or equal to this value.",
        required = false,
        defaultValue = "2"
    )
    private final Integer queryLenThreshold;

    // Any Double is stored. The -1.0, fraction, 1.0 and count cases are not checked here, so
    // values such as 0.0 or -5.0 pass through.
    @Annotations.SchemaProperty(
            title = "Head Count Threshold",
            description = "User defined threshold for head definition. " +
                    "value=-1.0 will allow the program to pick the number automatically. " +
                    "value<1.0 denotes a percentage (e.g 0.1 means put the top 10% of queries into the head), " +
                    "value=1.0 denotes 100% (e.g 1 means put all queries into the head), " +
                    "value>1.0 denotes the exact number of queries to put in the head (e.g 100 means the top 100 queries constitute the head)",
            required = false,
            defaultValue = "-1.0",
            hints = "advanced",
            group = "advanced"
    )
    private final Double userHead;

    @Annotations.SchemaProperty(
            title = "Tail Count Threshold",
            description = "User defined threshold for tail definition. " +
                    "value=-1.0 will allow the program to pick the number automatically. " +
                    "value<1.0 denotes a percentage, (e.g 0.1 means put the bottom 10% of queries into the tail) " +
                    "value=1.0 denotes 100% (e.g 1 means put all queries into the tail), " +
                    "value>1.0 denotes the exact number of queries to put into the tail (e.g 100 means the bottom 100 queries constitute the tail).",
            required = false,
            defaultValue = "-1.0",
            hints = "advanced",
            group = "advanced"
    )
    private final Double userTail;

    // One list mixes two meanings. With the default [100.0, 0.01], the first entry counts 100
    // queries and the second means 1% of unique queries. The constructor keeps the caller's list
    // and the getter returns that same reference.
    @Annotations.SchemaProperty(
            title = "Top X% Head Query Event Count",
            description = "Compute how many total events come from the top X head queries " +
                    "(Either a number greater than or equal to 1.0 or a percentage of the total number of unique queries)",
            required = false,
            hints = "advanced",
            group = "advanced"
    )
    @Annotations.ArrayProperty(defaultValue = "[100.0, 0.01]")
    private final List<Double> topQ;

    // Each entry is a fraction of total events; 0.50 asks how many top queries make up half of all
    // events.
    @Annotations.SchemaProperty(
            title = "Number of Queries that Constitute X% of Total Events",
            description = "Compute how many queries constitute each of the specified event portions(E.g., 0.25, 0.50)",
            required = false,
            defaultValue = "[0.25, 0.50, 0.75]",
            hints = "advanced",
            group = "advanced"
    )
    @Annotations.ArrayProperty(defaultValue = "[0.25, 0.50, 0.75]")
    private final List<Double> trafficPerc;

    @Annotations.SchemaProperty(
            title = "Bottom X% Tail Query Event Count",
            description = "Compute the total number of queries that are spread " +
                    "over each of the specified tail event portions (E.g., 0.01)",
            required = false,
            hints = "advanced",
            group = "advanced"
    )
    @Annotations.ArrayProperty(defaultValue = "[0.01]")
    private final List<Double> lastTraffic;

    // With [5.0], the job reports how many queries have fewer than 5 events; the list is stored by
    // reference like topQ.
    @Annotations.SchemaProperty(
            title = "Event Count Computation Threshold",
            description = "Compute how many queries have events less than each value specified (E.g., a value of 5.0 would " +
                    "return the number of queries that have less than 5 associated events)",
            required = false,
            defaultValue = "[5.0]",
            hints = "advanced",
            group = "advanced"
    )
    @Annotations.ArrayProperty(defaultValue = "[5.0]")
    private final List<Double> trafficCount;

    // Optional blob reference; minLength 1 is a schema rule only, and the constructor accepts null
    // or empty.
    @Annotations.SchemaProperty(
            title = "Keywords blob name",
            description = "Name of the keywords blob resource. Typically, this should be a csv file uploaded to blob " +
                    "store in a specific format. Check documentation for more details on format and uploading to blob store ",
            required = false
    )
    @Annotations.StringProperty(
            minLength = 1,
            blobType = BlobResourceType.SPARK_FILE,
            reference = FusionResourceType.BLOB
    )
    private final String keywordsBlobName;

    // Per its description, the default 6 lets a 12-character query match a string within edit
    // distance 12/6 = 2. Raising it to 12 allows only distance 1.
    @Annotations.SchemaProperty(
            title = "Edit Distance vs String Length Scale",
            description = "A scaling factor used to normalize the length of the query string. " +
                    "This filters head and tail string match based on if edit_dist <= string_length/length_scale. " +
                    "A large value for this factor leads to a shorter spelling list. " +
                    "A smaller value leads to a longer spelling list but may add lower quality corrections.",
            required = false,
            defaultValue = "6",
            hints = "advanced",
            group = "advanced"
    )
    private final Integer lenScale;

    // The test is "more than", so with the default 4 a head and tail must share at least 5 tokens.
    @Annotations.SchemaProperty(
            title = "Head and tail Overlap threshold",
            description = "The threshold for the number of overlapping tokens between the head and tail. " +
                    "When a head string and tail string share more tokens than this threshold, they are considered a good match.",
            required = false,
            defaultValue = "4",
            hints = "advanced",
            group = "advanced"
    )
    private final Integer overlapThreshold;

    //weight on how much extra score we should boost for overlap num between the head and tail string
    @Annotations.SchemaProperty(
            title = "Token Overlap Number Boost",
            description = "When there are multiple possible head matches for a tail, we rank heads based on: " +
                            "overlapNumBoost * overlapNum + headQueryCountBoost * log(headQueryCount). " +
                            "A big number puts more weight on how many tokens match between the head and tail query " +
                            "strings instead of the number of times a head query appears.",
            required = false,
            defaultValue = "10.0",
            hints = {"hidden", "advanced"},
            group = "advanced"
    )
    @Annotations.NumberProperty(minimum = 0.0)
    private final Double overlapNumBoost;

    //weight on how much extra score we should boost for head query count
    @Annotations.SchemaProperty(
            title = "Head query count boost",
            description = "When there are multiple possible head matches for tail, we rank heads based on: " +
                             "overlapNumBoost * overlapNum + headQueryCountBoost * log(headQueryCount). " +
                             "A big number puts more weight on the count head query instead of the number of tokens shared " +
                             "between the head and tail query strings",
            required = false,
            defaultValue = "1.0",
            hints = {"hidden","advanced"},
            group = "advanced"

    )
    @Annotations.NumberProperty(minimum = 0.0)
    private final Double headQueryCntBoost;

    // Unlike enableAutoPublish, this is stored as given, so getTailRewrite may return null when
    // the key is absent.
    @Annotations.SchemaProperty(
            title = "Generate tail rewrite table",
            description = "If true, also generate tail rewrite table, o.w., only get distributions. " +
                    "May need to set it to false in the very first run to help customize head and tail positions.",
            required = false,
            defaultValue = "true",
            hints = "advanced",
            group = "advanced"

    )
    private final Boolean tailRewrite;

    // Has no constructor parameter; it is always set from analyzerConfigQuery. The field
    // annotation lets it be written out with the other properties.
    @Annotations.SchemaProperty(
            title = "List of stopwords",
            description = "Stopwords defined in Lucene analyzer config",
            hints = {"readonly", "hidden"} // internal-facing field only
    )
    @Annotations.StringProperty(
            minLength = 1,
            blobType = BlobResourceType.SPARK_FILE,
            reference = FusionResourceType.BLOB
    )
    @JsonProperty("stopwordsList")
    private final List<String> stopwordsList;

    // Swallows any incoming stopwordsList so that a serialized config can be read back without
    // error while the list is still recomputed from the analyzer schema.
    @JsonProperty("stopwordsList") public void setStopwordsList(List<String> stopwordsList) {
        // Do nothing
    }

    // Normalized in the constructor, so unlike the other Booleans it is never null.
    @Annotations.SchemaProperty(
            title = "Enable auto-publishing",
            description = "If true, automatically publishes rewrites for rules. " +
                    "Default is false to allow for initial human-aided reviewing",
            required = false,
            defaultValue = "false",
            hints = "advanced",
            group = "advanced"

    )
    @JsonProperty("enableAutoPublish")
    private final Boolean enableAutoPublish;


    @JsonProperty("analyzerConfigQuery")
    public String getAnalyzerConfigQuery() {
        return analyzerConfigQuery;
    }

    @JsonProperty("keywordsBlobName")
    public String getKeywordsBlobName() {
        return keywordsBlobName;
    }

    @JsonProperty("lenScale")
    public Integer getLenScale() {
        return lenScale;
    }

    @JsonProperty("overlapThreshold")
    public Integer getOverlapThreshold() {
        return overlapThreshold;
    }

    @JsonProperty("overlapNumBoost")
    public Double getOverlapNumBoost() {
        return overlapNumBoost;
    }

    @JsonProperty("headQueryCntBoost")
    public Double getHeadQueryCntBoost() {
        return headQueryCntBoost;
    }

    @JsonProperty("userTail")
    public Double getUserTail() {
        return userTail;
    }

    @JsonProperty("topQ")
    public List<Double> getTopQ() {
        return topQ;
    }

    @JsonProperty("trafficPerc")
    public List<Double> getTrafficPerc() {
        return trafficPerc;
    }

    @JsonProperty("lastTraffic")
    public List<Double> getLastTraffic() {
        return lastTraffic;
    }

    @JsonProperty("trafficCount")
    public List<Double> getTrafficCount() {
        return trafficCount;
    }


    @JsonProperty("countField")
    public String getCountField() {
        return countField;
    }

    @JsonProperty("mainType")
    public String getMainType() {
        return mainType;
    }

    // The getter name differs from the JSON key; the @JsonProperty value, not the method name,
    // fixes the serialized name "filterType".
    @JsonProperty("filterType")
    public String getSecondType() {
        return filterType;
    }

    @JsonProperty("signalTypeField")
    public String getSignalTypeField() {
        return signalTypeField;
    }

    // Returns minCountMain under the key "minCountMain"; renaming the method does not change the
    // JSON.
    @JsonProperty("minCountMain")
    public Integer getMinCount1() {
        return minCountMain;
    }

    // Returns minCountFilter under the key "minCountFilter".
    @JsonProperty("minCountFilter")
    public Integer getMinCount2() {
        return minCountFilter;
    }

    @JsonProperty("queryLenThreshold")
    public Integer getQueryLenThreshold() {
        return queryLenThreshold;
    }

    @JsonProperty("userHead")
    public Double getUserHead() {
        return userHead;
    }

    // May be null, since the constructor applies no default.
    @JsonProperty("tailRewrite")
    public Boolean getTailRewrite() {return tailRewrite; }

    // Always true or false because of the constructor's normalization.
    @JsonProperty("enableAutoPublish")
    public Boolean getEnableAutoPublish() {
        return enableAutoPublish;
    }

    // Builds the source field list from the query field, count field and signal-type field via
    // StringUtils.toStringList. @JsonIgnore keeps this derived value out of the JSON.
    @Override
    @JsonIgnore
    public String getDefaultSourceFields() {
        return StringUtils.toStringList(Arrays.asList(fieldToVectorize, countField, signalTypeField));
    }

    // Maps every JSON key to a parameter; keys absent from the JSON arrive as null. Only the
    // output collection, the stop-word list and enableAutoPublish are transformed.
    @JsonCreator
    public HeadTailAnalysisJobConfig(
            @JsonProperty("id") String id,
            @JsonProperty("randomSeed") Long randomSeed,
            @JsonProperty("trainingCollection") String trainingCollection,
            @JsonProperty("outputCollection") String outputCollection,
            @JsonProperty("overwriteOutput") Boolean overwriteOutput,
            @JsonProperty("trainingDataFilterQuery") String trainingDataFilterQuery,
            @JsonProperty("fieldToVectorize") String fieldToVectorize,
            @JsonProperty("samplePct") Double samplePct,
            @JsonProperty("trainingDataFrameConfigOptions") Map<String,String> trainingDataFrameConfigOptions,
            @JsonProperty("analyzerConfigQuery") String analyzerConfigQuery,
            @JsonProperty("countField") String countField,
            @JsonProperty("mainType") String mainType,
            @JsonProperty("filterType") String filterType,
            @JsonProperty("signalTypeField") String signalTypeField,
            @JsonProperty("minCountMain") Integer minCountMain,
            @JsonProperty("minCountFilter") Integer minCountFilter,
            @JsonProperty("queryLenThreshold") Integer queryLenThreshold,
            @JsonProperty("userHead") Double userHead,
            @JsonProperty("userTail") Double userTail,
            @JsonProperty("topQ") List<Double> topQ,
            @JsonProperty("trafficPerc") List<Double> trafficPerc,
            @JsonProperty("lastTraffic") List<Double> lastTraffic,
            @JsonProperty("trafficCount") List<Double> trafficCount,
            @JsonProperty("keywordsBlobName") String keywordsBlobName,
            @JsonProperty("overlapThreshold") Integer overlapThreshold,
            @JsonProperty("lenScale") Integer lenScale,
            @JsonProperty("overlapNumBoost") Double overlapNumBoost,
            @JsonProperty("headQueryCntBoost") Double headQueryCntBoost,
            @JsonProperty("tailRewrite") Boolean tailRewrite,
            @JsonProperty("tailRewriteCollection") String tailRewriteCollection,
            @JsonProperty("enableAutoPublish") Boolean enableAutoPublish
            ) {
        // Must come first, so the output collection is derived by the static getOutputCollection.
        // The format is fixed to "solr", and sourceFields is SOURCE_FIELDS_IMPLICIT_TO_JOB instead
        // of a user value.
        super(id, "solr", trainingCollection, trainingDataFilterQuery, samplePct, trainingDataFrameConfigOptions, getOutputCollection(trainingCollection, outputCollection), overwriteOutput, SOURCE_FIELDS_IMPLICIT_TO_JOB, fieldToVectorize, randomSeed);
        this.analyzerConfigQuery = analyzerConfigQuery;
        this.countField = countField;
        this.mainType = mainType;
        this.filterType = filterType;
        this.signalTypeField = signalTypeField;
        this.minCountMain = minCountMain;
        this.minCountFilter = minCountFilter;
        this.queryLenThreshold = queryLenThreshold;
        this.userHead = userHead;
        this.userTail = userTail;
        this.topQ = topQ;
        this.trafficPerc = trafficPerc;
        this.lastTraffic = lastTraffic;
        this.trafficCount = trafficCount;
        this.keywordsBlobName = keywordsBlobName;
        this.overlapThreshold = overlapThreshold;
        this.lenScale = lenScale;
        this.overlapNumBoost = overlapNumBoost;
        this.headQueryCntBoost = headQueryCntBoost;
        this.tailRewrite = tailRewrite;
        this.tailRewriteCollection = tailRewriteCollection;
        // Uses the constructor parameter, so the list always matches the stored
        // analyzerConfigQuery.
        this.stopwordsList = SparkJobConfigUtil.extractStopwordsFromLuceneAnalyzer(analyzerConfigQuery);
        // Only an explicit true stays true; null and false both become false.
        this.enableAutoPublish = enableAutoPublish != null && enableAutoPublish ? enableAutoPublish : false;
    }

    // Returns the stored value, which may be null when the key was absent.
    public String getTailRewriteCollection() {
        return tailRewriteCollection;
    }

    // Static because it is called inside the super(...) arguments, where no instance method may be
    // used yet.
    @JsonIgnore
    public static String getOutputCollection(String collection, String outputCollection) {
        // Trimming here only decides emptiness; the value returned at the end is the original,
        // untrimmed outputCollection.
        String trimmedValue = outputCollection != null ? outputCollection.trim() : null;
        // Derivation needs both an empty output value and a known training collection. If
        // collection is null, outputCollection is returned as given.
        if (StringUtils.isEmpty(trimmedValue) && collection != null) {
            // Checked first without conflict: "shop_signals_aggr" ends with "_aggr", not
            // "_signals", so it reaches the next branch. "shop_signals" becomes
            // "shop_job_reports".
            if (collection.endsWith("_signals")) {
                return collection.substring(0, collection.length() - "_signals".length()) + "_job_reports";
            } else if (collection.endsWith("_signals_aggr")) {
                // Strips 8 + 5 = 13 characters, so "shop_signals_aggr" becomes "shop" and then
                // "shop_job_reports".
                return collection.substring(0, collection.length() - "_signals".length() - "_aggr".length()) + "_job_reports";
            }

            // Any other name gets the suffix appended, e.g. "shop" becomes "shop_job_reports".
            return collection+"_job_reports";
        }

        // A non-empty value is kept exactly as the caller passed it, surrounding whitespace
        // included.
        return outputCollection;
    }
}
