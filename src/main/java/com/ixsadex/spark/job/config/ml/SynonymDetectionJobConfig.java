/*
 * Holds the settings of a job that reads a query field, an event-count field and a document-id
 * field from a Solr input collection, plus the reviewed results of spell-correction and
 * phrase-extraction jobs. The class annotations relabel inherited schema fields for this job, and
 * the job's own options are public final fields with schema metadata. The constructor is the
 * Jackson creator: it fixes the data format to solr and the source fields to a job-implicit
 * constant in the superclass, fills in a default analyzer config, derives the stopword list from
 * that config and turns a missing auto-publish flag into false. The default source fields are the
 * query, count and document-id field names.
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

/**
 * These overrides change only schema metadata of inherited fields: the query field gets a new
 * title and the default query, trainingCollection becomes a required Input Collection, the filter
 * query defaults to *:*, and sourceFields is hinted hidden.
 */
@Annotations.Schema(
    type = SynonymDetectionJobConfig.TYPE,
    title = "Synonym and Similar Queries Detection",
    description = "Use this job to generate synonym and similar query pairs."
)
@Annotations.SchemaPropertyOverrides(values = {
    @Annotations.SchemaPropertyOverride(
        field = "fieldToVectorize",
        title = "Query Field Name",
        description = "Field containing queries. Change to query_s to use aggregation collection",
        defaultValue = "query",
        required = true
    ),
    @Annotations.SchemaPropertyOverride(
        field = "outputCollection",
        description = "Collection to store synonym and similar query pairs.",
        hints = "dummy"
    ),
    @Annotations.SchemaPropertyOverride(
        field = "trainingCollection",
        title = "Input Collection",
        required = true,
        description = "Collection containing queries, document id and event counts. Can be either signal aggregation " +
            "collection or raw signals collection."
    ),
    @Annotations.SchemaPropertyOverride(
        field = "trainingDataFilterQuery",
        title = "Data filter query",
        description = "Solr query to additionally filter the input collection.",
        defaultValue = "*:*",
        hints = "dummy"
    ),
    @Annotations.SchemaPropertyOverride(
        field = "sourceFields",
        hints = "hidden"
    )
})
@JsonTypeName(SynonymDetectionJobConfig.TYPE)
public class SynonymDetectionJobConfig extends SolrIOJobConfig{
  // Java serialization compares this value when reading an instance back, so changing it makes
  // instances serialized earlier unreadable.
  private static final long serialVersionUID = 6548131566176710504L;
  // Serves both as the schema type and as the Jackson type name, so JSON carrying this type id is
  // bound to this class; renaming it changes both at once.
  public static final String TYPE = "synonymDetection";

  // These keys are used both as schema property names and as constructor @JsonProperty names,
  // which keeps the two in step; the getters repeat them as literals, so any change here must be
  // mirrored there.
  public final static String MISSPELLING_COLLECTION = "misspellingCollection";
  public final static String MISSPELLING_FILTER_QUERY = "misspellingsFilterQuery";
  public final static String KEY_PHRASE_COLLECTION = "keyPhraseCollection";
  public final static String KEY_PHRASE_FILTER_QUERY = "keyPhraseFilterQuery";
  public final static String COUNT_FIELD = "countField";
  public final static String DOC_ID_FIELD = "docIdField";
  public final static String OVERLAP_THRESHOLD = "overlapThreshold";
  public final static String MIN_QUERY_COUNT = "minQueryCount";
  public final static String SIMILARITY_THRESHOLD = "similarityThreshold";
  public final static String KEYWORDS_BLOB_NAME = "keywordsBlobName";
  public final static String ANALYZER_CONFIG_QUERY = "analyzerConfigQuery";


  // Stored exactly as passed; the constructor does not substitute the collection named in the
  // description, so a missing key leaves this null.
  @Annotations.SchemaProperty(
      name = MISSPELLING_COLLECTION,
      title = "Misspelling Job Result Collection",
      description = "Solr collection containing reviewed result of Token and phrase spell correction job. " +
          "Defaults to the query_rewrite_staging collection for the app."
  )
  public final String misspellingCollection;

