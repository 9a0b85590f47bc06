/*
 * Runs a Spark SQL aggregation over a Solr collection or a catalog asset. It maps table names in
 * the SQL to collections, and when a failure looks like missing data rather than bad SQL it
 * returns an empty result. prepare turns SQLParams into an input DataFrame: catalog assets are
 * read through the "fusion_catalog" format, while collections get filter queries, optional time
 * partitioning and a temp view for every extra collection in the params. executePreparedSQL then
 * cleans the SQL, expands the time_decay short-hand, adds placeholder columns, registers UDFs, the
 * input view and alias views, and runs the query. execute chains the two steps with the session
 * kept in PreparedDataset; every DataFrame load and Solr schema lookup goes through the
 * replaceable DataFrameLoader field.
 */
package com.ixsadex.spark.sql;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.common.models.PartitionByTimeFeature;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.service.aggregation.UDFRegistrar;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.catalog.SQLSupport;
import com.ixsadex.spark.client.SparkClientSupport;
import com.ixsadex.spark.ml.recommenders.SolrCollection;
import com.ixsadex.spark.udf.ClickPositionUDFBuilder;
import com.ixsadex.spark.udf.ConcatTextUDFBuilder;
import com.ixsadex.spark.udf.LuceneTextAnalyzerUDFBuilder;
import com.ixsadex.spark.udf.SessionKeywordsUDAF;
import com.ixsadex.spark.udf.TimeDecayUDAF;
import com.ixsadex.spark.udf.TimeDiffUDFBuilder;
import com.ixsadex.spark.udf.WeightedSumUDAF;
import com.ixsadex.spark.util.ConfigurationConstants;
import com.ixsadex.spark.util.Constants;
import com.ixsadex.spark.util.DatasetLoader;
import com.ixsadex.spark.util.FusionUtil;
import com.ixsadex.spark.util.SolrQuerySupport;
import com.ixsadex.spark.util.SolrSupport;
import com.ixsadex.spark.util.Utils;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.sql.AnalysisException;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.SparkSession;
import org.apache.spark.sql.functions;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.JavaConverters$;

/**
 * Instances carry a loader and a blob client; executePreparedSQL creates the blob client on first
 * use when none was set.
 */
public class SQLExecutor {

  private static final Logger log = LoggerFactory.getLogger(SQLExecutor.class);

  public static final String RESOLVED_TABLES = "resolvedTables";

  /**
   * Captures the first two comma-separated arguments of a time_decay call, case-insensitively,
   * allowing one optional space around each. For time_decay(ts, 3), group 1 is "ts" and group 2 is
   * "3". Both groups are lazy and the match ends at the first closing parenthesis, so for
   * time_decay(ts,sig,"7 days",w) group 2 becomes sig,"7 days",w.
   */
  private static final Pattern timeDecayShortHandRegex = Pattern.compile("time_decay\\(\\s?(.*?)\\s?,\\s?(.*?)\\s?\\)", Pattern.CASE_INSENSITIVE);

  /**
   * Derives a catch-up timestamp from a Solr range of the form "[<start> TO <end>]" and returns it
   * formatted by DateUtils.solrFormat. The start is parsed with Instant.parse as an ISO-8601
   * instant. A null range, a range without " TO ", or a start the parser rejects all fall back to
   * epoch millisecond 0.
   */
  public static String catchupTimestampFromRange(String timeRange) {
    Long catchupTimestamp = null;
    log.info("Computing catchup_timestamp_tdt field from timeRange="+timeRange);
    if (timeRange != null) {
      int at = timeRange.indexOf(" TO ");
      if (at != -1) {
        // Index 1 skips the opening bracket. For "[* TO *]" this yields "*", which Instant.parse
        // rejects, so the result falls to the zero default.
        String catchup_timestamp = timeRange.substring(1, at);
        try {
          catchupTimestamp = new Long(Instant.parse(catchup_timestamp).toEpochMilli());
        } catch (Exception exc) {
          log.warn("Failed to convert timestamp " + catchup_timestamp +
              " from timeRange: " + timeRange + " due to: " + exc);
        }
      } else {
        log.debug("timeRange {} is not of the expected format [<catchup> TO <somedate>]", timeRange);
      }
    }
    if (catchupTimestamp == null) {
      catchupTimestamp = new Long(0);
    }
    return DateUtils.solrFormat(catchupTimestamp);
  }

