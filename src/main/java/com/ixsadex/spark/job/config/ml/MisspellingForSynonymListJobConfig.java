/*
 * Holds the settings of a Spark job that reads search strings from a Solr collection, finds likely
 * misspelled tokens and phrases, and pairs them with corrections; it also describes those settings
 * as a schema for a configuration form. Jackson builds an instance through the @JsonCreator
 * constructor, which hands the shared input and output settings to SolrIOJobConfig and keeps the
 * spelling settings in final fields. Matching @JsonProperty getters write the same keys back out.
 * Apart from two derived values, each argument is stored exactly as received, so schema defaults
 * and ranges are not applied here. The stopword list is computed once from the two analyzer JSON
 * strings, and getDefaultSourceFields names the extra input fields the job reads.
 */
package com.ixsadex.spark.job.config.ml;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.spark.util.SparkJobConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Annotations.Schema(
    type = MisspellingForSynonymListJobConfig.TYPE,
    title = "Token and Phrase Spell Correction",
    description="Use this job to compute token and phrase level spell correction which you can use in your synonym list."
)

@Annotations.SchemaPropertyOverrides(
    values = {
        @Annotations.SchemaPropertyOverride(field = "fieldToVectorize", title = "Input Field", description = "Field containing search strings.", defaultValue = "query", required = true),
        @Annotations.SchemaPropertyOverride(field = "outputCollection", description = "Collection to store misspelling and correction pairs. Defaults to the query_rewrite_staging collection for the application.", required = false, hints = "dummy"),
        @Annotations.SchemaPropertyOverride(field = "trainingCollection", title = "Input Collection", required = true, description = "Collection containing search strings and event counts. Should ideally be the signals collection.If an aggregation collection is being used, update the filter query in the advanced options"),
        @Annotations.SchemaPropertyOverride(field = "trainingDataFilterQuery", title = "Data filter query", description = "Solr query to additionally filter the search strings. Please let it be empty if 'type' field is unavailable in the input collection.", defaultValue = "type:click OR type:response", hints = "dummy"),
        @Annotations.SchemaPropertyOverride(field = "sourceFields", hints = "hidden")
    }
)

@JsonTypeName(MisspellingForSynonymListJobConfig.TYPE)
public class MisspellingForSynonymListJobConfig extends SolrIOJobConfig {

	// Java serialization version: serialized instances carrying a different value fail to
	// deserialize into this class.
	private static final long serialVersionUID = 6548131566176710504L;
	// Type id shared by @Annotations.Schema and @JsonTypeName; JSON must carry exactly this id to
	// be mapped onto this class.
	public static final String TYPE = "tokenPhraseSpellCorrection";
	// The constants from here on are the JSON keys used by the schema annotations, the
	// @JsonProperty getters and the constructor parameters alike, so changing one constant renames
	// the key in all three places.
	public static final String STOPWORDS_BLOB_NAME = "stopwordsBlobName";
	public static final String MIN_PREFIX = "minPrefix";
	// The key string is used exactly as written, so JSON input must spell it the same way for
	// minMispellingLen to be filled.
	public static final String MIN_MISSPELLING_LEN = "minMispellingLen";
	public static final String MAX_DISTANCE = "maxDistance";
	public static final String SIGNAL_DATA = "signalDataIndicator";
	public static final String SIGNAL_TYPE_FIELD = "signalTypeField";
	public static final String MAIN_TYPE = "mainType";
	public static final String FILTER_TYPE = "filterType";
	public static final String COUNT_FIELD = "countField";
	public static final String MIN_COUNT_MAIN = "minCountMain";
	public static final String MIN_COUNT_FILTER = "minCountFilter";
	public static final String DICTIONARY_COLLECTION = "dictionaryCollection";
	public static final String DICTIONARY_FIELD = "dictionaryField";
	public static final String DICTIONARY_DATA_FILTER_QUERY = "dictionaryDataFilterQuery";
	public static final String LAST_CHAR_MATCH_BOOST = "lastCharMatchBoost";
	public static final String SOUND_MATCH_BOOST = "soundMatchBoost";
	public static final String CORRECT_COUNT_BOOST = "correctCntBoost";
	public static final String EDIT_DIST_BOOST = "editDistBoost";
	public static final String ANALYZER_CONFIG_QUERY = "analyzerConfigQuery";
	public static final String ANALYZER_CONFIG_DICTIONARY = "analyzerConfigDictionary";
	public static final String CORRECTION_THRESHOLD = "correctionThreshold";
	public static final String MISSPELLING_THRESHOLD = "misspellingThreshold";
	public static final String LEN_SCALE = "lenScale";
	public static final String COR_MIS_RATIO = "corMisRatio";