  // The schema default type:spell is not applied by the constructor, so a missing key yields null
  // here.
  @Annotations.SchemaProperty(
      name = MISSPELLING_FILTER_QUERY,
      title = "Misspelling Job Result Filter Query",
      description = "Solr query to additionally filter the misspelling results. Defaults to reading all approved " +
          "spell corrections.",
      defaultValue = "type:spell"
  )
  public final String misspellingsFilterQuery;

  @Annotations.SchemaProperty(
      name = KEY_PHRASE_COLLECTION,
      title = "Phrase Extraction Job Result Collection",
      description = "Solr collection containing reviewed result of Phrase extraction job. " +
          "Defaults to the query_rewrite_staging collection for the app."
  )
  public final String keyPhraseCollection;

  @Annotations.SchemaProperty(
      name = KEY_PHRASE_FILTER_QUERY,
      title = "Phrase Extraction Job Result Filter Query",
      description = "Solr query to additionally filter the phrase extraction results. Defaults to " +
          "reading all approved phrases.",
      defaultValue = "type:phrase"
  )
  public final String keyPhraseFilterQuery;

  // Together with docIdField and fieldToVectorize, this forms the default source fields, so a
  // renamed count field is picked up there automatically.
  @Annotations.SchemaProperty(
      name = COUNT_FIELD,
      title = "Event Count Field Name",
      description = "Solr field containing number of events (e.g., number of clicks). Change to aggr_count_i to use " +
          "aggregated signals",
      defaultValue = "count_i",
      required = true
  )
  public final String countField;

  @Annotations.SchemaProperty(
      name = DOC_ID_FIELD,
      title = "Document id Field Name",
      description = "Solr field containing document id that user clicked. Change to doc_id_s for aggregation " +
          "collection",
      defaultValue = "doc_id",
      required = true
  )
  public final String docIdField;

  // Boxed Double stored unchanged; no range check is made, so null or any number reaches the
  // getter.
  @Annotations.SchemaProperty(
      name = OVERLAP_THRESHOLD,
      title = "Query Similarity Threshold",
      description = "The threshold above which query pairs are consider similar. " +
          "We can get more synonym pairs if increase this value but quality may get reduced.",
      defaultValue = "0.5",
      hints = "advanced"
  )
  public final Double overlapThreshold ;

  // As with the overlap threshold, the schema default of 0.01 is not applied in the constructor,
  // and a missing key leaves null.
  @Annotations.SchemaProperty(
      name = SIMILARITY_THRESHOLD,
      title = "Synonym Similarity Threshold",
      description = "The threshold above which synonym pairs are consider similar. " +
          "We can get more synonym pairs if increase this value but quality may get reduced.",
      defaultValue = "0.01",
      hints = "advanced"
  )
  public final Double similarityThreshold;

  // The schema default of 5 is likewise not applied, so a missing key leaves null.
  @Annotations.SchemaProperty(
      name = MIN_QUERY_COUNT,
      title = "Query Clicks Threshold",
      description = "The min number of clicked documents needed for comparing queries.",
      defaultValue = "5",
      hints = "advanced"
  )
  public final Integer minQueryCount;

  // The StringProperty marks the value as a reference to a blob of type SPARK_FILE rather than
  // free text.
  @Annotations.SchemaProperty(
      name = KEYWORDS_BLOB_NAME,
      title = "Keywords Blob Store",
      description = "Name of the keywords blob resource. Typically, this should be a csv file uploaded to blob store in a " +
          "specific format. Check documentation for more details on format and uploading to blob store."
  )
  @Annotations.StringProperty(
      blobType= BlobResourceType.SPARK_FILE,
      reference= FusionResourceType.BLOB
  )
  public final String keywordsBlobName;