  /**
   * Maps each table name found in the SQL to the Solr collection behind it, skipping the input
   * table and the two inputCollection placeholders. A name is resolved first by direct collection
   * lookup. If that fails, it is compared with the encoded table name of every listed collection
   * id. Names that match nothing are left out and treated as temp tables; a name matching several
   * collections raises IllegalStateException.
   */
  public static Map<String,SolrCollection> resolveTablesInSql(CollectionComponent collectionComponent, SearchClusterComponent searchClusterComponent, String inputTable, String sql) {
    Set<String> tableNames = SQLSupport.tablesInSQL(sql);
    log.debug("Found tables {} in SQL: {}", tableNames, sql);

    Map<String,SolrCollection> resolvedTables = new HashMap<>();

    Collection<com.ixsadex.apollo.common.models.Collection> fusionColls;
    try {
      // If listing fails, the empty list leaves direct lookup as the only way a name can resolve.
      fusionColls = collectionComponent.listCollections();
    } catch (ItemStoreException ioExc) {
      log.error("Failed to get list of Fusion collections due to: "+ioExc);
      fusionColls = Collections.EMPTY_LIST;
    }

    //  for each multi-part identifier, try to resolve it as a collection reference
    for (String t : tableNames) {
      // The input table is compared ignoring case, while the two placeholders must match exactly.
      if (t.equalsIgnoreCase(inputTable) || "$inputCollection".equals(t) || "${inputCollection}".equals(t))
        continue;

      com.ixsadex.apollo.common.models.Collection coll = null;
      try {
        // A lookup error is only logged, so the name then goes on to the scan.
        Optional<com.ixsadex.apollo.common.models.Collection> maybeColl = collectionComponent.getCollection(t);
        if (maybeColl != null && maybeColl.isPresent())
          coll = maybeColl.get();
      } catch (ItemStoreException ioExc) {
        log.debug("Collection for table {} not found due to: {}", t, ioExc);
      }

      // Scanning runs only when the direct lookup found no collection. When listing failed,
      // only the direct lookup counts.
      if (coll == null) {
        log.debug("Collection for table reference {} not found, scanning all collections for a match ... ", t);

        // a non-temp table must be the name of a collection encoded with the SignalConstants.collectionToTableName method
        List<com.ixsadex.apollo.common.models.Collection> resolvedColls = new ArrayList<>();
        for (com.ixsadex.apollo.common.models.Collection next : fusionColls) {
          if (t.equals(SignalConstants.collectionToTableName(next.getId()))) {
            resolvedColls.add(next);
          }
        }

        // Zero matches leaves coll null, so the name is not added. Exactly one match resolves it,
        // and more than one is an error, because the SQL would be ambiguous.
        if (resolvedColls.isEmpty()) {
          log.debug("Table reference {} not resolved to an existing Fusion collection, assuming it's a temp table in the SQL.", t);
        } else if (resolvedColls.size() == 1) {
          // resolved a single collection
          coll = resolvedColls.get(0);
          log.debug("Resolved table reference {} to Fusion collection {}", t, coll.getId());
        } else {
          throw new IllegalStateException("Table reference '" + t + "' in SQL resolves to multiple Fusion collection names: " +
              resolvedColls + ". Please change your SQL to avoid this collision! SQL: " + sql);
        }
      }

      // The key is the table name as written in the SQL. The value pairs the search cluster's
      // connect string with the collection's Solr name.
      if (coll != null) {
        SearchCluster sc = searchClusterComponent.getSearchCluster(coll.getId());
        resolvedTables.put(t, new SolrCollection(sc.getConnectString(), coll.solrParams.name, Option.empty()));
      }
    }

    return resolvedTables;
  }

  /**
   * Replaces each key of resolvedTables with its encoded table-name form wherever the key occurs
   * in the SQL text, going through the map in iteration order. Keys that already equal their
   * encoded form change nothing, and a null map returns the SQL as given.
   */
  public static String convertCollectionNamesToTableNamesInSql(String sql, Map<String, SolrCollection> resolvedTables) {
    if (resolvedTables != null) {
      // update the SQL statement to replace the table names
      for (String t : resolvedTables.keySet()) {
        String tableName = SignalConstants.collectionToTableName(t);
        if (!tableName.equals(t)) {
          sql = sql.replace(t, tableName);
          log.debug("Updated SQL to replace collection name '{}' with table name '{}': {}", t, tableName, sql);
        }
      }
    }
    return sql;
  }

  /**
   * Result of prepare: the input DataFrame, the filter applied to it, whether it came from a
   * catalog asset or a time-partitioned collection, and the Spark session used to load it. execute
   * passes that session on to executePreparedSQL.
   */
  public static class PreparedDataset {

    final Dataset<Row> df;
    final boolean isCatalogAsset;
    final boolean isPartitioned;
    /**
     * Set only on the collection path, as the time range and filter queries joined with " AND ".
     * It stays null for catalog assets and when no filter applies.
     */
    private final String fq;
    private final SparkSession session;