    // Still read and written under STOPWORDS_BLOB_NAME, but the constructor never uses it to build
    // stopwordsList, which comes only from the analyzer configs.
    @Deprecated
    @Annotations.SchemaProperty(name = STOPWORDS_BLOB_NAME, title = "Stopwords blob (Deprecated)", description = "Name of stopwords blob resource (.txt or .rtf file uploaded to the blob store). This field is marked for deprecation. Going forward, please specify the stopwords blob name as a luceneSchema property.",
            required = false, hints = {"advanced"})
    @Annotations.StringProperty(minLength = 1, blobType = BlobResourceType.SPARK_FILE, reference = FusionResourceType.BLOB)
    private final String stopWordsBlobName;

    // Public final fields here are also exposed through getters; both paths return the value given
    // to the constructor, and null means the key was absent or null in the JSON.
    @Annotations.SchemaProperty(name = DICTIONARY_COLLECTION, title = "Dictionary Collection", description = "Solr Collection containing dictionary with correct spellings. E.g., product catalog.", required = false)
    public final String dictionaryCollection;

    // Kept as one comma-separated string; nothing in this class splits it into separate field
    // names.
    @Annotations.SchemaProperty(name = DICTIONARY_FIELD, title = "Dictionary Field", description = "Solr field containing dictionary text. Multiple fields can be specified using the format: field1,field2 etc.", required = false)
    public final String dictionaryField;

    // Also becomes the first entry of the source-field list built in getDefaultSourceFields.
    @Annotations.SchemaProperty(name = COUNT_FIELD, title = "Count Field", description = "Solr field containing query count", required = false, defaultValue = "count_i")
    public final String countField;

    @Annotations.SchemaProperty(name = MAIN_TYPE, title = "Main Event Type", description = "The main signal event type (e.g. click) that the job is based on if input is signal data. E.g., if main type is click, then head and tail tokens/phrases are defined by the number of clicks.", required = false, defaultValue = "click")
    private final String mainType;

	// The description says to leave this blank to turn off filtering on search counts; the
	// constructor keeps a blank string as blank and does not turn it into null.
	@Annotations.SchemaProperty(name = FILTER_TYPE, title = "Filtering Event Type", description = "The secondary event type (e.g. response) that can be used for filtering out rare searches."+
			"Note: In order to use this `response` default value, please make sure you have type:response in the input collection."+
			"If there is no need to filter on number of searches, please leave this parameter blank.", required = false, defaultValue = "response")
	private final String filterType;

	// Becomes the second entry of the source-field list built in getDefaultSourceFields, after
	// countField.
	@Annotations.SchemaProperty(name = SIGNAL_TYPE_FIELD, title = "Field Name of Signal Type", description = "The field name of signal type in the input collection.", required = false, defaultValue = "type",
			hints = {"advanced"})
	private final String signalTypeField;

    // Boxed Integer, so an absent key stays null rather than becoming 0. Per the description, with
    // 1 a query with one main event passes and a query with zero does not.
    @Annotations.SchemaProperty(name = MIN_COUNT_MAIN, title = "Minimum Main Event Count", description = "Minimum number of main events (e.g. clicks after aggregation) necessary for the query to be considered. The job will only analyze queries with clicks greater or equal to this number.", required = false, defaultValue = "1")
    private final Integer minCountMain;