  // This schema default includes a length filter (min 2, max 32767). The constructor's fallback,
  // used when the key is absent, includes the same length filter, so both tokenize alike.
  @Annotations.SchemaProperty(
      name = ANALYZER_CONFIG_QUERY,
      title="Lucene Analyzer Schema",
      description="LuceneTextAnalyzer schema for tokenizing queries (JSON-encoded)",
      defaultValue = "{ \"analyzers\": [ { \"name\": \"LetterTokLowerStem\",\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
          "\"tokenizer\": { \"type\": \"letter\" }," +
          "\"filters\": [{ \"type\": \"lowercase\" }," +
          "{ \"type\": \"length\", \"min\": \"2\", \"max\": \"32767\" }," +
          "{ \"type\": \"KStem\" }] }]," +
          "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"LetterTokLowerStem\" } ]}",
      hints={"lengthy", "advanced", "code/json"}
  )
  @Annotations.StringProperty(minLength=1)
  public final String analyzerConfigQuery;


  // Never taken from constructor input: it is computed from the final analyzer config, and because
  // it is private with @JsonProperty, it is still written out when the config is serialized.
  @Annotations.SchemaProperty(
      title="List of stopwords",
      description="Stopwords defined in Lucene analyzer config",
      hints={"readonly", "hidden"}
  )
  @Annotations.StringProperty(
      minLength=1,
      blobType = BlobResourceType.SPARK_FILE,
      reference = FusionResourceType.BLOB
  )
  @JsonProperty("stopwordsList")
  private final List<String> stopwordsList;


  // Private and read through the getter; the constructor turns null into false, so the getter
  // never returns null.
  @Annotations.SchemaProperty(
      title = "Enable auto-publishing",
      description = "If true, automatically publishes rewrites for rules. Default is false to allow for initial human-aided reviewing",
      required = false,
      defaultValue = "false",
      hints = "advanced",
      group = "advanced"
  )
  @JsonProperty("enableAutoPublish")
  private final Boolean enableAutoPublish;

  // The getters expose the public fields under the same keys the constructor reads, which lets a
  // serialized config be read back unchanged.
  @JsonProperty("misspellingCollection")
  public String getMisspellingCollection() {
    return misspellingCollection;
  }
  @JsonProperty("misspellingsFilterQuery")
  public String getMisspellingsFilterQuery() {
    return misspellingsFilterQuery;
  }

  @JsonProperty("keyPhraseCollection")
  public String getKeyPhraseCollection() {
    return keyPhraseCollection;
  }

  @JsonProperty("keyPhraseFilterQuery")
  public String getKeyPhraseFilterQuery() {
    return keyPhraseFilterQuery;
  }

  @JsonProperty("countField")
  public String getCountField() {
    return countField;
  }

  @JsonProperty("docIdField")
  public String getDocIdField() {
    return docIdField;
  }

  @JsonProperty("overlapThreshold")
  public Double getOverlapThreshold() {
    return overlapThreshold;
  }

  @JsonProperty("similarityThreshold")
  public Double getSimilarityThreshold() {
    return similarityThreshold;
  }

  @JsonProperty("minQueryCount")
  public Integer getMinQueryCount() {
    return minQueryCount;
  }

  @JsonProperty("keywordsBlobName")
  public String getKeywordsBlobName() {
    return keywordsBlobName;
  }

  // Never null, because the constructor substitutes the built-in analyzer JSON when none is given.
  @JsonProperty("analyzerConfigQuery")
  public String getAnalyzerConfigQuery() {
    return analyzerConfigQuery;
  }


  // Stopwords are derived from the analyzer config, so incoming values are ignored.
  @JsonProperty("stopwordsList")
  public void setStopwordsList(List<String> stopwordsList) {
  }

  @JsonProperty("enableAutoPublish")
  public Boolean getEnableAutoPublish() {
    return enableAutoPublish;
  }