    public PreparedDataset(Dataset<Row> df, String fq, boolean isCatalogAsset, boolean isPartitioned, SparkSession session) {
      this.df = df;
      this.fq = fq;
      this.isCatalogAsset = isCatalogAsset;
      this.isPartitioned = isPartitioned;
      this.session = session;
    }

    public Dataset<Row> getDf() {
      return df;
    }

    public SparkSession getSession() { return session; }


    public boolean isCatalogAsset() {
      return isCatalogAsset;
    }

    public boolean isPartitioned() {
      return isPartitioned;
    }

    public String getFq() {
      return fq;
    }
  }

  /**
   * Outcome of executePreparedSQL. The DataFrame is wrapped in an Optional that is empty when null
   * was passed. The notes carry the analysis error message when a failure was treated as empty
   * input, and are null after a normal run.
   */
  public static class DatasetAndNotes {
    final java.util.Optional<Dataset<Row>> df;
    final String notes;

    public DatasetAndNotes(Dataset<Row> df, String notes) {
      this.df = java.util.Optional.ofNullable(df);
      this.notes = notes;
    }

    public java.util.Optional<Dataset<Row>> getDf() {
      return df;
    }

    public String getNotes() {
      return notes;
    }

    @Override
    public String toString() {
      return "DatasetAndNotes{" +
              "df=" + df +
              ", notes='" + notes + '\'' +
              '}';
    }
  }

  /**
   * Loads a DataFrame from options and a source format, and lists the concrete fields declared in
   * a collection's Solr schema. executePreparedSQL uses that list to tell a missing-data failure
   * from a bad query.
   */
  interface DataFrameLoader {
    Dataset<Row> load(SparkSession sparkSession, Map<String, String> options, String format);

    Set<String> declaredFieldsInSchema(SolrCollection solrCollection);
  }

  /**
   * An inner class, not a nested one, so it needs an enclosing SQLExecutor, which the no-argument
   * constructor supplies.
   */
  class DefaultDataframeLoader implements DataFrameLoader {
    @Override
    public Dataset<Row> load(SparkSession sparkSession, Map<String, String> options, String format) {
      // A null format means Solr. Other formats go through the standard Spark reader, while Solr
      // goes through DatasetLoader with the options converted to an immutable Scala map.
      if (format == null) {
        format = Constants.SOLR_FORMAT();
      }

      if (!format.equals(Constants.SOLR_FORMAT())) {
        return sparkSession.read().format(format).options(options).load();
      }
      return DatasetLoader.SolrIOJobConfigLoader(sparkSession.read()).loadData(Utils.convertJavaMapToScalaImmmutableMap(options), format);
    }

    @Override
    public Set<String> declaredFieldsInSchema(SolrCollection solrCollection) {
      // Reads field schema info for the collection through the cached cloud client for its connect
      // string.
      scala.collection.immutable.Map<String, Object> fields = SolrQuerySupport.fetchFieldSchemaInfoFromSolr(null, SolrSupport.getCachedCloudClient(solrCollection.zkConnect()), solrCollection.collectionName());
      Map<String, Object> map = JavaConverters$.MODULE$.mapAsJavaMapConverter(fields).asJava();
      Set<String> fieldsInSchema = new HashSet<>();
      for (String field : map.keySet()) {
        // Drops dynamic-field patterns such as "*_s" or "attr_*" and keeps only concrete field
        // names.
        if (!field.startsWith("*_") && !field.endsWith("_*")) {
          fieldsInSchema.add(field);
        }
      }
      return fieldsInSchema;
    }
  }

  /**
   * Set by the constructors; the second one lets callers supply their own loading and schema
   * lookup.
   */
  protected DataFrameLoader dfLoader;

  /**
   * Null until setBlobClient is called or executePreparedSQL creates a client.
   */
  private BlobClientResource blobClientResource = null;

  public SQLExecutor() {
    dfLoader = new DefaultDataframeLoader();
  }

  public SQLExecutor(DataFrameLoader dfLoader) {
    this.dfLoader = dfLoader;
  }

  public void setBlobClient(BlobClientResource blobClientResource) {
    this.blobClientResource = blobClientResource;
  }

  /**
   * Loads the input with prepare and runs the SQL in the same session. The input view name is the
   * encoded input collection name. executePreparedSQL registers that view again, which also covers
   * catalog assets, where prepare registers none.
   */
  public DatasetAndNotes execute(JavaSparkContext sc, SQLParams sqlParams, String sql, Date referenceTime) throws IOException {

    PreparedDataset dataset = prepare(sc, sqlParams);

    String inputTable = SignalConstants.collectionToTableName(sqlParams.inputCollection.collectionName());

    return executePreparedSQL(dataset.session, dataset.df, inputTable, sqlParams, sql, referenceTime);
  }