    // Per the description the bound is inclusive: with the default 10, a query issued 10 times is
    // analyzed and one issued 9 times is not.
    @Annotations.SchemaProperty(name = MIN_COUNT_FILTER, title = "Minimum Filtering Event Count", description = "Minimum number of filtering events (e.g. searches after aggregation) necessary for the query to be considered. The job will only analyze queries that were issued greater or equal to this number of times.", required = false, defaultValue = "10")
    private final Integer minCountFilter;

    // Applies when loading the dictionary collection, separate from the trainingDataFilterQuery
    // that goes to the parent.
    @Annotations.SchemaProperty(name = DICTIONARY_DATA_FILTER_QUERY, title = "Dictionary Data Filter Query", description = "Solr query to use when loading dictionary data", defaultValue = "*:*", hints = {"advanced"})
    public final String dictionaryDataFilterQuery;

    // The IntegerProperty minimum of 0 is a schema rule only; the constructor stores whatever
    // value arrives without checking it.
    @Annotations.SchemaProperty(name = MIN_PREFIX, title = "Minimum Prefix Match", description = "The minimum number of matches on starting characters. Note: Setting it to 0 may largely increase running time. ", required = false, defaultValue = "1")
    @Annotations.IntegerProperty(minimum = 0)
    public final Integer minPrefix;

    // With the default 5, a four-character token is shorter than the limit and is not checked as a
    // misspelling.
    @Annotations.SchemaProperty(name = MIN_MISSPELLING_LEN, title = "Minimum Length of Misspelling", description = "The minimum length of misspelling to check. Smaller number may lead to problematic corrections. E.g., It is hard to find the right correction for a two or three character string. ", required = false, defaultValue = "5")
    @Annotations.IntegerProperty(minimum = 1)
    public final Integer minMispellingLen;

    // With maxDistance 2, candidates one or two edits away stay eligible, and a candidate three
    // edits away is excluded.
    @Annotations.SchemaProperty(name = MAX_DISTANCE, title = "Maximum Edit Distance", description = "The maximum edit distance between related token/phrases you are interested in. Large number leads to longer correction list but may add lower quality corrections. ", required = false, defaultValue = "2")
    @Annotations.IntegerProperty(minimum = 1)
    public final Integer maxDistance;

    // Under the ranking formula in the description, with the defaults a candidate one edit away
    // whose last character and soundex both match scores 2.0/1 + 1.0*1 + 3.0*1 = 6.0 plus the
    // count term.
    @Annotations.SchemaProperty(name = LAST_CHAR_MATCH_BOOST, title = "Last Character Match Boost", description = "When there are multiple possible corrections, we rank corrections based on: editDistBoost / editDist + correctionCountBoost * log(correctionCount) + lastCharMatchBoost * lastCharMatch + soundMatchBoost * soundexMatch. Big number puts more weight on last character match between misspelling and correction strings", required = false, defaultValue = "1.0", hints = {"advanced"})
    @Annotations.NumberProperty(minimum = 0.0)
    public final Double lastCharMatchBoost;

    // Its default of 3.0 is the largest of the four weights, so under the defaults a soundex match
    // outweighs a last-character match worth 1.0.
    @Annotations.SchemaProperty(name = SOUND_MATCH_BOOST, title = "Sound Match Boost", description = "When there are multiple possible corrections, we rank corrections based on: editDistBoost / editDist + correctionCountBoost * log(correctionCount) + lastCharMatchBoost * lastCharMatch + soundMatchBoost * soundexMatch. Big number puts more weight on soundex match between misspelling and correction strings", required = false, defaultValue = "3.0", hints = {"advanced"})
    @Annotations.NumberProperty(minimum = 0.0)
    public final Double soundMatchBoost;

    // Multiplies the logarithm of the correction's count, so making a count ten times larger adds
    // the same amount however large the count already is.
    @Annotations.SchemaProperty(name = CORRECT_COUNT_BOOST, title = "Correction Count Boost", description = "When there are multiple possible corrections, we rank corrections based on: editDistBoost / editDist + correctionCountBoost * log(correctionCount) + lastCharMatchBoost * lastCharMatch + soundMatchBoost * soundexMatch. Big number puts more weight on count of correction string occurrences.", required = false, defaultValue = "2.0", hints = {"advanced"})
    @Annotations.NumberProperty(minimum = 0.0)
    public final Double correctCntBoost;