  // Parameters are bound by @JsonProperty name, so their order is free, but the misspelling,
  // phrase, count, document-id, threshold, blob and analyzer keys come from the constants above
  // and must stay equal to the getter keys.
  @JsonCreator
  public SynonymDetectionJobConfig(@JsonProperty("id") String id,
                                   @JsonProperty("trainingDataFilterQuery") String trainingDataFilterQuery,
                                   @JsonProperty("trainingCollection") String trainingCollection,
                                   @JsonProperty("outputCollection") String outputCollection,
                                   @JsonProperty("overwriteOutput") Boolean overwriteOutput,
                                   @JsonProperty(MISSPELLING_COLLECTION) String misspellingCollection,
                                   @JsonProperty(MISSPELLING_FILTER_QUERY) String misspellingsFilterQuery,
                                   @JsonProperty(KEY_PHRASE_COLLECTION) String keyPhraseCollection,
                                   @JsonProperty(KEY_PHRASE_FILTER_QUERY) String keyPhraseFilterQuery,
                                   @JsonProperty(COUNT_FIELD) String countField,
                                   @JsonProperty("fieldToVectorize") String fieldToVectorize,
                                   @JsonProperty(DOC_ID_FIELD) String docIdField,
                                   @JsonProperty(OVERLAP_THRESHOLD) Double overlapThreshold,
                                   @JsonProperty(MIN_QUERY_COUNT) Integer minQueryCount,
                                   @JsonProperty(SIMILARITY_THRESHOLD) Double similarityThreshold,
                                   @JsonProperty(KEYWORDS_BLOB_NAME) String keywordsBlobName,
                                   @JsonProperty("trainingDataSamplingFraction") Double samplePct,
                                   @JsonProperty(ANALYZER_CONFIG_QUERY) String analyzerConfigQuery,
                                   @JsonProperty("sourceFields") String sourceFields,
                                   @JsonProperty("randomSeed") Long randomSeed,
                                   @JsonProperty("trainingDataFrameConfigOptions") Map<String, String> trainingDataFrameConfigOptions,
                                   @JsonProperty("enableAutoPublish") Boolean enableAutoPublish
  ) {
    // The data format is fixed to solr and the source fields to the job-implicit constant, and the
    // sampling fraction arrives here under the name samplePct.
    super(id, "solr", trainingCollection, trainingDataFilterQuery, samplePct, trainingDataFrameConfigOptions,
        outputCollection, overwriteOutput,
        SolrIOJobConfig.SOURCE_FIELDS_IMPLICIT_TO_JOB, fieldToVectorize, randomSeed);
    // The plain options are copied without checks, so nulls stay null.
    this.misspellingCollection = misspellingCollection;
    this.misspellingsFilterQuery = misspellingsFilterQuery;
    this.keyPhraseCollection = keyPhraseCollection;
    this.keyPhraseFilterQuery = keyPhraseFilterQuery;
    this.countField = countField;
    this.docIdField = docIdField;
    this.overlapThreshold = overlapThreshold;
    this.minQueryCount = minQueryCount;
    this.keywordsBlobName = keywordsBlobName;
    this.similarityThreshold = similarityThreshold;
    // Only null triggers the fallback; an empty or malformed string is kept as given.
    this.analyzerConfigQuery = (analyzerConfigQuery != null) ? analyzerConfigQuery : "{ \"analyzers\": [ { \"name\": \"LetterTokLowerStem\"," +
        "\"charFilters\": [ { \"type\": \"htmlstrip\" } ]," +
        "\"tokenizer\": { \"type\": \"letter\" }," +
        "\"filters\": [{ \"type\": \"lowercase\" }," +
        "{ \"type\": \"length\", \"min\": \"2\", \"max\": \"32767\" }," +
        "{ \"type\": \"KStem\" }] }]," +
        "\"fields\": [{ \"regex\": \".+\", \"analyzer\": \"LetterTokLowerStem\" } ]}";

    // Must run after the analyzer config is resolved, so the stopword list matches the stored
    // config, fallback included.
    this.stopwordsList = SparkJobConfigUtil.extractStopwordsFromLuceneAnalyzer(this.analyzerConfigQuery);
    // Maps null and false to false and true to true, so the flag is never null.
    this.enableAutoPublish= (enableAutoPublish != null && enableAutoPublish) ? enableAutoPublish : false;
  }

  // @JsonIgnore keeps this computed value out of serialized JSON. The three names are passed in
  // the order query, count, document id; for the inputs query, count_i and doc_id, the list given
  // to StringUtils.toStringList is query, count_i, doc_id.
  @Override
  @JsonIgnore
  public String getDefaultSourceFields() {
    return StringUtils.toStringList(Arrays.asList(new String[]{
        fieldToVectorize,
        countField,
        docIdField
    }));
  }

}