  /**
   * Builds the input DataFrame described by sqlParams. Catalog inputs ("catalog:<project>" or
   * "catalog:<project>.<asset>") are read through the catalog format without registering a view.
   * Collection inputs first get a temp view for each entry of getCollections not yet in the
   * session. The input collection is then read from Solr and registered under its encoded name.
   * Unparseable partitionByTime JSON surfaces as IOException from Jackson.
   */
  public PreparedDataset prepare(JavaSparkContext sc, SQLParams sqlParams) throws IOException {
    SolrCollection inputCollection = sqlParams.getInputCollection();
    Map<String, SolrCollection> collections = sqlParams.getCollections();
    String timestampField = sqlParams.getTimestampField();
    String timeRange = sqlParams.getTimeRange();
    String partitionByTime = sqlParams.getPartitionByTime();
    List<String> orFQs = sqlParams.getOrFQs();
    List<String> andFQs = sqlParams.getAndFQs();
    String selectQuery = sqlParams.getSelectQuery();
    Integer rows = sqlParams.getRows();

    if (log.isDebugEnabled()) {
      log.debug("Get Spark session object using config: " + sc.getConf().toDebugString());
    }
    // getOrCreate returns an existing session when there is one, so views registered here stay
    // visible to later queries in that session.
    SparkSession session = SparkSession.builder().config(sc.getConf()).getOrCreate();

    boolean isCatalogAsset = false;
    boolean isPartitioned = false;
    Dataset<Row> inputDf;
    String inputFq = null;
    Map<String, String> options;
    // Works on a copy, so defaults and filters added below never change the caller's input
    // options.
    if (sqlParams.getInputOptions() == null) {
      options = new HashMap<>();
    } else {
      options = new HashMap<>(sqlParams.getInputOptions());
    }

    // if the inputCollection is a catalog asset, then load it here immediately, and register the view
    if (inputCollection.collectionName().startsWith("catalog:")) {
      String assetId = inputCollection.collectionName().substring("catalog:".length());
      // if user provides shortHand syntax ie projectname.assetname use the table option otherwise if only givin a project name use project option
      int dotAt = assetId.indexOf(".");
      if (dotAt != -1) {
        options.put("table", assetId);
      } else {
        options.put("project", assetId);
      }

      // catchup_timestamp_tdt optimization
      // TODO: This should be more generalized for all formats
      if (timeRange != null) {
        // Only this catalog path passes the range on, and only as a catch-up timestamp; no fq is
        // built for catalog reads.
        String catchupTimestamp = SQLExecutor.catchupTimestampFromRange(timeRange); // can't be null
        options.put("catchup_timestamp_tdt", catchupTimestamp);
      }

      // TODO: Support other query parameters by appending to selectQuery?

      log.debug("Reading from Fusion Catalog using options: {}", options);
      inputDf = dfLoader.load(session, options, "fusion_catalog");
      isCatalogAsset = true;

    } else {
      /*
      * there are 2 ways we can reference other collections in the SQL statement, via the Catalog API or directly
      * as a Fusion collection name encoded for a table name, such as: my_collection, Spark interprets this as just
      * a reference to a temp table so we must register a table under that name, or detect it, with the actual
      * underlying DataFrame for that collection.
      * */
      for (Map.Entry<String, SolrCollection> entry : collections.entrySet()) {
        String t = entry.getKey();
        SolrCollection solrCollection = entry.getValue();

        String tableName = SignalConstants.collectionToTableName(t);
        if (session.catalog().tableExists(tableName)) {
          log.debug("Table {} already registered in this session.", tableName);
        } else {
          Map<String, String> tabOpts = new HashMap<>();
          tabOpts.put("zkhost", solrCollection.zkConnect());
          tabOpts.put("collection", solrCollection.collectionName());
          // Extra-collection views take splits per shard and multivalued flattening from the input
          // options when present, else 4 and "false". Rows comes from the params, else 10000.
          tabOpts.put(ConfigurationConstants.SOLR_SPLITS_PER_SHARD_PARAM(), options.getOrDefault(ConfigurationConstants.SOLR_SPLITS_PER_SHARD_PARAM(), "4"));
          tabOpts.put(ConfigurationConstants.FLATTEN_MULTIVALUED(), options.getOrDefault(ConfigurationConstants.FLATTEN_MULTIVALUED(), "false"));
          if (rows != null) {
            tabOpts.put("rows", rows.toString());
          } else {
            tabOpts.putIfAbsent("rows", "10000");
          }
          log.debug("Registering view {} for collection {} using options: {}", tableName, t, tabOpts);

          Dataset<Row> table = dfLoader.load(session, tabOpts, Constants.SOLR_FORMAT());
          table.createOrReplaceTempView(tableName);
        }
      }

      options.put("zkhost", inputCollection.zkConnect());
      if (partitionByTime != null) {
        log.debug("partitionByTime feature enabled for " + inputCollection + ": " + partitionByTime);
        ObjectMapper objectMapper = new ObjectMapper();
        // Partitioned reads target the feature's collection id instead of the input collection
        // name. They also hand the loader the time period, datetime pattern, timezone and
        // timestamp field.
        PartitionByTimeFeature feature = objectMapper.readValue(partitionByTime, PartitionByTimeFeature.class);
        options.put("collection", feature.collectionId);
        options.put("partition_by", "time");
        options.put("time_period", feature.timePeriod);
        options.put("datetime_pattern", feature.getDateTimePattern());
        options.put("timestamp_field_name", timestampField);
        options.put("timezone_id", feature.getTimezoneId());
        if (feature.maxActivePartitions != null) {
          options.put("max_active_partitions", String.valueOf(feature.maxActivePartitions));
        }

        isPartitioned = true;

        // The time range is passed as null here because, when used, it is sent as its own fq
        // below.
        String fq = buildFilterQuery(timestampField, null, orFQs, andFQs);
        // buildFilterQuery returns "" when nothing applies, and blank text is treated as no
        // filter.
        if (fq != null && fq.trim().isEmpty()) {
          fq = null;
        }

        // With field "ts", range "[A TO B]" and fq "type:click", solr.params becomes "fq=ts:[A TO
        // B]&fq=type:click" and inputFq becomes "ts:[A TO B] AND type:click". An open "[* TO *]"
        // range adds no time filter.
        if (timeRange != null && !timeRange.isEmpty() && !"[* TO *]".equals(timeRange)) {
          String partitionRange = timestampField + ":" + timeRange;
          String params = "fq=" + partitionRange;
          inputFq = partitionRange;
          if (fq != null) {
            params += "&fq=" + fq;
            inputFq += " AND " + fq;
          }

          options.put("solr.params", params);
        } else if (fq != null) {
          // no timeRange given, but we do fq's
          String solrParams = "fq=" + fq;
          options.put("solr.params", solrParams);
          inputFq = fq;
        }

      } else {
        options.put("collection", inputCollection.collectionName());
        // Unpartitioned reads fold the time range into the single combined fq.
        String fq = buildFilterQuery(timestampField, timeRange, orFQs, andFQs);
        if (fq != null && !fq.isEmpty()) {
          options.put("solr.params", "fq=" + fq);
          inputFq = fq;
        }
      }

      if (selectQuery != null)
        options.put("query", selectQuery);

      // Defaults apply on both collection paths. An explicit rows value overrides any input
      // option, while the defaults only fill gaps.
      options.putIfAbsent("sort", "id asc");
      if (rows != null) {
        options.put("rows", rows.toString());
      } else {
        options.putIfAbsent("rows", "10000");
      }

      options.putIfAbsent(ConfigurationConstants.SOLR_SPLITS_PER_SHARD_PARAM(), "4");
      options.putIfAbsent(ConfigurationConstants.FLATTEN_MULTIVALUED(), "false");

      log.debug("Reading from Solr using options: " + options);
      inputDf = dfLoader.load(session, options, Constants.SOLR_FORMAT());

      // if the loaded schema is empty, send a softCommit to Solr and then reload the inputDf
      StructType inputSchema = inputDf.schema();
      // An empty schema fails at once for partitioned input. For a plain collection, a soft commit
      // is sent and the load is retried once.
      if (inputSchema.length() == 0) {
        if (isCatalogAsset || isPartitioned) {
          throw new IllegalStateException("No fields in schema after loading input using options: " + options + "! Typically this means the source collection is empty!");
        }

        // can only soft-commit if not catalog asset or partitioned
        log.warn("No fields in schema using options: " + options + "! Will try again after sending a soft-commit...s");

        CloudSolrClient solrClientForInputColl = getSolrClient(inputCollection.zkConnect(), options.get("collection"));
        // The commit goes to the collection named in options, which is the one just read.
        sendSoftCommit(solrClientForInputColl, options.get("collection"));

        log.debug("Re-loading the input DataFrame after soft-commit using options: {}", options);
        inputDf = dfLoader.load(session, options, Constants.SOLR_FORMAT());
        inputSchema = inputDf.schema();
      }

      log.debug("Input collection {} has schema: {}", inputCollection, inputSchema);

      String inputTable = SignalConstants.collectionToTableName(inputCollection.collectionName());
      if (log.isDebugEnabled()) {
        log.debug("For job " + sqlParams.getId() + ", registering temp view '" + inputTable + "' with schema: " + inputDf.schema());
      }

      // Registered under the encoded name so SQL can refer to the input collection as a table.
      inputDf.createOrReplaceTempView(inputTable);
    }

    return new PreparedDataset(inputDf, inputFq, isCatalogAsset, isPartitioned, session);
  }