    // Divided by the edit distance, so with the default 2.0 a one-edit candidate gets 2.0 from
    // this term and a two-edit candidate gets 1.0.
    @Annotations.SchemaProperty(name = EDIT_DIST_BOOST, title = "Edit Distance Boost", description = "When there are multiple possible corrections, we rank corrections based on: editDistBoost / editDist + correctionCountBoost * log(correctionCount) + lastCharMatchBoost * lastCharMatch + soundMatchBoost * soundexMatch. Big number puts more weight on shorter edit distance.", required = false, defaultValue = "2.0", hints = {"advanced"})
    @Annotations.NumberProperty(minimum = 0.0)
    public final Double editDistBoost;

	// Boxed Boolean: an absent key stays null rather than false, so readers must handle null
	// separately from the schema default of true.
	@Annotations.SchemaProperty(name = SIGNAL_DATA, title = "Input is Signal Data", description = "The input dataset that the spell checker based on is signal data. If the input data is content document rather than signal, please uncheck.", required = false, defaultValue = "true")
	public final Boolean signalDataIndicator;

    // The default analyzer strips HTML, splits on letters, lowercases and stems. This string and
    // analyzerConfigDictionary are the inputs from which the constructor extracts stopwordsList.
    @Annotations.SchemaProperty(name = ANALYZER_CONFIG_QUERY, title = "Lucene Analyzer Schema for Processing Queries", description = "LuceneTextAnalyzer schema for tokenization (JSON-encoded)",
        defaultValue = "{ \"analyzers\": [ { \"name\": \"LetterTokLowerStem\"," +
            "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
            "\"tokenizer\": { \"type\": \"letter\" }," +
            "\"filters\": [{ \"type\": \"lowercase\" }," +
            "{ \"type\": \"KStem\" }] }],\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"LetterTokLowerStem\" } ]}",
        hints = {"lengthy", "code/json"})
    @Annotations.StringProperty(minLength = 1)
    public final String analyzerConfigQuery;

    // Its default is identical to the query analyzer's, so queries and dictionary text are
    // tokenized alike unless one of the two is changed.
    @Annotations.SchemaProperty(name = ANALYZER_CONFIG_DICTIONARY, title = "Lucene Analyzer Schema for Processing Dictionary", description = "LuceneTextAnalyzer schema for tokenization (JSON-encoded)",
        defaultValue = "{ \"analyzers\": [ { \"name\": \"LetterTokLowerStem\"," +
            "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
            "\"tokenizer\": { \"type\": \"letter\" }," +
            "\"filters\": [{ \"type\": \"lowercase\" }," +
            "{ \"type\": \"KStem\" }] }],\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"LetterTokLowerStem\" } ]}",
        hints = {"lengthy", "code/json"})
    @Annotations.StringProperty(minLength = 1)
    public final String analyzerConfigDictionary;

    // Per the description, 0.8 selects the 80th-percentile count of the distribution, while 50.0
    // means an absolute count of 50.
    @Annotations.SchemaProperty(name = CORRECTION_THRESHOLD, title = "Correct Spelling Threshold", description = "The count of occurrence ABOVE which the token/phrases are likely to be corrected spellings. Note that this number can be either fraction (<1.0) to denote a quantile based on count number distribution (shown in the log) or a number (>1.0) to denote the absolute count. A big number may cause performance issues.", required = false, defaultValue = "0.8", hints = {"advanced"})
    @Annotations.NumberProperty(minimum = 0.0)
    public final Double correctionThreshold;

    // Paired with correctionThreshold: with both at the default 0.8, strings counted below that
    // quantile are treated as misspellings and strings above it as corrections.
    @Annotations.SchemaProperty(name = MISSPELLING_THRESHOLD, title = "Misspelling Threshold", description = "The count of occurrence BELOW which the token/phrases are likely to be misspellings. Note that this number can be either fraction (<1.0) to denote a quantile based on count number distribution (shown in the log) or a number (>1.0) to denote the absolute count.", required = false, defaultValue = "0.8", hints = {"advanced"})
    @Annotations.NumberProperty(minimum = 0.0)
    public final Double misspellingThreshold;