  /**
   * Same as the full overload with no alias views.
   */
  public DatasetAndNotes    executePreparedSQL(SparkSession session, Dataset<Row> preparedDataset, String inputTableName, SQLParams sqlParams, String rawSql, Date referenceTime) {

    return executePreparedSQL(session, preparedDataset, inputTableName, sqlParams, rawSql, referenceTime, Collections.EMPTY_MAP);

  }

  /**
   * Cleans the SQL, checks it with SQLSupport.checkForSuspiciousSQL, expands the time_decay
   * short-hand and adds missing filters_s, ref_time and weight_d columns. It then registers UDFs,
   * the input view and the alias views, and runs the query. When a column cannot be resolved, it
   * returns an empty DataFrame with the error as notes if the input has no rows or the column is
   * declared in a Solr schema. Every other failure is logged and rethrown.
   */
  public DatasetAndNotes    executePreparedSQL(SparkSession session, Dataset<Row> preparedDataset, String inputTableName, SQLParams sqlParams, String rawSql, Date referenceTime, Map<String, String> tableAliasToSQLMap) {

    String id = sqlParams.id;

    String sql = SQLSupport.cleanSQL(rawSql);
    SQLSupport.checkForSuspiciousSQL(sql);

    // The shorthand syntax for using time_decay is missing parameters, so
    // treat it as some syntax sugar and just try to provide defaults.
    // time_decay(event_ts_dt,3)
    // time_decay(event_ts_dt,signal_type_s)
    // time_decay(event_ts_dt,signal_type_s,"7 days",weight_d)
    Matcher shortHandMatcher = timeDecayShortHandRegex.matcher(sql);
    // Only the first time_decay call in the SQL is examined and rewritten.
    if (shortHandMatcher.find()) {
      String group1 = shortHandMatcher.group(1);
      String group2 = shortHandMatcher.group(2);

      // A single extra argument marks the short form: time_decay(ts, 3) becomes
      // time_decay(ts,3,"30 days",ref_time,weight_d). Calls with more arguments are left as
      // written.
      if (group2.split(",").length == 1) {
        //sql in short hand with only 1 more param passed in ie. time_decay(event_ts_dt,signal_type_s) or time_decay(event_ts_dt,1)
        sql = shortHandMatcher.replaceFirst("time_decay(" + group1 + "," + group2 + ",\"30 days\",ref_time,weight_d)");
        log.debug("For job {}, updated SQL with time_decay short-hand to be: {}", id, sql);
      }
    }

    // need to know when the query looks for filters_s but the field isn't in the schema
    // adding it here so we don't fail and instead result in an empty set of tuples
    if (sql.contains("filters_s") && !hasField(preparedDataset.schema(), "filters_s")) {
      preparedDataset = preparedDataset.withColumn("filters_s", functions.lit(""));
    }

    // need to know when the query looks for time_decay UDAF
    // but the fields aren't in the schema, just add them for the user
    if (sql.contains("time_decay(")) {
      if (!hasField(preparedDataset.schema(), "ref_time")) {
        preparedDataset = preparedDataset.withColumn("ref_time", functions.lit(referenceTime.getTime()));
      }
      if (!hasField(preparedDataset.schema(), "weight_d")) {
        preparedDataset = preparedDataset.withColumn("weight_d", functions.lit(0.1d));
      }
    }

    if (blobClientResource == null) {
      // Built from the API ZooKeeper connection and kept in the field for later calls.
      blobClientResource = FusionClient.clientFor(FusionUtil.getApiZKConnection(), BlobClientResource.class);
    }
    Map<String, Object> udfs = new HashMap<>();
    // Built-ins go in first, so putAll lets a custom UDF with the same name replace one.
    udfs.put("time_decay", new TimeDecayUDAF());
    udfs.put("weighted_sum", new WeightedSumUDAF());
    udfs.put("session_keywords", new SessionKeywordsUDAF());
    udfs.put("timediff", TimeDiffUDFBuilder.build());
    udfs.put("click_pos", ClickPositionUDFBuilder.build());
    udfs.put("concat_text", ConcatTextUDFBuilder.build());
    udfs.put("lucene_analyzer", LuceneTextAnalyzerUDFBuilder.build());
    // TODO: Use CacheManager cache to find udfs...
    udfs.putAll(SparkClientSupport.findCustomUDFs(blobClientResource));
    UDFRegistrar.registerUDFs(session, Option.empty(), udfs);

    // Dotted catalog names are wrapped in backticks so the dot is not read as a qualifier.
    if (inputTableName.contains(".")) {
      // only for Fusion Catalog assets
      preparedDataset.createOrReplaceTempView("`" + inputTableName + "`");
    } else {
      preparedDataset.createOrReplaceTempView(inputTableName);
    }

    // If table needs to be registered via SQL first.
    if (tableAliasToSQLMap != null && !tableAliasToSQLMap.isEmpty()) {
      // Aliases are registered after the input view, so their SQL can query the input table. They
      // are registered in the map's iteration order, so an alias can use another only if that one
      // comes first.
      for (String alias : tableAliasToSQLMap.keySet()) {
        String aliasSQL = tableAliasToSQLMap.get(alias);

        Dataset<Row> df = session.sql(aliasSQL);
        df.createOrReplaceTempView(alias);
        log.debug("Registered table alias {} using SQL: {}", alias, aliasSQL);
      }
    }

    log.debug("For job {}, executing SQL aggregation query: {}", id, sql);

    try {
      // session.sql analyzes the query eagerly, so unresolved columns surface here as
      // AnalysisException rather than later when the result is used.
      Dataset<Row> aggDf = session.sql(sql);
      return new DatasetAndNotes(aggDf, null);
    } catch (Exception exc) {
      // The error may be wrapped, so the root cause is checked as well.
      java.util.Optional<AnalysisException> maybeAnalysisException = isAnalysisException(exc);

      if (maybeAnalysisException.isPresent()) {
        AnalysisException analysisException = maybeAnalysisException.get();
        if (log.isDebugEnabled()) {
          log.debug("Error while calculating aggDF -- this may be a real parse error, or it may mean 0 rows in the collection: " + sql + ", " + analysisException.getMessage());
        }
        // Pulls the column name out of messages such as "cannot resolve '`price_d`' given input
        // columns". Other analysis errors are rethrown.
        Matcher m = Pattern.compile("cannot resolve '(.*?)' given input columns").matcher(String.valueOf(analysisException.getMessage()));
        if (m.find()) {
          String group1 = m.group(1).trim();

          // strip the surrounding backticks if present
          if (group1.startsWith("`"))
            group1 = group1.substring(1);
          if (group1.endsWith("`"))
            group1 = group1.substring(0, group1.length() - 1);

          Set<String> knownFields = new HashSet<>();
          knownFields.addAll(Arrays.asList(preparedDataset.schema().fieldNames()));

          // For a qualified name such as "t.price_d", the part after the first dot is also
          // checked, so "price_d" counts.
          int dotAt = group1.indexOf(".");
          String altFieldName = (dotAt != -1) ? group1.substring((dotAt + 1)) : group1;

          // A column that exists in the input yet fails to resolve points to a SQL error, not
          // empty data.
          if (knownFields.contains(group1) || knownFields.contains(altFieldName)) {
            log.error("Execute SQL " + sql + " failed due to: " + exc + "; found problematic field " + group1 + " in the schema of DataFrame, so assuming this is a SQL syntax issue and not an empty input data issue.");
            throw exc;
          } else {
            // check if it's a SQL syntax issue vs. empty input collection .. if the input collection
            // is empty, then it's not really a syntax issue
            long count = -1;
            try {
              // An input with zero rows can lack fields its query expects, so that is treated as a
              // successful run with nothing to aggregate.
              count = preparedDataset.count();
              if (count == 0) {
                return new DatasetAndNotes(session.emptyDataFrame(), exc.getMessage());
              }
            } catch (Exception e) {

              Throwable rootCause = Throwables.getRootCause(e);
              // A count that fails because the loader found no fields in the query schema also
              // means no input. Any other count failure falls through to the schema check with
              // count still -1.
              if (rootCause instanceof IllegalStateException && String.valueOf(rootCause.getMessage()).contains("No fields defined in query schema")) {
                log.debug("Checking input doc count failed due to: "+rootCause.getMessage()+". Treating this as a successful job run with no input data to aggregate.");
                return new DatasetAndNotes(session.emptyDataFrame(), exc.getMessage());
              }
            }

            log.debug("Count check returned " + count + ", seeing if problematic field " + group1 + " is a declared field in the Solr schema.");
            Set<String> declaredFields = new HashSet<String>();
            if (sqlParams.inputCollection != null) {
              try {
                // Collects declared fields from the input collection and from every extra
                // collection. If any lookup fails, the original SQL error is rethrown, not the
                // lookup's error.
                declaredFields.addAll(dfLoader.declaredFieldsInSchema(sqlParams.inputCollection));
                if (sqlParams.collections != null && !sqlParams.collections.isEmpty()) {
                  for (SolrCollection c : sqlParams.collections.values()) {
                    declaredFields.addAll(dfLoader.declaredFieldsInSchema(c));
                  }
                }
              } catch (Exception ignoreIt) {
                log.error("Execute SQL " + sql + " failed due to: " + exc);
                throw exc;
              }

              // A declared field that no document has yet means the query is valid and the result
              // is empty.
              if (declaredFields.contains(group1) || declaredFields.contains(altFieldName)) {
                log.debug("Found " + group1 + " in the Solr schema, so assuming there's just no docs that have this field and the SQL query is valid.");
                return new DatasetAndNotes(session.emptyDataFrame(), exc.getMessage());
              }

              log.error("Execute SQL " + sql + " failed due to: " + exc);
              throw exc;
            } else {
              log.error("Execute SQL " + sql + " failed due to: " + exc);
              throw exc;
            }
          }

        } else {
          log.error("Execute SQL " + sql + " failed due to: " + exc);
          throw exc;
        }
      } else {
        log.error("Execute SQL " + sql + " failed due to: " + exc);
        throw exc;
      }
    }
  }

  /**
   * Returns the throwable itself when it is an AnalysisException, otherwise its root cause when
   * that is one. Null gives empty.
   */
  protected java.util.Optional<AnalysisException> isAnalysisException(Throwable thr) {
    if (thr == null)
      return java.util.Optional.empty();

    if (thr instanceof AnalysisException)
      return java.util.Optional.of((AnalysisException) thr);

    Throwable rootCause = Throwables.getRootCause(thr);
    return rootCause instanceof AnalysisException ? java.util.Optional.of((AnalysisException) rootCause) : java.util.Optional.empty();
  }

  /**
   * Lists blob manifests of the given type. A RESTError is logged and, like a null or empty
   * listing, yields an empty list; blobClientResource must be set first.
   */
  protected Collection<Blob> getBlobsByType(BlobResourceType type) {
    Collection<Blob> blobs = null;
    BlobFilterParams filter = new BlobFilterParams();
    filter.setBlobType(type);
    try {
      blobs = blobClientResource.listBlobManifests(null, false, false, filter);
    } catch (RESTError restError) {
      log.error(restError.getMessage(), restError.getCause());
    }
    return ((blobs != null) && !blobs.isEmpty()) ? blobs : Collections.emptyList();
  }

  /**
   * Joins the parts with " AND ": the time range, then the OR filters (in parentheses only when
   * there are several), then the AND filters. Field "ts", range "[A TO B]", OR ["a:1","b:2"] and
   * AND ["c:3"] give "ts:[A TO B] AND (a:1 OR b:2) AND c:3". Nothing to add gives "". Both lists
   * must be non-null.
   */
  private String buildFilterQuery(String timestampField, String timeRange, List<String> orFQs, List<String> andFQs) {
    StringBuilder fq = new StringBuilder();
    if (timeRange != null) {
      fq.append(timestampField).append(":").append(timeRange);
    }

    if (orFQs.size() > 0 && fq.length() > 0)
      fq.append(" AND ");

    if (orFQs.size() == 1) {
      fq.append(orFQs.get(0));
    } else if (orFQs.size() > 1) {
      fq.append("(").append(Joiner.on(" OR ").join(orFQs)).append(")");
    }

    if (andFQs.size() > 0) {
      if (fq.length() > 0)
        fq.append(" AND ");
      fq.append(Joiner.on(" AND ").join(andFQs));
    }

    return fq.toString();
  }

  public static void sendSoftCommit(CloudSolrClient solrClientForOutputColl, String outputCollection) {
    try {
      log.debug("Sending soft-commit to {}", outputCollection);
      // The SolrJ arguments mean: no wait for flush, wait for a new searcher, soft commit. Any
      // failure is logged, not thrown, so the caller carries on.
      solrClientForOutputColl.commit(outputCollection, false, true, true);
      log.debug("Committed data in {}", outputCollection);
    } catch (Exception exc) {
      log.warn("Commit to rollup collection " + outputCollection + " failed.", exc);
    }
  }

  /**
   * Test to see if a field exists in a schema.
   */
  public static boolean hasField(StructType schema, String match) {
    // Exact, case-sensitive match on top-level field names; a null or empty name never matches.
    if (match == null || match.isEmpty())
      return false;
    for (String f : schema.fieldNames())
      if (match.equals(f))
        return true;
    return false;
  }

  private static final CloudSolrClient getSolrClient(String zkConnect, String collection) {
    // Returns the shared cached client for the connect string; the target collection is named on
    // each request, as sendSoftCommit does.
    CloudSolrClient client = SolrSupport.getCachedCloudClient(zkConnect);
    return client;
  }
}