    // Per the filter edit_dist <= string_length/length_scale, with the default 5 a ten-character
    // string allows an edit distance up to 2, and a scale of 10 lowers that to 1.
    @Annotations.SchemaProperty(name = LEN_SCALE, title = "Edit Dist vs String Length Scale", description = "A scaling factor used to normalize the length of query string to compare against edit distances. The filtering is based on if edit_dist <= string_length/length_scale. A large value for this factor leads to a shorter correction list. A small value leads to a longer correction list but may add lower quality corrections.", required = false, defaultValue = "5", hints = {"advanced"})
    public final Integer lenScale;

    // Per the description, with the default 3.0 a correction seen 300 times against a misspelling
    // seen 100 times has ratio 3.0 and is filtered out, while 301 against 100 is kept.
    @Annotations.SchemaProperty(name = COR_MIS_RATIO, title = "Correction and Misspelling Count Ratio", description = "Ratio between correction occurrence count and misspelling occurrence count. Pairs with ratio less than or equal to this number will be filtered. Big number leads to shorter correction list and may have higher quality corrections.", required = false, defaultValue = "3.0", hints = {"advanced"})
    @Annotations.NumberProperty(minimum = 0.0)
    public final Double corMisRatio;

    // Read-only and hidden in the schema. Its value comes only from the analyzer configs in the
    // constructor, because the field is final and the JSON setter below discards what it receives.
    @Annotations.SchemaProperty(title = "List of stopwords", description = "Stopwords defined in Lucene analyzer config", hints = {"readonly", "hidden"})
    @Annotations.StringProperty(minLength = 1, blobType = BlobResourceType.SPARK_FILE, reference = FusionResourceType.BLOB)
    @JsonProperty("stopwordsList")
    private final List<String> stopwordsList;

    // Normalized in the constructor, so it is never null and only an explicit true stays true.
    @Annotations.SchemaProperty(title = "Enable auto-publishing",
            description = "If true, automatically publishes rewrites for rules. Default is false to allow for initial human-aided reviewing", required = false,
            defaultValue = "false", hints = {"advanced"}, group = "advanced")
    @JsonProperty("enableAutoPublish")
    private final Boolean enableAutoPublish;

    // Uses the literal key maxDistance, which equals MAX_DISTANCE, so the getter and the
    // constructor parameter use the same key.
    @JsonProperty("maxDistance")
    public Integer getMaxDistance() {return this.maxDistance;}

    // The literal key lenScale equals LEN_SCALE, so output and input keys match.
    @JsonProperty("lenScale")
    public Integer getLenScale() {return this.lenScale;}

    // Still serialized, so a blob name given in the JSON survives a read and write even though it
    // no longer feeds the stopword list.
    @JsonProperty(STOPWORDS_BLOB_NAME)
    public String getStopWordsBlobName() {
        return stopWordsBlobName;
    }

    @JsonProperty(DICTIONARY_COLLECTION)
    public String getDictionaryCollection() {
        return dictionaryCollection;
    }

    @JsonProperty(DICTIONARY_FIELD)
    public String getDictionaryField() {
        return dictionaryField;
    }

    @JsonProperty(COUNT_FIELD)
    public String getCountField() {
        return countField;
    }

    @JsonProperty(MAIN_TYPE)
	public String getMainType() {return mainType;}

	@JsonProperty(FILTER_TYPE)
	public String getFilterType() {return filterType;}

	@JsonProperty(SIGNAL_TYPE_FIELD)
	public String getSignalTypeField() {return signalTypeField;}

    @JsonProperty(MIN_COUNT_MAIN)
    public Integer getMinCountMain() {return minCountMain;}

	@JsonProperty(MIN_COUNT_FILTER)
	public Integer getMinCountFilter() {return minCountFilter;}

    @JsonProperty(DICTIONARY_DATA_FILTER_QUERY)
    public String getDictionaryDataFilterQuery() {
        return dictionaryDataFilterQuery;
    }

    @JsonProperty(MIN_PREFIX)
    public Integer getMinPrefix() {return minPrefix;}

    @JsonProperty(MIN_MISSPELLING_LEN)
    public Integer getMinMispellingLen() {return minMispellingLen;}

    @JsonProperty(CORRECTION_THRESHOLD)
    public Double getCorrectionThreshold() { return correctionThreshold; }

    @JsonProperty(MISSPELLING_THRESHOLD)
    public Double getMisspellingThreshold() { return misspellingThreshold; }

    @JsonProperty(LAST_CHAR_MATCH_BOOST)
    public Double getLastCharMatchBoost() { return lastCharMatchBoost; }

    @JsonProperty(SOUND_MATCH_BOOST)
    public Double getSoundMatchBoost() { return soundMatchBoost; }

    @JsonProperty(CORRECT_COUNT_BOOST)
    public Double getCorrectCntBoost() { return correctCntBoost; }

    @JsonProperty(EDIT_DIST_BOOST)
    public Double getEditDistBoost() { return editDistBoost; }

    @JsonProperty(COR_MIS_RATIO)
    public Double getCorMisRatio() { return corMisRatio; }

    @JsonProperty(ANALYZER_CONFIG_QUERY)
    public String getAnalyzerConfigQuery() {
        return analyzerConfigQuery;
    }

    @JsonProperty(ANALYZER_CONFIG_DICTIONARY)
    public String getAnalyzerConfigDictionary() {
        return analyzerConfigDictionary;
    }

	@JsonProperty(SIGNAL_DATA)
	public Boolean getSignalDataIndicator() {return signalDataIndicator;}

    // Takes the stopwordsList JSON key and drops the value, so incoming JSON cannot replace the
    // list derived from the analyzer configs.
    @JsonProperty("stopwordsList")
    public void setStopwordsList(List<String> stopwordsList) {}

    // Returns false rather than null when the flag is missing, because of the normalization in the
    // constructor.
    @JsonProperty("enableAutoPublish")
    public Boolean getEnableAutoPublish() {
        return enableAutoPublish;
    }

    // Jackson passes null for any key absent from the JSON. The inherited settings go to the
    // parent first, as Java requires, and then each spelling setting is copied unchanged, so
    // schema defaults and minimums are not enforced here.
    @JsonCreator
    public MisspellingForSynonymListJobConfig(
        @JsonProperty("id") String id,
        @JsonProperty("trainingDataFilterQuery") String trainingDataFilterQuery,
        @JsonProperty("trainingCollection") String trainingCollection,
        @JsonProperty("outputCollection") String outputCollection,
        @JsonProperty("overwriteOutput") Boolean overwriteOutput,
        @JsonProperty(MAX_DISTANCE) Integer maxDistance,
        @JsonProperty(ANALYZER_CONFIG_QUERY) String analyzerConfigQuery,
        @JsonProperty(ANALYZER_CONFIG_DICTIONARY) String analyzerConfigDictionary,
        @JsonProperty(LEN_SCALE) Integer lenScale,
        @JsonProperty("fieldToVectorize") String fieldToVectorize,
        @JsonProperty(MAIN_TYPE) String mainType,
		@JsonProperty(FILTER_TYPE) String filterType,
		@JsonProperty(SIGNAL_TYPE_FIELD) String signalTypeField,
        @JsonProperty(MIN_COUNT_MAIN) Integer minCountMain,
		@JsonProperty(MIN_COUNT_FILTER) Integer minCountFilter,
        @JsonProperty("trainingDataSamplingFraction") Double samplePct,
        @JsonProperty(STOPWORDS_BLOB_NAME) String stopWordsBlobName,
        @JsonProperty(DICTIONARY_COLLECTION) String dictionaryCollection,
        @JsonProperty(DICTIONARY_FIELD) String dictionaryField,
        @JsonProperty(COUNT_FIELD) String countField,
        @JsonProperty("sourceFields") String sourceFields,
        @JsonProperty(DICTIONARY_DATA_FILTER_QUERY) String dictionaryDataFilterQuery,
        @JsonProperty(MIN_PREFIX) Integer minPrefix,
        @JsonProperty(MIN_MISSPELLING_LEN) Integer minMispellingLen,
        @JsonProperty(CORRECTION_THRESHOLD) Double correctionThreshold,
        @JsonProperty(MISSPELLING_THRESHOLD) Double misspellingThreshold,
        @JsonProperty(LAST_CHAR_MATCH_BOOST) Double lastCharMatchBoost,
        @JsonProperty(SOUND_MATCH_BOOST) Double soundMatchBoost,
        @JsonProperty(CORRECT_COUNT_BOOST) Double correctCntBoost,
        @JsonProperty(EDIT_DIST_BOOST) Double editDistBoost,
        @JsonProperty(COR_MIS_RATIO) Double corMisRatio,
        @JsonProperty("randomSeed") Long randomSeed,
        @JsonProperty("trainingDataFrameConfigOptions") Map<String, String> trainingDataFrameConfigOptions,
        @JsonProperty(SIGNAL_DATA) Boolean signalDataIndicator,
        @JsonProperty("enableAutoPublish") Boolean enableAutoPublish
    ) {

        // The second argument is always the literal solr. The parent receives
        // SOURCE_FIELDS_IMPLICIT_TO_JOB, and the sourceFields argument is not forwarded or stored,
        // which matches that property being hidden in the schema.
        super(
            id,
            "solr",
            trainingCollection,
            trainingDataFilterQuery,
            samplePct,
            trainingDataFrameConfigOptions,
            outputCollection,
            overwriteOutput,
            SOURCE_FIELDS_IMPLICIT_TO_JOB,
            fieldToVectorize,
            randomSeed
        );

        this.analyzerConfigQuery = analyzerConfigQuery;
        this.analyzerConfigDictionary = analyzerConfigDictionary;

        this.maxDistance = maxDistance;
        this.lenScale = lenScale;

        this.stopWordsBlobName = stopWordsBlobName;
        this.dictionaryCollection = dictionaryCollection;
        this.dictionaryField = dictionaryField;
        this.countField = countField;
        this.mainType = mainType;
		this.filterType = filterType;
		this.signalTypeField = signalTypeField;
        this.minCountMain = minCountMain;
        this.minCountFilter = minCountFilter;
        this.dictionaryDataFilterQuery = dictionaryDataFilterQuery;
        this.minPrefix = minPrefix;
        this.minMispellingLen = minMispellingLen;
        this.correctionThreshold = correctionThreshold;
        this.misspellingThreshold = misspellingThreshold;
        this.lastCharMatchBoost = lastCharMatchBoost;
        this.soundMatchBoost = soundMatchBoost;
        this.correctCntBoost = correctCntBoost;
        this.editDistBoost = editDistBoost;
        this.corMisRatio = corMisRatio;
        this.signalDataIndicator = signalDataIndicator;
        // Reads the constructor parameters directly, passing the dictionary config first and the
        // query config second. Changing either analyzer JSON changes the derived list, and null
        // configs are passed through as they are.
        this.stopwordsList = SparkJobConfigUtil.extractStopwordsFromLuceneAnalyzer(analyzerConfigDictionary, analyzerConfigQuery);
        // Compares against the boxed true: null gives false, false gives false, and only true
        // keeps its value, so getEnableAutoPublish never returns null.
        this.enableAutoPublish = (Objects.equals(enableAutoPublish, true)) ? enableAutoPublish : false;
    }

    // Overrides the parent's list of fields to read. @JsonIgnore keeps it out of the JSON, so it
    // is neither written nor set as a property.
    @Override
    @JsonIgnore
    public String getDefaultSourceFields() {
		// Builds the extra fields in the order count, then signal type; under the schema defaults
		// that is count_i and type. It hands them, together with fieldToVectorize (query by
		// default), to the parent helper, and null entries are added as they are, without
		// filtering.
		List<String> idList = new ArrayList<>();
		idList.add(countField);
		idList.add(signalTypeField);
            return getDefaultSourceFieldsFromList(idList, fieldToVectorize);
    }
}
