/*
 * Answers data questions about catalog data assets: schemas, row counts, row samples and
 * per-column statistics with facets and pivots. It uses one of two paths. Assets backed by a plain
 * Solr collection are queried directly with SolrJ, and every other asset is queried with SQL over
 * a JDBC connection. For SQL, each project and asset is first registered as a temporary view,
 * lazily and under the instance lock. Asset definitions come from the catalog store. Asset JSON,
 * schema JSON and computed ColumnInfo objects are kept in one Ignite cache whose entries expire
 * shortly after creation. The onAssetDeleted and onAssetUpdated events, and SQL errors during
 * queries, clear that cache and re-register views so that later queries see current definitions.
 */
package com.ixsadex.apollo.catalog;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.common.models.catalog.CatalogQuery;
import com.ixsadex.apollo.common.models.catalog.CatalogQueryResults;
import com.ixsadex.apollo.common.models.catalog.ColumnInfo;
import com.ixsadex.apollo.common.models.catalog.ColumnStats;
import com.ixsadex.apollo.common.models.catalog.DataAsset;
import com.ixsadex.apollo.common.models.catalog.TupleProvider;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.BaseNumberType;
import com.ixsadex.apollo.pipeline.schema.BooleanType;
import com.ixsadex.apollo.pipeline.schema.IntegerType;
import com.ixsadex.apollo.pipeline.schema.NumberType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.spark.catalog.SQLSupport;
import com.ixsadex.spark.query.StreamingResultsIterator;
import com.ixsadex.spark.util.SolrFieldMeta;
import com.ixsadex.spark.util.SolrQuerySupport;
import com.ixsadex.spark.util.SolrQuerySupport$;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.IOException;
import java.io.Serializable;
import java.security.AccessControlException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.cache.Cache;
import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.inject.Inject;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrRequest;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.FieldStatsInfo;
import org.apache.solr.client.solrj.response.PivotField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.response.RangeFacet;
import org.apache.solr.common.util.NamedList;
import org.apache.solr.util.RTimer;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.collection.JavaConverters$;

/**
 * One shared instance per injector. The synchronized blocks and the synchronized initProject all
 * lock this same object, so project registration is serialized across every caller.
 */
@AutoBindSingleton
@Singleton
public class QueryExecutor {

  private static final Logger log = LoggerFactory.getLogger(QueryExecutor.class);

  /**
   * The source of asset and project definitions, looked up by id, searched by name, and written to
   * when assets are created or updated by executeQuery and loadDataAsset.
   */
  protected final AnalyticsCatalogStore catalogStore;
  protected final SearchClusterComponent searchClusterComponent;
  /**
   * May be null, in which case getAssetCache reports no cache and every caching method becomes a
   * no-op, so schemas and column info are recomputed on each call.
   */
  protected final Ignite ignite;
  /**
   * Turns DataAsset and ObjectType values into JSON strings for the cache and back, and is handed
   * to each JdbcResultSetTupleProvider that wraps SQL results.
   */
  protected final ObjectMapper objectMapper;
  /**
   * Runs DDL-style statements, opens JDBC connections, closes JDBC resources, resets the
   * connection pool and classifies failures as auth or network errors.
   */
  protected final SparkJdbcService jdbcService;

  /**
   * All collaborators come from the injector; only ignite is treated as optional, through
   * getAssetCache.
   */
  @Inject
  public QueryExecutor(AnalyticsCatalogStore catalogStore, SparkJdbcService jdbcService,
                       SearchClusterComponent searchClusterComponent, ObjectMapper objectMapper, Ignite ignite)
  {
    this.catalogStore = catalogStore;
    this.jdbcService = jdbcService;
    this.searchClusterComponent = searchClusterComponent;
    this.ignite = ignite;
    this.objectMapper = objectMapper;
  }

  /**
   * This event occurs when a data asset was deleted from the data store.
   *
   * @param asset
   */
  public void onAssetDeleted(DataAsset asset)
  {
    // Every failure below is only logged, so a delete event never throws back to its caller, even
    // when the SQL engine has no view for the asset.
    log.info("Clearing caches after "+asset.id+" was deleted.");

    // A project clears the whole cache (a null prefix) because its cached project marker and all
    // of its assets' entries go stale together. CLEAR CACHE then drops all cached SQL data before
    // the project's own view is dropped.
    if (DataAsset.DataAssetType.project == asset.assetType) {
      clearAssetCache(null);
      // if the asset is a project, then we'll run CLEAR CACHE
      // and also DROP TABLE IF EXISTS for the project name
      try {
        jdbcService.executeStatement("CLEAR CACHE");
      } catch (Exception exc) {
        log.warn("Failed to uncache table "+asset.name+" after delete due to: "+exc);
      }
      try {
        jdbcService.executeStatement("DROP TABLE IF EXISTS "+asset.name);
      } catch (Exception exc) {
        log.warn("Failed to drop project "+asset.name+" after delete due to: "+exc);
      }
    } else {
      // For a single asset, only cache keys that start with its id are removed, which covers its
      // JSON, its "/schema" entry and its "/columns/..." entries.
      clearAssetCache(asset.id);
      // UNCACHE fails when the asset never had a registered view, which is routine here, so the
      // message is logged only at debug level.
      try {
        jdbcService.executeStatement("UNCACHE TABLE "+asset.name);
      } catch (Exception exc) {
        // handle missing temp table
        if (log.isDebugEnabled())
          log.debug("Failed to uncache table "+asset.name+" after delete due to: "+exc);
      }
      try {
        jdbcService.executeStatement("DROP TABLE IF EXISTS "+asset.name);
      } catch (Exception exc) {
        if (log.isDebugEnabled()) {
          log.warn("Failed to drop table " + asset.name + " after delete due to: " + exc);
        }
      }
    }
  }

  /**
   * This event occurs when a data asset was updated in the data store,
   * so we need to drop any cached data for it and re-register it in the SQL engine.
   *
   * @param assetId
   * @param isNew
   */
  public void onAssetUpdated(String assetId, boolean isNew) {
    // a new asset has nothing cached yet
    if (!isNew) clearAssetCache(assetId);

    // it's possible the update occurred on a data asset that isn't registered in
    // the SQL engine yet (such as one that failed to load in initProject)
    try {
      // A missing asset means there is nothing to register, so the method returns without touching
      // the SQL engine.
      Optional<DataAsset> maybeDataAsset = catalogStore.getAsset(assetId);
      if (!maybeDataAsset.isPresent())
        return; // asset not found ... so bail

      DataAsset da = maybeDataAsset.get();
      if (DataAsset.DataAssetType.project == da.assetType) {
        // projects are skipped
        return;
      }

      // Decides whether to register from two facts. A cached project marker means the project's
      // views are live and the asset must be registered now. Without the marker, a new asset is
      // skipped because initProject will register the project later. An existing asset is still
      // registered, with flushing: isNew=false and no marker lead to registerDataAsset(da, true).
      boolean register = false;

      // if the project isn't registered yet, this might be the first time this table
      // has been registered so we don't want to automatically reload anything
      Optional<DataAsset> projectAsset = getCachedAsset(da.projectId);
      if (projectAsset.isPresent()) {
        // project is already registered, so register the missing asset
        log.info("Catalog project "+da.projectId+" is already registered in the SQL engine," +
                " need to register asset: "+assetId);
        register = true;
      }

      // Only reached when the project marker is absent, so a brand-new asset in an uninitialized
      // project is left alone.
      if (!register && isNew) {
        return;
      }

      // register the missing asset
      registerDataAsset(da, !isNew);
    } catch (Exception exc) {
      // Errors are logged rather than rethrown, so a failed refresh leaves the old view in place
      // until the next registration or query retry.
      log.error("Failed to refresh after "+assetId+" was updated due to: "+exc, exc);
    }
  }

  /**
   * Builds an ObjectType schema definition for a DataAsset by describing its temp table
   * and, for Solr-backed assets, adding field-level hints from Solr.
   *
   * @param asset
   * @return
   * @throws Exception
   */
  public ObjectType getSchema(DataAsset asset) throws Exception {
    // Passes an immutable empty map. That map can never hold flushCache, so the remove call in the
    // overload is never reached from here.
    return getSchema(asset, Collections.EMPTY_MAP);
  }

  /**
   * Builds the schema by running DESCRIBE on the asset's view, optionally adding Solr hints, and
   * caching the result as JSON under "<assetId>/schema" until the entry expires.
   */
  public ObjectType getSchema(DataAsset asset, Map<String,String> queryParams) throws Exception {

    // A request flag, not a column. It is removed from the caller's map after the cached schema is
    // dropped, so the map must be mutable whenever it holds flushCache.
    if ("true".equals(queryParams.get("flushCache"))) {
      cacheAssetSchema(asset.id, null);
      queryParams.remove("flushCache");
    }

    // start by looking for a cached schema ...
    Optional<ObjectType> maybeSchema = getCachedSchema(asset.id);
    // The cached schema already carries any Solr hints, so a cache hit skips both DESCRIBE and the
    // Solr metadata calls.
    if (maybeSchema.isPresent()) {
      return maybeSchema.get();
    }

    String projectId = asset.projectId;

    // DESCRIBE needs the project's view to exist. The check is repeated under the lock so
    // concurrent first callers run initProject once.
    synchronized (this) {
      if (!getCachedAsset(projectId).isPresent()) {
        initProject(projectId, false);
      }
    }

    // describe the table to get schema (name, type) attributes
    Map<String, AnyType> describeTable = describeTable(asset.name);

    // A Solr asset gets hints from its own collection. A catalog-format asset gets hints from
    // every Solr asset it depends on, and all of them write into the same column map.
    boolean isSolr = "solr".equals(asset.format);
    // if asset is Solr or it's catalog and depends on a Solr asset, then get field-level info from Solr
    if (isSolr) {
      enrichSchemaForSolr(asset, describeTable);
    } else if ("fusion_catalog".equals(asset.format) &&
               asset.dependsOn != null &&
               !asset.dependsOn.isEmpty())
    {
      // catalog backed by a Solr data asset, we can get more detailed field info
      for (String depId : asset.dependsOn) {
        try {

          // Dependency ids are split at the first dot into project and asset name, e.g.
          // "sales.orders" gives project "sales" and name "orders". An id without a dot
          // contributes no hints.
          int dotAt = depId.indexOf('.');
          if (dotAt != -1) {

            String depProjectId = depId.substring(0, dotAt);
            String depAssetName = depId.substring(dotAt+1);

            // loadDataAsset can create and persist a new Solr asset when the catalog lacks one but
            // a collection with that name exists, so building a schema can add catalog entries.
            DataAsset dep = loadDataAsset(depProjectId, depAssetName);

            if ("solr".equals(dep.format)) {
              enrichSchemaForSolr(dep, describeTable);
            }
          }

        } catch (Exception exc) {
          // A failure on one dependency is logged, and the remaining dependencies are still
          // enriched.
          log.warn("Failed to enrich schema for "+depId+" due to: "+exc, exc);
        }
      }
    }

    // The property order comes from the HashMap used by describeTable, so it is not the table's
    // column order.
    ObjectType schema = new ObjectType();
    for (Map.Entry<String,AnyType> next : describeTable.entrySet()) {
      schema.withProperty(next.getKey(), next.getValue());
    }

    // cache the schema
    cacheAssetSchema(asset.id, schema);

    return schema;
  }

  /**
   * Any failure, including a Solr asset with no collection option, is logged, and the schema is
   * still built without hints.
   */
  protected void enrichSchemaForSolr(DataAsset asset, Map<String, AnyType> describeTable) {
    try {
      String collection = getCollectionFromOptions(asset);
      log.info("Getting more field info from Solr for fields "+describeTable.keySet()+" in collection: "+collection);
      enrichSchema(collection, describeTable);
    } catch (Exception exc) {
      log.warn("Failed to enrich schema for Solr-backed data asset "+asset.id+" due to: "+exc, exc);
    }
  }

  /**
   * Runs DESCRIBE EXTENDED through a row callback and keeps a name-to-type entry for each column
   * whose data_type can be mapped. It throws when none can be, so no caller ever receives an empty
   * column map.
   */
  protected Map<String,AnyType> describeTable(String tableName) throws Exception {
    final RTimer timer = new RTimer();
    final Map<String, AnyType> describeTable = new HashMap<String, AnyType>();
    String sql = "DESCRIBE EXTENDED " + tableName;
    log.info("Executing SQL: " + sql);

    // The lambda fills describeTable row by row; the map is final so the lambda can capture it.
    jdbcService.select(sql, (rs, row) -> {
      String colName = rs.getString("col_name");
      if (colName == null || colName.isEmpty() ) {
        // after the columns, there is a section of metadata for the table that we need to ignore
        return;
      }

      // columns with a data type we can't map are skipped
      try {
        describeTable.put(colName, getSchemaTypeForColumn(rs.getString("data_type")));
      } catch (IllegalArgumentException iae) {
        log.warn("Ignoring column "+colName+" in table "+tableName+" due to: "+iae);
      }
    });

    // A table whose columns are all unmappable or absent fails here rather than producing an empty
    // schema and empty field lists later.
    if (describeTable.isEmpty()) {
      throw new Exception("Table "+tableName+" doesn't have any columns that can be exposed via SQL!");
    }

    log.info("Took "+timer.getTime()+" ms to execute SQL: "+sql);
    return describeTable;
  }

  /**
   * Adds hints from Solr field metadata in a fixed order: "docValues" when enabled, then the field
   * type name, then the field type class. For example, a docValues field of type "tint" with class
   * "solr.TrieIntField" gets [docValues, tint, solr.TrieIntField]. These hints later drive
   * isNumericRangeType, getGapForNumericRange, isTextType and isSpatialRPTType.
   */
  @SuppressWarnings("unchecked")
  protected void enrichSchema(String collection, Map<String,AnyType> describeTable) throws Exception {
    Map<String,SolrFieldMeta> solrFieldMetaMap =
            getFieldMetadataForCollection(collection, describeTable.keySet());

    for (Map.Entry<String,AnyType> next : describeTable.entrySet()) {
      SolrFieldMeta sfm = solrFieldMetaMap.get(next.getKey());
      if (sfm != null) {

        List<String> hints = new LinkedList<String>();

        // add basic Solr field info to the schema
        String isDocValues = (sfm.isDocValues() != null && sfm.isDocValues().isDefined()) ? sfm.isDocValues().get().toString() : "false";
        if ("true".equalsIgnoreCase(isDocValues)) {
          hints.add("docValues");
        }

        String solrFieldType = sfm.fieldType();
        if (solrFieldType != null) {
          hints.add(solrFieldType);
        }

        // fieldTypeClass is also a Scala Option; a null or undefined Option adds no hint.
        String fieldTypeClass = (sfm.fieldTypeClass() != null && sfm.fieldTypeClass().isDefined()) ? sfm.fieldTypeClass().get() : null;
        if (fieldTypeClass != null) {
          hints.add(fieldTypeClass);
        }

        if (!hints.isEmpty()) {
          // setValue on the entry writes the hinted copy back into describeTable itself, which is
          // the map getSchema reads afterwards.
          next.setValue(next.getValue().withHints(hints.toArray(new String[0])));
        }
      }
    }
  }

  /**
   * Asks Solr for metadata on the given fields only and returns a Java map that holds just the
   * fields Solr knows, so any other column simply gets no hints.
   */
  @SuppressWarnings("unchecked")
  protected Map<String,SolrFieldMeta> getFieldMetadataForCollection(String collection, Set<String> fields) throws Exception {

    searchClusterComponent.getSearchCluster(collection);

    // The casts require the client returned for the collection to be the override-collection
    // wrapper around a CloudSolrClient; any other client type ends in a ClassCastException, which
    // enrichSchemaForSolr logs.
    SearchClusterComponent.OverrideCollectionAndDelegateSolrClient solrClient =
            (SearchClusterComponent.OverrideCollectionAndDelegateSolrClient)searchClusterComponent.getSolrServer(collection);
    CloudSolrClient cloudClient = (CloudSolrClient) solrClient.getSolrClient();
    String solrUrl = getSolrUrl(cloudClient);
    // The base URL is normalized to end with a slash before it is handed to the Scala helper.
    if (!solrUrl.endsWith("/")) {
      solrUrl += "/";
    }

    // The Java field set is converted to an immutable Scala set, since the helper is a Scala
    // object reached through MODULE$.
    scala.collection.immutable.Map<String,SolrFieldMeta> solrFieldMetaMap =
            SolrQuerySupport$.MODULE$.getFieldTypes(JavaConverters$.MODULE$.asScalaSetConverter(fields).asScala().toSet(),
                    solrUrl,
                    cloudClient,
                    collection,
                    true,
                    false);

    // Only fields whose Option is defined are copied, so an absent field and one without metadata
    // look the same to enrichSchema.
    Map<String,SolrFieldMeta> fieldMetaMap = new HashMap<String,SolrFieldMeta>();
    for (String field : fields) {
      Option<SolrFieldMeta> maybe = solrFieldMetaMap.get(field);
      if (maybe != null && maybe.isDefined()) {
        fieldMetaMap.put(field, maybe.get());
      }
    }

    return fieldMetaMap;
  }

  /**
   * Derives a Solr base URL from the ZooKeeper cluster state of the cloud client. It throws
   * IllegalStateException when there are no live nodes.
   */
  protected String getSolrUrl(CloudSolrClient cloudSolrClient) throws IOException {
    // reverse engineer the "solrUrl"
    Set<String> liveNodes = cloudSolrClient.getZkStateReader().getClusterState().getLiveNodes();
    if (liveNodes.isEmpty())
      throw new IllegalStateException("No live nodes found! Cannot determine 'solrUrl' from ZooKeeper: "+cloudSolrClient.getZkHost());

    // Which node is picked depends on the iteration order of the live-node set; every live node is
    // assumed to serve the same schema API.
    String firstLiveNode = liveNodes.iterator().next();
    String solrUrl = cloudSolrClient.getZkStateReader().getBaseUrlForNodeName(firstLiveNode);
    return solrUrl;
  }

  /**
   * Maps a SQL type name, lowercased and matched exactly, to a schema type. For example, "BIGINT"
   * becomes IntegerType, "timestamp" becomes a StringType with format "date-time" (which
   * isDateTimeType detects) and "float" becomes NumberType. Any other name, including
   * parameterized or complex types, throws IllegalArgumentException, and describeTable skips that
   * column.
   */
  protected AnyType getSchemaTypeForColumn(String typeName) {
    String dataType = typeName.toLowerCase();
    AnyType colType = null;
    if (dataType == null || "string".equals(dataType)) {
      colType = new StringType();
    } else if ("bigint".equals(dataType) || "integer".equals(dataType) ||
               "smallint".equals(dataType) || "int".equals(dataType))
    {
      colType = new IntegerType();
    } else if ("timestamp".equals(dataType)) {
      // The "date-time" format is the only marker of timestamp columns; date faceting, date stats
      // and range pivots all key on it.
      colType = new StringType().withFormat("date-time");
    } else if ("boolean".equals(dataType)) {
      colType = new BooleanType();
    } else if ("double".equals(dataType) || "float".equals(dataType) || "decimal".equals(dataType)) {
      colType = new NumberType();
    } else {
      // describeTable catches this exception and drops the column, so unsupported types vanish
      // from schemas, field lists and SELECT statements.
      throw new IllegalArgumentException("Column type "+typeName+" not supported!");
    }

    return colType;
  }

  /**
   * Streams documents from Solr; returns results backed by a streaming iterator.
   *
   * @param solrQuery
   * @return
   */
  protected CatalogQueryResults streamSolrQuery(SolrQuery solrQuery) throws Exception {
    // The collection comes from the query's "collection" param, which callers set before
    // streaming. The returned results read documents lazily through the iterator.
    SolrClient solrj = searchClusterComponent.getSolrServer(solrQuery.get("collection"));
    return new CatalogQueryResults(
        new QueryResponseTupleProvider(
            new StreamingResultsIterator(solrj, solrQuery, "*")));
  }

  /**
   * Executes a SolrQuery and returns the QueryResponse
   *
   * @param solrQuery
   * @return
   * @throws Exception
   */
  public QueryResponse executeSolrQuery(SolrQuery solrQuery) throws Exception {
    // Solr requests here must name the collection explicitly, because the same client is looked up
    // and addressed per collection.
    String collection = solrQuery.get("collection");
    if (collection == null)
      throw new IllegalArgumentException("SolrQuery must include the collection parameter!");

    final RTimer timer = new RTimer();
    SolrClient solrj = searchClusterComponent.getSolrServer(collection);
    // Sent as POST so the long stats, facet and filter params travel in the request body rather
    // than the URL.
    QueryResponse queryResponse = solrj.query(collection, solrQuery, SolrRequest.METHOD.POST);
    log.info("Took {} (ms) to execute Solr query {} against collection {}", timer.getTime(), solrQuery, collection);
    return queryResponse;
  }

  /**
   * Wraps a single map that is serialized as one JSON object, e.g. {"count(1)": 42} for a Solr
   * count. It is an inner class, so each instance holds a reference to its QueryExecutor.
   */
  class MapTupleProvider implements TupleProvider {
    Map<String,Object> map;

    MapTupleProvider(Map<String,Object> map) {
      this.map = map;
    }

    public void tuplesToJson(JsonGenerator jgen, SerializerProvider provider) throws IOException {
      jgen.writeObject(map);
    }
  }

  /**
   * Counts the rows of the provided asset, using Solr directly for Solr-backed assets
   * and a SQL count(1) query otherwise.
   *
   * @param asset
   * @param filters
   * @return
   * @throws Exception
   */
  public CatalogQueryResults getCount(DataAsset asset, Set<String> filters, Map<String,String> queryParams) throws Exception {

    // Solr-backed assets are counted by numFound. Every other asset runs a SQL count(1) with the
    // same filter translation and sampling as getRows.
    CatalogQueryResults countResults = null;

    // getCountFromSolr passes the caller's sampling params along, so a sampled Solr count is
    // scaled rather than re-queried.
    if (isSolrQueryBackedAsset(asset)) {
      countResults = getCountFromSolr(asset, "count(1)", filters, queryParams);
    }

    if (countResults != null) {
      return countResults;
    }

    // The common case, asset is a simple table that can be queried using SQL ...

    String where = buildWhereClauseFromParams(asset, filters);

    // For SQL, sampling becomes a rand filter in the WHERE clause, so the count covers only the
    // sampled rows. For example, sample "10" appends "rand(<seed>) <= 0.1".
    String[] sampleParams = getSampleParams(queryParams);
    if (sampleParams != null) {
      where = addSamplingToWhereClause(where, sampleParams);
    }

    // where already starts with " WHERE " when not empty, so it can be appended directly after the
    // table name.
    CatalogQuery countQuery = new CatalogQuery("select count(1) from "+asset.name+where);
    return query(asset.projectId, countQuery);
  }

  /**
   * Turns filters into an AND-joined SQL condition. A "name:value" filter becomes an equality, and
   * anything without a colon is copied through as raw SQL. For example, {"city:Boston", "age >
   * 30"} with city a StringType gives " WHERE city = 'Boston' AND age > 30", in the set's
   * iteration order. Null or empty filters give an empty string.
   */
  protected String buildWhereClauseFromParams(DataAsset asset, Set<String> filters) throws Exception {

    // the filters are either simple "fieldName:value" expressions, which we
    // convert into SQL equality conditions, or raw SQL conditions
    if (filters == null || filters.isEmpty())
      return "";

    String where = "";
    for (String fq : filters) {
      if (where.length() > 0)
        where += " AND ";

      // Whitespace runs are collapsed before splitting, so "city :  Boston" parses as field "city"
      // and value "Boston".
      fq = fq.replaceAll("\\s+", " ").trim();
      // Splits at the first colon only, so any later colons stay in the value.
      int colonAt = fq.indexOf(":");
      if (colonAt != -1) {
        String fname = fq.substring(0, colonAt).trim();
        String value = fq.substring(colonAt + 1).trim();
        if (value.length() > 0) {
          // The schema is cached after the first lookup, so repeated filters on one asset do not
          // re-run DESCRIBE.
          ObjectType schema = getSchema(asset);
          Map<String, AnyType> fieldTypes = schema.getProperties();
          AnyType fieldType = fieldTypes.get(fname);
          if (fieldType != null) {
            if (isTextType(fieldType))
              throw new IllegalArgumentException("Cannot filter text field '" + fname + "' using SQL!");

            // Only StringType values are quoted, and values already starting with a quote are kept
            // as given. Numeric values and fields missing from the schema go in raw, e.g. "age:30"
            // becomes "age = 30".
            if (fieldType instanceof StringType && !value.startsWith("'") && !value.startsWith("\"")) {
              value = "'" + value + "'";
            }
          }

          where += fname + " = " + value;
        } else {
          log.warn("Invalid fq param '" + fq + "' for querying the " + asset.id + " asset.");
        }
      } else {
        where += fq;
      }
    }
    // The leading space lets callers concatenate the clause straight after the table name.
    String whereClause = where.isEmpty() ? where : " WHERE "+where;
    log.info("Created whereClause=["+whereClause+"] from filters: "+filters);
    return whereClause;
  }

  /**
   * Checks if the given data asset is a Solr collection that isn't defined by a SQL query or streaming expression.
   */
  protected boolean isSolrQueryBackedAsset(DataAsset asset) {
    // Only Solr assets that are plain collection reads count as Solr-query backed. An asset with
    // its own SQL, or an "sql" or "expr" option, is read through the SQL engine.
    if ("solr".equals(asset.format) && asset.sql == null) {
      Map<String, String> opts = asset.getOptionsMap();
      if (!opts.containsKey("sql") && !opts.containsKey("expr")) {
        return true;
      }
    }
    return false;
  }


  /**
   * Retrieves rows (or perhaps a sample) from the provided asset
   *
   * @param asset
   * @param filters
   * @param queryParams
   * @return
   * @throws Exception
   */
  public CatalogQueryResults getRows(DataAsset asset, Set<String> filters, Map<String,String> queryParams) throws Exception {

    // Solr path: builds a SolrQuery from the asset options and the request, then either streams
    // every match or runs one paged query.
    if (isSolrQueryBackedAsset(asset)) {
      SolrQuery solrQuery = new SolrQuery();

      Map<String, String> opts = asset.getOptionsMap();
      String fields = opts.get("fields");
      // A comma-separated "fields" option restricts fl. The names are sorted so that equivalent
      // requests produce the same fl string.
      if (fields != null && !fields.isEmpty()) {
        // this says ... only return these fields
        SortedSet<String> sortedFields = new TreeSet<String>(Arrays.asList(fields.split(",")));
        solrQuery.set("fl", StringUtils.toStringList(sortedFields));
      } else {
        // only return fields exposed by the dataasset
        solrQuery.set("fl", getFieldList(asset));
      }

      String collection = getCollectionFromOptions(asset);
      // The collection comes from the asset options and overrides any value carried in via the
      // solr.params option.
      solrQuery.set("collection", collection); // we need to override the collection setting for Solr
      addQueryAndFiltersFromOptions(asset, solrQuery);

      if (solrQuery.getQuery() == null) {
        solrQuery.setQuery("*:*");
      }

      // Here filters go to Solr verbatim as fq, unlike the SQL path, which translates them in
      // buildWhereClauseFromParams.
      if (filters != null) {
        for (String fq : filters) {
          solrQuery.addFilterQuery(fq);
        }
      }

      String rows = queryParams.get("rows");
      CatalogQueryResults cqr;

      // Sampling is delegated to Solr through sample_pct and sample_seed, and all matching
      // documents are streamed with rows set to 5000 for the streaming read.
      String[] sampleParams = getSampleParams(queryParams);
      if (sampleParams != null) {
        solrQuery.set("sample_pct", sampleParams[0]);
        solrQuery.set("sample_seed", sampleParams[1]);
        solrQuery.setRows(5000);
        log.info("Sending SolrQuery {} to Solr collection {} using streaming to read all matching rows.", solrQuery, collection);
        cqr = streamSolrQuery(solrQuery);
      } else if ("*".equals(rows)) {
        solrQuery.setRows(5000);
        log.info("Sending SolrQuery {} to Solr collection {} using streaming to read all matching rows.", solrQuery, collection);
        cqr = streamSolrQuery(solrQuery);
      } else {
        // the user didn't pass '*' so we only get back the top 10 by default
        if (rows == null) {
          rows = "10";
        }
        solrQuery.setRows(Integer.parseInt(rows));
        log.info("Sending SolrQuery {} to Solr collection {}", solrQuery, collection);
        cqr = new CatalogQueryResults(
                new QueryResponseTupleProvider(executeSolrQuery(solrQuery)));
       }

      return cqr;
    }

    // The common case, query the asset using SQL, restricted to the fields exposed by the asset.
    String fieldsInSql = getFieldList(asset);

    String where = buildWhereClauseFromParams(asset, filters);

    String orderBy = "";
    String sort = queryParams.get("sort");
    // A sort without a space gets " ASC", so "price" gives " ORDER BY price ASC", while "price
    // desc" is used as given.
    if (sort != null) {
      if (sort.indexOf(" ") == -1) {
        sort += " ASC";
      }
      orderBy = " ORDER BY " + sort;
    }

    String limit = "";
    String rows = queryParams.get("rows");

    String[] sampleParams = getSampleParams(queryParams);
    // With sampling no LIMIT is added even when rows is given. rows "*" also means no LIMIT, and
    // otherwise the default is 10, e.g. "SELECT a,b FROM t LIMIT 10".
    if (sampleParams != null) {
      where = addSamplingToWhereClause(where, sampleParams);
    } else if (!"*".equals(rows)) {
      limit = " LIMIT " + (rows != null ? rows : "10");
    }

    String sqlStmt = "SELECT " + fieldsInSql + " FROM " + asset.name + where + orderBy + limit;
    log.info("Getting " + rows + " rows for " + asset.id + " using SQL: " + sqlStmt);

    CatalogQuery rowQuery = new CatalogQuery(sqlStmt);

    // Runs through query(), so the project is initialized first and a count(1) pattern on a Solr
    // asset is still answered by Solr.
    return query(asset.projectId, rowQuery);
  }

  /**
   * Adds a seeded random filter, e.g. params ["0.1","7"] turn "" into " WHERE rand(7) <= 0.1" and
   * append " AND rand(7) <= 0.1" to an existing clause. The same seed gives a repeatable sample
   * for one engine.
   */
  protected String addSamplingToWhereClause(String where, String[] sampleParams) {
    String sampleClause = "rand("+sampleParams[1]+") <= "+sampleParams[0];
    if (where == null || where.isEmpty()) {
      where = " WHERE "+sampleClause;
    } else {
      where += " AND "+sampleClause;
    }
    return where;
  }

  /**
   * Parses "pct" or "pct:seed" into [fraction, seed] and returns null when the param is missing or
   * blank. Values of 1 or more are percentages: "25:42" gives ["0.25","42"], "0.3" gives ["0.3",
   * default seed], and "1" gives 0.01, not the whole table. Malformed numbers throw
   * NumberFormatException.
   */
  protected String[] getSampleParams(Map<String,String> queryParams) {
    String sample = queryParams.get("sample");
    if (sample == null)
      return null;

    sample = sample.trim();
    if (sample.isEmpty())
      return null;

    // The default seed used when the param has no ":seed" part.
    long sampleSeed = 5150L;

    float samplePct = 0;
    int colonAt = sample.indexOf(":");
    if (colonAt != -1) {
      samplePct = Float.parseFloat(sample.substring(0, colonAt).trim());
      sampleSeed = Long.parseLong(sample.substring(colonAt+1).trim());
    } else {
      samplePct = Float.parseFloat(sample);
    }

    // Anything at or above 1 is divided by 100, so the result always lands at or below 1 for
    // inputs up to 100.
    if (samplePct >= 1f) {
      samplePct = samplePct / 100f;
    }

    String[] params = new String[2];
    params[0] = String.valueOf(samplePct);
    params[1] = String.valueOf(sampleSeed);

    return params;
  }

  /**
   * Lists every schema column in sorted order for SELECT lists and Solr fl. Sorting makes equal
   * requests produce identical SQL text.
   */
  protected String getFieldList(DataAsset asset) throws Exception {
    ObjectType schema = getSchema(asset);
    Map<String,AnyType> fields = schema.getProperties();

    // sort field names to ensure queries are optimized properly in cache
    SortedSet<String> fieldNames = new TreeSet<String>();
    fieldNames.addAll(fields.keySet());
    return StringUtils.toStringList(fieldNames);
  }

  /**
   * Runs a SQL string for a project. It initializes the project if needed, clears caches for
   * REFRESH TABLE, answers count(1) on Solr assets through Solr, and otherwise wraps a JDBC
   * ResultSet obtained with up to two retries.
   */
  public CatalogQueryResults query(final String projectId, final CatalogQuery catalogQuery) throws Exception {

    if (projectId == null)
      throw new IllegalArgumentException("Must specify a project ID to execute a query!");

    if (catalogQuery == null)
      throw new IllegalArgumentException("Must specify a catalog query to execute!");

    log.info("Executing {} query: {}", projectId, catalogQuery);

    // Flushing removes every cache key starting with the project id, including the project marker
    // and asset ids of the form "project.name", which forces initProject below to run with
    // flushing.
    if (catalogQuery.flushCaches)
      log.info("Flushing all cached data before executing SQL query against the {} project.", projectId);

    // dropping the cached project forces it to be re-initialized below
    if (catalogQuery.flushCaches)
      clearAssetCache(projectId);

    // Registration is double-checked under the lock so concurrent queries on a new project
    // register its view once.
    synchronized (this) {
      if (!getCachedAsset(projectId).isPresent()) {
        initProject(projectId, catalogQuery.flushCaches);
      }
    }

    CatalogQueryResults queryResults = null;

    String sqlStmt = SQLSupport.cleanSQL(catalogQuery.sql);

    Matcher refreshTableMatcher = SQLSupport.REFRESH_TABLE.matcher(sqlStmt);
    // For REFRESH TABLE, the cached schema and column info of the first asset with that name are
    // dropped, and the statement itself still runs through JDBC afterwards.
    if (refreshTableMatcher.matches()) {
      String tableName = refreshTableMatcher.group(1);
      List<DataAsset> assets = findAssetByName(projectId, tableName);
      if (!assets.isEmpty()) {
        DataAsset asset = assets.get(0);
        if (tableName.equals(asset.name)) {
          clearAssetCache(asset.id);
        }
      }
    }

    log.info("Executing SQL query: "+sqlStmt);

    final RTimer timer = new RTimer();

    // special case for count(1) if the asset is Solr query backed as we should generate a Solr query for that asset
    final Matcher countStarMatcher = SQLSupport.countStarSql.matcher(sqlStmt);
    // A count(1)-style statement on a single table is answered from Solr's numFound when the table
    // is a Solr-query-backed asset, so the SQL engine is skipped.
    if (countStarMatcher.matches()) {
      String countField = countStarMatcher.group(1);
      String table = countStarMatcher.group(2);

      Optional<DataAsset> maybeDataAsset = catalogStore.getAsset(DataAsset.toId(projectId, table));
      if (maybeDataAsset.isPresent()) {
        DataAsset countStarAsset = maybeDataAsset.get();
        if (isSolrQueryBackedAsset(countStarAsset)) {
          // Empty filters and params: no fq and no sampling, so the count is the asset's full
          // numFound under its own query options.
          queryResults = getCountFromSolr(countStarAsset, countField, Collections.emptySet(), Collections.emptyMap());
          if (queryResults != null) {
            return queryResults;
          }
        }
      }
    }

    try {
      // Two retries are allowed, so executeQuery runs the statement at most three times before
      // giving up.
      JdbcResultSetTupleProvider tupleProvider =
          new JdbcResultSetTupleProvider(
              objectMapper, executeQuery(projectId, sqlStmt, 2, catalogQuery.cacheResultsAs));

      queryResults = new CatalogQueryResults(tupleProvider);

      log.info("Execute SQL query took "+timer.getTime()+" ms");

    } catch (Exception exc) {
      log.error("Failed to execute SQL ["+sqlStmt+"] due to: "+exc, exc);
      throw exc;
    }

    return queryResults;
  }

  /**
   * Counts with a rows=0 Solr query built from the asset's query and solr.params options plus the
   * given filters. With sampling the count is scaled: numFound 1000 with sample "10" gives
   * round(1000 × 0.1) = 100. The result is a single-entry map keyed by countField.
   */
  protected CatalogQueryResults getCountFromSolr(DataAsset countStarAsset, String countField, Set<String> filters, Map<String,String> queryParams)
      throws Exception
  {
    SolrQuery countQuery = new SolrQuery();
    String collection = getCollectionFromOptions(countStarAsset);
    countQuery.set("collection", collection); // we need to override the collection setting for Solr
    addQueryAndFiltersFromOptions(countStarAsset, countQuery);
    if (countQuery.getQuery() == null) {
      countQuery.setQuery("*:*");
    }
    if (filters != null) {
      for (String fq : filters) {
        countQuery.addFilterQuery(fq);
      }
    }
    // Zero rows means Solr returns only numFound and no documents.
    countQuery.setRows(0);

    log.info("Computing count of Solr-backed data asset " + countStarAsset.id + " using SolrQuery: " + countQuery);
    QueryResponse queryResponse = executeSolrQuery(countQuery);
    long numFound = queryResponse.getResults().getNumFound();

    String[] sampleParams = getSampleParams(queryParams);
    if (sampleParams != null) {
      // Math.round on a float product returns an int; it is widened back into the long count.
      numFound = Math.round(numFound * Float.parseFloat(sampleParams[0]));
    }

    // Always returns a result or throws, so the null checks in callers only guard the SQL
    // fallback.
    return new CatalogQueryResults(
        new MapTupleProvider(Collections.singletonMap(countField, numFound)));
  }

  /**
   * Runs SQL on a fresh JDBC connection and returns the open ResultSet; its statement and
   * connection stay open until the caller passes it to safeCloseJdbcResultSet. With
   * cacheResultsAs, the SQL is saved as a view asset instead and the first 10 rows of that view
   * are returned. On failure it may rethrow, reset the pool, or register a missing table and
   * recurse with one fewer retry.
   */
  public ResultSet executeQuery(String projectId, String sqlStmt, int maxRetries, String cacheResultsAs) throws Exception {
    Connection jdbcConn = null;
    Statement stmt = null;
    ResultSet rs = null;
    try {

      // Each call opens its own connection; it is closed only on failure paths or later by whoever
      // consumes the ResultSet.
      jdbcConn = jdbcService.openConnection();
      stmt = jdbcConn.createStatement();

      // cacheResultsAs names a view asset in the same project that stores this SQL; it is created
      // or updated and then registered so later queries can read it by name.
      if (cacheResultsAs != null) {

        log.info("Got cacheResultsAs="+cacheResultsAs);

        // Asset ids here are "project.name", the same form loadDataAsset splits at the first dot.
        String assetId = projectId+"."+cacheResultsAs;
        DataAsset asset = null;
        try {
          Optional<DataAsset> maybeDataAsset = catalogStore.getAsset(assetId);
          if (maybeDataAsset.isPresent()) {
            asset = maybeDataAsset.get();
            log.info("Found existing asset "+asset.id+" for cacheResultsAs query: "+sqlStmt);

            clearAssetCache(assetId);
          }
        } catch (Exception ignore){}

        List<String> options = new ArrayList<>(2);
        // Options use the "key -> value" form that getOptionsMap reads; this one points the view
        // at its own asset id.
        options.add("table -> "+assetId);

        // record the assets the cached query depends on
        List<String> dependsOn = new LinkedList<String>();

        // lookup the table names in the SQL statement to resolve asset IDs for the dependsOn
        Set<String> tablesInSql = SQLSupport.tablesInSQL(sqlStmt);
        log.info("Found "+tablesInSql.size()+" tables: "+tablesInSql+" in SQL: "+sqlStmt);

        // Each table named in the SQL becomes a dependency when an asset with that name exists,
        // found in this project first and then in any project. Unknown names are only logged.
        for (String tableName : tablesInSql) {
          log.info("Resolving "+tableName+" to an existing catalog asset ...");
          List<DataAsset> assets = findAssetByName(projectId, tableName);
          if (!assets.isEmpty()) {
            String depId = assets.get(0).id;
            dependsOn.add(depId);
            log.info("Found asset "+depId+" in catalog for "+tableName+" in query: "+sqlStmt);
          } else {
            log.info("No asset found in catalog for "+tableName+" in query: "+sqlStmt);
          }
        }

        // For an existing asset the options are merged through a HashSet, which removes duplicates
        // but does not keep their order.
        if (asset != null) {
          // this is an update, so copy the existing asset with the new SQL, dependsOn
          // and the caching option added, keeping its version

          // dedupe options ...
          Set<String> optionSet = new HashSet<String>();
          if (asset.options != null)
            optionSet.addAll(asset.options);
          optionSet.addAll(options);

          List<String> optionsList = new ArrayList<String>();
          optionsList.addAll(optionSet);

          // The version is copied onto the new instance so updateAsset sees the same version as
          // the stored asset.
          long version = asset.getVersion();

          // create a new copy
          asset = new DataAsset(
                  asset.projectId,
                  asset.name,
                  asset.assetType,
                  asset.description,
                  asset.sourceUri,
                  asset.owner,
                  asset.ownerEmail,
                  asset.tags,
                  asset.format,
                  optionsList,
                  asset.filters,
                  sqlStmt, // update the SQL just in case ...
                  false,
                  asset.cacheStrategy,
                  dependsOn,
                  asset.createdOn,
                  asset.additionalSettings
          );

          asset.setVersion(version); // leave the version unchanged even though we have a new instance

          log.info("Updating existing cacheResultsAs asset: "+asset.id);
          // The store is updated before registering with flush, so the re-created view reads the
          // new SQL definition.
          catalogStore.updateAsset(asset); // pass this latest version of the asset up to the data store
          registerDataAsset(asset, true); // then call register to refresh / cache the data in memory
        } else {
          // new asset
          asset = new DataAsset(
                  projectId,
                  cacheResultsAs,
                  DataAsset.DataAssetType.view,
                  "Auto-generated from Fusion QueryExecutor for caching "+cacheResultsAs+".",
                  null, // no source
                  null, // owner
                  null, // owner email
                  null, // tags
                  "fusion_catalog",
                  options,
                  null,
                  sqlStmt,
                  true,
                  null,
                  dependsOn,
                  new Date(),
                  null);

          // write to data store
          catalogStore.createAsset(asset);
          log.info("Created new asset "+cacheResultsAs+
                  " for cached query ["+sqlStmt+"] in catalog store with props: "+asset);
          // Registered without flushing, since nothing is cached yet for a new asset.
          registerDataAsset(asset, false);
        }

        // return the first 10 rows of the new asset
        String fieldList = getFieldList(asset);
        // Reads from the view by name through the statement opened before registration, selecting
        // the schema's sorted columns with LIMIT 10.
        rs = stmt.executeQuery("select "+fieldList+" from "+cacheResultsAs+" LIMIT 10");
      } else {
        rs = stmt.executeQuery(sqlStmt);
      }

    } catch (Exception exeExc) {

      // Access-control failures are unwrapped from their causes and rethrown as-is after closing,
      // so they are never retried.
      Throwable rootCause = Throwables.getRootCause(exeExc);
      if (rootCause instanceof java.security.AccessControlException) {
        jdbcService.safeCloseJdbcResources(rs, stmt, jdbcConn);
        throw (AccessControlException)rootCause;
      } else if (rootCause instanceof SQLException) {
        String msg = rootCause.getMessage();
        // A SQLException whose message mentions AccessControlException and "suspicious" is also
        // rethrown without retrying.
        if (msg != null && msg.contains("AccessControlException") && msg.contains("suspicious")) {
          jdbcService.safeCloseJdbcResources(rs, stmt, jdbcConn);
          throw (SQLException)rootCause;
        }
      }

      // On an auth error the whole pool is reset, since pooled connections share the failed
      // credentials, and the caller gets AccessDeniedException.
      if (jdbcService.checkForAuthError(exeExc)) {
        // on auth error, immediately close and shutdown the connection pool
        jdbcService.safeCloseJdbcResources(rs, stmt, jdbcConn);
        log.error("Shutting down the JDBC Connection pool after: "+exeExc, exeExc);
        jdbcService.resetJdbcConnection();
        throw new AccessDeniedException("Not allowed to open a JDBC connection to the Fusion SQL engine! Check api.log for more details.");
      }

      log.error("Execute SQL ["+sqlStmt+"] failed due to: "+exeExc+"; maxRetries? "+maxRetries, exeExc);

      // Retries are spent: with the initial value 2 the sequence is 2, 1, 0, and the third failure
      // lands here and rethrows.
      if (maxRetries <= 0) {
        jdbcService.safeCloseJdbcResources(rs, stmt, jdbcConn);
        throw exeExc;
      }

      // Not a network error and the connection still open: the only recovery tried is registering
      // a table named in a "not found" message; every other error is rethrown.
      if (!jdbcService.checkForNetworkError(exeExc) && jdbcConn != null && !jdbcConn.isClosed()) {
        jdbcService.safeCloseJdbcResources(rs, stmt, jdbcConn);
        // loadDataAsset may create a Solr asset for a collection with the missing name, so a query
        // can succeed against a collection the catalog did not list.
        String tableNotFound = checkTableNotFoundError(exeExc);
        if (tableNotFound != null) {
          // if this query fails because a dataAsset temp table hasn't been registered in the SQL engine,
          // we can register it if we can find the asset in the catalog store
          try {
            DataAsset da = loadDataAsset(projectId, tableNotFound);
            log.info("Found DataAsset for missing table "+tableNotFound+": "+da);
            registerDataAsset(da, false);
            log.info("Registered new DataAsset for missing table {} ... re-executing SQL query", tableNotFound);
            // The retry repeats the whole call, including the cacheResultsAs steps, with one fewer
            // retry left.
            --maxRetries;
            return executeQuery(projectId, sqlStmt, maxRetries, cacheResultsAs);
          } catch (Exception loadErr) {
            log.error("Failed to register missing table "+tableNotFound+" due to: "+loadErr, loadErr);
            throw exeExc;
          }
        }
        throw exeExc;
      }

      // the connection is unusable, so reset the JDBC connection pool
      // and try the query again on a new JDBC Connection from the pool
      jdbcService.safeCloseJdbcResources(rs, stmt, jdbcConn);
      // Network errors or a closed connection reset the pool, clear the entire cache and
      // re-register the project with flushing before retrying on a new connection.
      log.error("Resetting the JDBC Connection pool after: "+exeExc, exeExc);
      jdbcService.resetJdbcConnection();
      log.info("Re-trying statement {} after resetting JDBC Connection pool.", sqlStmt);
      // Cache clearing and re-registration are done under the instance lock so they do not
      // interleave with other project initializations.
      synchronized (this) {
        clearAssetCache(null);
        initProject(projectId, true);
      }
      --maxRetries;
      return executeQuery(projectId, sqlStmt, maxRetries, cacheResultsAs);
    }

    // Reached only on success; ownership of rs, its statement and its connection passes to the
    // caller.
    return rs;
  }

  protected String checkTableNotFoundError(Exception exeExc) {
    String sqlExcMsg = exeExc.getMessage();
    if (sqlExcMsg != null) {
      String pfx = "Table or view not found: ";
      int at = sqlExcMsg.indexOf(pfx);
      if (at != -1) {
        // e.g. Table or view not found: some_table; line 1 pos 49; SQL statement:
        String msg = sqlExcMsg.substring(at);
        // The semicolon search starts after the prefix, so the name is the text between the prefix
        // and the first semicolon that follows it.
        int semiColonAt = msg.indexOf(";", pfx.length());
        if (semiColonAt != -1) {
          return msg.substring(pfx.length(), semiColonAt);
        }
      }
    }
    return null;
  }

  /**
   * Returns the catalog asset with id "project.name". When none exists it looks for a collection
   * with that name and persists a new Solr table asset for it, so a second lookup finds it in the
   * catalog. It throws when neither exists.
   */
  protected DataAsset loadDataAsset(String projectId, String assetName) throws Exception {

    String storeId = DataAsset.toId(projectId, assetName);
    DataAsset asset = null;
    Optional<DataAsset> maybeDataAsset = catalogStore.getAsset(storeId);
    if (!maybeDataAsset.isPresent()) {

      // go ahead and create an asset for a Solr collection with this name
      log.info("Data asset "+storeId+" not found in the catalog, looking for a Fusion collection named: "+assetName);

      Collection collection = null;
      try {
        // Errors from the collection lookup are treated like a missing collection, which ends in
        // the generic not-found exception below.
        collection = searchClusterComponent.getCollection(assetName);
      } catch (Exception exc) {
        // take no action here as we'll throw a generic exception below if collection is also null
        log.warn("Failed to locate collection "+assetName+" due to: "+exc);
      }

      if (collection == null) {
        // no data asset exists in the Fusion catalog and we cannot auto-detect a Fusion collection
        throw new Exception("Data asset "+storeId+" not found in the catalog!");
      }

      SearchCluster searchCluster = searchClusterComponent.getSearchCluster(collection);
      log.info("Data asset "+storeId+" not registered in the catalog, fallback to using Solr collection "+
              collection.solrParams.name+" from cluster "+searchCluster.getId());

      // The unique key becomes the default sort in solr.params, which
      // addQueryAndFiltersFromOptions later applies to every Solr query built for this asset.
      String uniqueKey = SolrQuerySupport.getUniqueKey(searchCluster.getConnectString(), collection.solrParams.name);
      List<String> solrOptions = new ArrayList<String>();
      solrOptions.add("zkhost -> "+searchCluster.getConnectString());
      solrOptions.add("collection -> "+collection.solrParams.name);
      solrOptions.add(String.format("solr.params -> sort=%s asc", uniqueKey));
      // Field-name patterns excluded from the generated asset; the doubled backslash puts a
      // literal backslash into the option value.
      solrOptions.add("exclude_fields -> _lw_*,*_\\d_coordinate,_raw_content_"); // most Fusion collections have these "unusable" fields
      asset = new DataAsset(
              projectId,
              assetName,
              DataAsset.DataAssetType.table,
              "Auto-generated from Fusion QueryExecutor to support missing table error.",
              null, // no source
              null, // owner
              null, // owner email
              null, // tags
              "solr",
              solrOptions,
              null,
              null, // no SQL available
              false,
              null,
              null, // no dependsOn
              new Date(),
              null);

      // write to data store
      catalogStore.createAsset(asset);

      log.info("Created new asset for Solr collection in catalog store with props: "+asset);

    } else {
      asset = maybeDataAsset.get();
    }

    return asset;
  }

  /**
   * Loads the project from the catalog, registers it as a view, and only then caches it. The
   * cached project asset is the marker that getSchema, query and onAssetUpdated check. Because
   * cache entries expire after creation, the project is re-registered on the first use after
   * expiry.
   */
  protected synchronized void initProject(final String projectId, boolean flushCaches) throws Exception {

    log.info("Initializing {} project", projectId);

    DataAsset projectAsset = loadProject(projectId);

    registerDataAsset(projectAsset, flushCaches);

    // Caching last means a failed registration leaves no marker, so the next query tries again.
    cacheAsset(projectId, projectAsset);
  }

  /**
   * The project id is used directly as its catalog id; a missing project throws.
   */
  protected DataAsset loadProject(String projectId) throws Exception {
    DataAsset project = null;

    Optional<DataAsset> maybeDataAsset = catalogStore.getAsset(projectId);
    if (maybeDataAsset.isPresent()) {
      project = maybeDataAsset.get();
    } else {
      throw new Exception("Project "+projectId+" not found in the catalog!");
    }

    return project;
  }

  /**
   * Creates or replaces a temporary view for the asset, backed by the catalog data source.
   * Projects use option "project" and assets use "table", each with the asset id. For example,
   * flushing table asset "p.orders" first runs UNCACHE TABLE orders and DROP TABLE IF EXISTS
   * orders, then CREATE OR REPLACE TEMPORARY VIEW orders ... OPTIONS (table "p.orders",
   * flush_cache "true").
   */
  protected void registerDataAsset(DataAsset dataAsset, boolean flushCaches) throws Exception {
    final RTimer timer = new RTimer();

    boolean isProject = DataAsset.DataAssetType.project == dataAsset.assetType;

    String tempTableName = dataAsset.name;
    String optName = isProject ? "project" : "table";
    // The flush flag is passed as a view option, so the data source can drop its own cached data
    // too.
    String flushCacheOpt = (flushCaches) ? ", flush_cache \"true\"" : "";

    // Only non-project assets are uncached and dropped first; a project view is simply replaced.
    if (!isProject && flushCaches) {
      try {
        jdbcService.executeStatement("UNCACHE TABLE " + dataAsset.name);
      } catch (Exception exc) {
        log.warn("Failed to uncache table " + dataAsset.name + " due to: " + exc);
      }
      try {
        jdbcService.executeStatement("DROP TABLE IF EXISTS " + dataAsset.name);
      } catch (Exception exc) {
        log.warn("Failed to drop table "+dataAsset.name+" due to: "+exc);
      }
    }

    // re-create temp table to pick up any new columns
    String loadTableStmt =
            String.format("CREATE OR REPLACE TEMPORARY VIEW %s USING fusion_catalog OPTIONS (%s \"%s\"%s)",
                    tempTableName, optName, dataAsset.id, flushCacheOpt);
    // The view name is the bare asset name, so assets with the same name in different projects map
    // to one view name.
    log.info("Registering temp table for fusion_catalog {} {} using: {}",
            dataAsset.assetType, dataAsset.id, loadTableStmt);

    try {
      // Failures are classified by root cause: an empty-collection error is tolerated and anything
      // else propagates.
      jdbcService.executeStatement(loadTableStmt);
    } catch (Exception sqlExc) {
      Throwable rootCause = Throwables.getRootCause(sqlExc);

      // some Solr collections are empty
      if (String.valueOf(rootCause.getMessage()).contains("EmptyCollectionException")) {
        // String.valueOf lets a null root-cause message pass the check above, and this path
        // returns without a view and without error.
        log.warn("Failed to register new DataAsset "+dataAsset.id+" due to: "+rootCause);
        return;
      }

      // unhandled exception, re-throw
      throw sqlExc;
    }

    log.info("Register {} {} took {} ms", dataAsset.id, dataAsset.assetType, timer.getTime());
  }

  /**
   * Stats and facets for a column in a data asset.
   * @param asset
   * @param columnName
   * @param filters
   * @param queryParams
   * @return
   * @throws Exception
   */
  public ColumnInfo getColumnInfo(DataAsset asset, String columnName, Set<String> filters, Map<String,String> queryParams) throws Exception {
    // Plain Solr collections get stats and facets from Solr. Everything else, including
    // SQL-defined Solr assets, goes through SQL.
    ColumnInfo col;
    if (isSolrQueryBackedAsset(asset)) {
      // Solr collection backed, need to query Solr directly to get stats/facets
      col = getColumnInfoForSolrField(asset, columnName, filters, queryParams);
    } else {
      // SQL backed asset
      col = getColumnInfoUsingSQL(asset, columnName, filters, queryParams);
    }

    return col;
  }

  /**
   * Stats and facets for a column in a data asset using SQL.
   *
   * @param asset
   * @param columnName
   * @param queryParams
   * @return
   */
  public ColumnInfo getColumnInfoUsingSQL(DataAsset asset, String columnName, Set<String> filters, Map<String,String> queryParams) throws Exception {

    // flushCache "true" clears only this column's cache entries, and the flag is removed before
    // the cache key is built so later identical requests share that key.
    boolean clearCache = false;
    if ("true".equals(queryParams.get("flushCache"))) {
      clearCache = true;
      queryParams.remove("flushCache");
    }

    // The cache key combines asset, column, params and filters, e.g.
    // "p.t/columns/price/{limit=5}/[x:1]". filters must not be null because isEmpty is called on
    // it.
    String cacheKey = asset.id+"/columns/"+columnName;
    if (!queryParams.isEmpty())
      cacheKey += "/"+queryParams.toString();

    if (!filters.isEmpty())
      cacheKey += "/"+filters.toString();

    // Prefix clearing removes this key and any key that extends it.
    if (clearCache)
      clearAssetCache(cacheKey);

    // A cached ColumnInfo is returned as stored, with no checks, until the entry expires.
    Optional<ColumnInfo> maybeColInfo = getCachedColumnInfo(cacheKey);
    if (maybeColInfo.isPresent()) {
      return maybeColInfo.get();
    }

    AnyType colType = getColumnType(asset, columnName);

    // if this is a spatial field, it has no docValues so it can't be used in SQL ... need to use Solr directly
    // through a Solr-backed asset this one depends on
    if (isSpatialRPTType(colType) && asset.dependsOn != null) {
      // Spatial columns cannot be aggregated in SQL, so the dependencies are searched for one that
      // exposes the column; the first match decides. If none has it, the SQL path continues.
      log.info("Looking at dependsOn assets "+asset.dependsOn+" of "+asset.id+
              " to resolve Solr spatial field: "+columnName);
      for (String dep : asset.dependsOn) {
        Optional<DataAsset> maybeDataAsset = catalogStore.getAsset(dep);
        if (maybeDataAsset.isPresent()) {
          DataAsset da = maybeDataAsset.get();
          Map<String, AnyType> solrFields = getSchema(da).getProperties();
          if (solrFields.containsKey(columnName)) {
            // A plain Solr dependency can answer with a heatmap; a Solr asset defined by SQL or an
            // expression cannot, and the request fails.
            if (isSolrQueryBackedAsset(da)) {
              log.info("Retrieving spatial heatmap for "+columnName+" from Solr-backed data asset: "+da.id);
              return getColumnInfoForSolrField(da, columnName, filters, queryParams);
            } else {
              throw new IllegalStateException("Cannot get column info for spatial field "+columnName+
                      " backed by a Solr SQL query or streaming expression in "+da.id+
                      " as spatial fields do not support docValues!");
            }
          }
        }
      }
    }

    // True only for timestamp columns, which carry the "date-time" format.
    boolean isDateTimeType = isDateTimeType(colType);

    String countDistinct;
    // When the cardinality param is present the distinct count is approximate; its value matters
    // only for the Solr path.
    if (queryParams.containsKey("cardinality")) {
      countDistinct = "APPROX_COUNT_DISTINCT("+columnName+")";
    } else {
      countDistinct = "COUNT(DISTINCT "+columnName+")";
    }

    // The same filter translation as getRows, so stats and facets cover the filtered rows.
    String whereClause = buildWhereClauseFromParams(asset,filters);

    ColumnStats colStats = null;
    // Numeric columns get the full stats set in one statement whose columns are 1 COUNT(*), 2
    // distinct, 3 AVG, 4 MIN, 5 MAX, 6 STDDEV, 7 COUNT(col).
    if (colType instanceof BaseNumberType) {
      String sqlStmt = String.format("SELECT COUNT(*), %s, AVG(%s), MIN(%s), MAX(%s), STDDEV(%s), COUNT(%s) FROM %s%s",
              countDistinct, columnName, columnName, columnName, columnName, columnName, asset.name, whereClause);
      log.info("Get stats for numeric column "+columnName+" in "+asset.name+" using: "+sqlStmt);
      ResultSet statsRS = executeQuery(asset.projectId, sqlStmt, 2, null /* cacheResultsAs */);
      if (statsRS.next()) {
        // missing = all rows − non-null values, e.g. 100 rows with 92 non-null values gives 8.
        Long count = statsRS.getLong(1);
        Long countOfValues = statsRS.getLong(7);
        Long missing = count - countOfValues;

        // The positions follow the order used for Solr stats below: min, max, sum, count,
        // cardinality, missing, mean, sum of squares, stddev, percentiles. sum, sum of squares and
        // percentiles are not computed in SQL.
        colStats = new ColumnStats(
                statsRS.getObject(4),
                statsRS.getObject(5),
                null,
                count,
                statsRS.getLong(2),
                missing,
                statsRS.getObject(3),
                null,
                statsRS.getDouble(6),
                null);
      }

      // Closes the result set, its statement and its connection, which executeQuery left open.
      safeCloseJdbcResultSet(statsRS);
    } else if (isDateTimeType) {
      // get stats on a datetime field including min and max
      String sqlStmt = String.format("SELECT COUNT(*), %s, COUNT(%s), MIN(%s), MAX(%s) FROM %s%s",
              countDistinct, columnName, columnName, columnName, asset.name, whereClause);
      // Date stats are min, max, count, distinct and missing; min and max are stored as
      // Solr-format strings, which the facet code below parses back.
      log.info("Get stats for date/time column "+columnName+" in "+asset.name+" using: "+sqlStmt);
      ResultSet statsRS = executeQuery(asset.projectId, sqlStmt, 2, null /* cacheResultsAs */);
      if (statsRS.next()) {
        Long count = statsRS.getLong(1);
        Long countOfValues = statsRS.getLong(3);
        Long missing = count - countOfValues;

        // getTimestamp follows JDBC column numbering here: 4 is MIN and 5 is MAX in the statement
        // above.
        Timestamp min = statsRS.getTimestamp(4);
        Timestamp max = statsRS.getTimestamp(5);

        colStats = new ColumnStats(
                DateUtils.solrFormat(min),
                DateUtils.solrFormat(max),
                null,
                count,
                statsRS.getLong(2),
                missing,
                null,
                null,
                null,
                null);
      }
      safeCloseJdbcResultSet(statsRS);
    } else {
      // Any other column type gets only count, distinct and missing.
      String sqlStmt = String.format("SELECT COUNT(*), %s, COUNT(%s) FROM %s%s", countDistinct, columnName, asset.name, whereClause);
      log.info("Get stats for column "+columnName+" in "+asset.name+" using: "+sqlStmt);
      ResultSet statsRS = executeQuery(asset.projectId, sqlStmt, 2, null /* cacheResultsAs */);
      if (statsRS.next()) {
        Long count = statsRS.getLong(1);
        Long countOfValues = statsRS.getLong(3);
        Long missing = count - countOfValues;
        colStats = new ColumnStats(count, statsRS.getLong(2), missing);
      }
      safeCloseJdbcResultSet(statsRS);
    }

    // An unparsable limit keeps the default of 10; this limit applies only to non-date facets.
    int limit = 10;
    if (queryParams != null && queryParams.containsKey("limit")) {
      String limitParam = queryParams.get("limit");
      try {
        limit = Integer.parseInt(limitParam);
      } catch (Exception ignore){}
    }

    String facetSql;
    // Date facets group rows by a formatted time bucket instead of by raw value.
    if (isDateTimeType) {
      String start = queryParams.get("start");
      String end = queryParams.get("end");
      String gap = queryParams.get("gap");

      // Without a gap, the span from start/end (or the column's min/max) picks one: up to 60
      // minutes gives minutes, up to 1440 gives hours, up to 43200 (30 days) gives days, and
      // anything longer gives months. For example, a 3-day span (4320 minutes) gives "1d".
      if (gap == null) {
        DateTime startDT = (start != null) ?
                DateUtils.getDefault().parse(start) : DateUtils.getDefault().parse(colStats.min);
        DateTime endDT = (end != null) ?
                DateUtils.getDefault().parse(end) : DateUtils.getDefault().parse(colStats.max);

        // let's come up with a reasonable gap ...
        long diffMins = TimeUnit.MINUTES.convert(endDT.getMillis() - startDT.getMillis(), TimeUnit.MILLISECONDS);
        if (diffMins <= 60) {
          gap = "1mm"; // show by minute
        } else if (diffMins <= 1440) {
          gap = "1h"; // show by hour
        } else if (diffMins <= 43200) {
          gap = "1d"; // show by day
        } else {
          gap = "1m"; // show by month
        }
      }

      // Gaps are normalized so "D" or "d" becomes "1d"; matching below is exact on the lowercased
      // code.
      gap = gap.toLowerCase();
      if (!gap.startsWith("1"))
        gap = "1" + gap;

      // "1h" and any unrecognized gap fall back to hourly buckets.
      String dateFmt = "yyyy-MM-dd HH";
      if ("1d".equals(gap)) {
        dateFmt = "yyyy-MM-dd";
      } else if ("1m".equals(gap)) {
        dateFmt = "yyyy-MM";
      } else if ("1y".equals(gap)) {
        dateFmt = "yyyy";
      } else if ("1mm".equals(gap)) {
        dateFmt = "yyyy-MM-dd HH:mm";
      }

      String dateFormatClause = "date_format(" + columnName + ",\"" + dateFmt + "\")";
      // Date bounds are applied only when both start and end are given, and they are ANDed onto
      // any filter clause.
      if (start != null && end != null) {
        if (whereClause.isEmpty()) {
          whereClause = String.format(" WHERE %s >= \"%s\" AND %s <= \"%s\"", columnName, start, columnName, end);
        } else {
          whereClause += String.format(" AND %s >= \"%s\" AND %s <= \"%s\"", columnName, start, columnName, end);
        }
      }
      // Date buckets are ordered by count and have no LIMIT, so every bucket in range is returned.
      facetSql = String.format("SELECT t.bucket, count(*) as the_count FROM (SELECT %s as bucket FROM %s%s) as t GROUP BY t.bucket ORDER BY the_count DESC",
              dateFormatClause, asset.name, whereClause);
    } else {
      // Value facets are the top `limit` values by count.
      facetSql = String.format("SELECT %s, COUNT(*) the_count FROM %s %s GROUP BY %s ORDER BY the_count desc LIMIT %d",
              columnName, asset.name, whereClause, columnName, limit);
    }

    log.info("Getting facets for "+columnName+" using SQL: "+facetSql);

    ResultSet facetRS = executeQuery(asset.projectId, facetSql, 2, null /* cacheResultsAs */);
    Map<String,Object> facets = null;
    // Facets go into a TreeMap, so the result is ordered by key, not by the SQL count order.
    if (facetRS.next()) {
      facets = new TreeMap<String, Object>();
      do {
        String key = facetRS.getString(1);
        if (key != null) {
          if (isDateTimeType) {
            // encode the bucket using ISO format to make it Date.parse() friendly
            key = key.replace(' ', 'T');
            // Bucket keys are padded into full ISO instants by length after the space becomes 'T':
            // 16 chars gets ":00Z", 13 (date and hour) gets ":00:00Z", 10 (date) gets
            // "T00:00:00Z", 7 (year-month) gets "-01T00:00:00Z", 4 (year) gets "-01-01T00:00:00Z".
            // Any other length just ends with "Z".
            int keyLen = key.length();
            if (keyLen == 16) {
              key += ":00Z"; // 2015-02-01T00:00Z ISO
            } else if (keyLen == 13) {
              key += ":00:00Z";
            } else if (keyLen == 10) {
              key += "T00:00:00Z";
            } else if (keyLen == 7) {
              key += "-01T00:00:00Z";
            } else if (keyLen == 4) {
              key += "-01-01T00:00:00Z";
            }

            if (!key.endsWith("Z"))
              key += "Z";
          }

          Long facetVal = facetRS.getLong(2);
          if (facetVal != null) {
            facets.put(key, facetVal);
          }
        }
      } while (facetRS.next());
    }
    safeCloseJdbcResultSet(facetRS);

    // Pivots stay null unless a pivotRange or pivotCount request below produces rows.
    Map<String,Object> pivots = null;

    /* PIVOT Facetting */

    if (queryParams.getOrDefault("pivotRange", "").equals("true") &&
          !queryParams.getOrDefault("facet.pivot", "").equals("") &&
          !queryParams.getOrDefault("facet.range", "").equals("")) {
      // Range pivots need pivotRange=true plus non-empty facet.pivot and facet.range; the pivot's
      // first field is the requested column.
      log.debug("Pivot with facet.range specified.");
      String facetRangeField = queryParams.get("facet.range");
      // strip any local params prefix, such as {!tag=...}, from facet.range
      facetRangeField = facetRangeField.substring(facetRangeField.indexOf("}") + 1);
      // The range field's start, end and gap are read from the per-field Solr param names, e.g.
      // "f.ts.facet.range.start". Before that, local params are stripped: "{!tag=r}ts" becomes
      // "ts", and a value without "}" is kept whole because indexOf returns -1.
      String startParam = "f." + facetRangeField + "." + "facet.range.start";
      String endParam = "f." + facetRangeField + "." + "facet.range.end";
      String gapParam = "f." + facetRangeField + "." + "facet.range.gap";
      String start = queryParams.get(startParam);
      String end = queryParams.get(endParam);
      String gap = queryParams.get(gapParam);

      // The range field must exist in the schema, otherwise getColumnType throws.
      AnyType facetRangeFieldType = getColumnType(asset, facetRangeField);

      String pivotSql;
      // The pivot's own WHERE replaces the filter-based clause, so request filters do not apply to
      // range pivots.
      if (isDateTimeType(facetRangeFieldType)) {
        String where = ""; // reset whereClause

        // Both bounds given: rows are limited to the range with BETWEEN.
        if (start != null && end != null) {
          // Use Solr range facet field start and end values for WHERE clause.
          if (start != null && end != null) {
            where = String.format("WHERE %s BETWEEN '%s' AND '%s'", facetRangeField, start, end);
          }
        } else { // start and end params not found, use min and max values from SQL query
          // Otherwise the missing bounds come from the column's MIN/MAX over the whole table; the
          // WHERE stays empty when neither bound was given.
          String origStart = start;
          String origEnd = end;

          // Get min and max date-time values from SQL query.
          Timestamp minTime = new Timestamp(Instant.now().getEpochSecond());
          Timestamp maxTime = new Timestamp(Instant.now().getEpochSecond() + 60 * 1000);
          // This stats query carries no WHERE clause.
          String sqlStmt = String.format("SELECT MIN(%s), MAX(%s) FROM %s", facetRangeField, facetRangeField, asset.name);
          log.debug("Get stats for facet.range datetime column " + facetRangeField + " in " + asset.name + " using: " + sqlStmt);
          ResultSet statsRS = executeQuery(asset.projectId, sqlStmt, 2, null /* cacheResultsAs */);
          if (statsRS.next()) {
            minTime = statsRS.getTimestamp(1);
            maxTime = statsRS.getTimestamp(2);
          }
          safeCloseJdbcResultSet(statsRS);
          log.debug("Minimum value of column " + facetRangeField + " = " + DateUtils.solrFormat(minTime) + ", and Maximum value = " + DateUtils.solrFormat(maxTime));
          // Given bounds win, and computed ones fill the gaps in Solr date format so they can be
          // parsed below.
          start = (start != null) ? start : DateUtils.solrFormat(minTime);
          end = (end != null) ? end : DateUtils.solrFormat(maxTime);

          // With exactly one bound given, the BETWEEN uses that bound and the computed other one.
          if (origStart == null && origEnd == null) {
            where = "";
          } else {
            where = String.format("WHERE %s BETWEEN '%s' AND '%s'", facetRangeField, start, end);
          }
        }

        // The default window sizes follow the same minute thresholds as date facets, except that
        // long spans use weeks instead of months.
        if (gap == null) {
          DateTime startDT = DateUtils.getDefault().parse(start);
          DateTime endDT = DateUtils.getDefault().parse(end);

          // let's come up with a reasonable gap ...
          long diffMins = TimeUnit.MINUTES.convert(endDT.getMillis() - startDT.getMillis(), TimeUnit.MILLISECONDS);
          log.debug("diffMins = " + diffMins);
          if (diffMins <= 60) {
            gap = "1 minute"; // show by minute
          } else if (diffMins <= 1440) {
            gap = "1 hour"; // show by hour
          } else if (diffMins <= 43200) {
            gap = "1 day"; // show by day
          } else {
            gap = "1 week"; // group by week
          }
        } else { // gap not null, parse Solr gap syntax into SQL gap syntax.
          // Example: "+2HOURS" => "2 hours"; months and years are converted to weeks
          gap = gap.toLowerCase();
          // Solr gap syntax is translated: "+2HOURS" lowercased gives number 2 and unit "hours",
          // so "2 hours". Input not matching the pattern keeps the default "1 day".
          String regex = "\\+(\\d+)(\\w+)";
          Pattern pattern = Pattern.compile(regex);
          Matcher matcher = pattern.matcher(gap);

          int gapNumber = 1;
          String gapUnit = "day"; // SQL

          log.debug("gap = " + gap);
          log.debug("regex = " + regex);

          if (matcher.find()) {
            log.debug("matcher.find() = true");
            log.debug("Parse gap matcher.groupCount() = " + matcher.groupCount());
            log.debug("matcher.group(1) = " + matcher.group(1));
            log.debug("matcher.group(2) = " + matcher.group(2));
            if (matcher.groupCount() >= 2) { // gap has both a number and a unit
              gapNumber = Integer.parseInt(matcher.group(1));
              gapUnit = matcher.group(2);
            }
          }
          log.debug("gapNumber = " + gapNumber + ", gapUnit = " + gapUnit);

          // Months become 4 weeks and years 52 weeks each, e.g. "+3MONTHS" gives "12 week".
          if ("month".equals(gapUnit) || "months".equals(gapUnit)) {
            gapUnit = "week";
            gapNumber *= 4;
          } else if ("year".equals(gapUnit) || "years".equals(gapUnit)) {
            gapUnit = "week";
            gapNumber *= 52;
          }

          // The result has the form "<number> <unit>", which the WINDOW call below takes as its
          // interval.
          gap = String.format("%s %s", gapNumber, gapUnit);
          log.debug("gap after parsing = " + gap);
        }

        // Counts rows per (column value, time window) pair, ordered by value and then window.
        pivotSql = String.format("SELECT %s, WINDOW(%s, '%s') as time_buckets, count(1) as counts FROM %s %s " +
                        "GROUP BY %s, WINDOW(%s, '%s') " +
                        "ORDER BY %s, time_buckets",
                columnName, facetRangeField, gap, asset.name, where,
                columnName, facetRangeField, gap,
                columnName);

      } else if (isNumericRangeType(facetRangeFieldType)) { // Numeric field
        // Numeric ranges bucket values by floor(value/gap)*gap; the pivot again uses its own WHERE
        // rather than the filter clause.
        String where = ""; // reset whereClause

        // With both bounds and no gap, defaultNumericGap gives ten buckets: start 0 and end 100
        // give gap "10" and "WHERE floor(x/10)*10 >= 0 AND floor(x/10)*10+10 <= 100", keeping only
        // whole buckets inside the range.
        if (start != null && end != null) {
          // Use Solr range facet field start and end values to when creating WHERE clause.
          if (start != null && end != null) {
            if (gap == null) {
              gap = defaultNumericGap(start, end);
            } // else use Solr range facet field gap value.
            where = String.format("WHERE floor(%s/%s)*%s >= %s AND floor(%s/%s)*%s+%s <= %s",
                    facetRangeField, gap, gap, start, facetRangeField, gap, gap, gap, end);
          }
        } else { // start and end params not found, use min and max values from SQL query
          // The missing bounds come from the column's MIN/MAX; getLong truncates fractional
          // values.
          String sqlStmt = String.format("SELECT MIN(%s), MAX(%s) FROM %s", facetRangeField, facetRangeField, asset.name);
          log.debug("Get stats for facet.range numeric column " + facetRangeField + " in " + asset.name + " using: " + sqlStmt);
          ResultSet statsRS = executeQuery(asset.projectId, sqlStmt, 2, null /* cacheResultsAs */);
          // These defaults apply only if the stats query returns no row.
          Long min = 0L;
          Long max = 999L;
          if (statsRS.next()) {
            min = statsRS.getLong(1);
            max = statsRS.getLong(2);
          }
          safeCloseJdbcResultSet(statsRS);
          log.debug("Minimum value of column " + facetRangeField + " = " + min + ", and Maximum value = " + max);
          String origStart = start;
          String origEnd = end;
          // Given bounds win over computed ones; with neither given the WHERE stays empty below.
          start = (start != null) ? start : min.toString();
          end = (end != null) ? end : max.toString();

          if (gap == null) {
            gap = defaultNumericGap(start, end); // from the column's min and max where not given
          } // else use Solr range facet field gap value.

          // Only a range the request partly gave is enforced; a fully computed range spans all
          // rows anyway.
          if (origStart == null && origEnd == null) {
            where = "";
          } else {
            where = String.format("WHERE floor(%s/%s)*%s >= %s AND floor(%s/%s)*%s+%s <= %s",
                    facetRangeField, gap, gap, start, facetRangeField, gap, gap, gap, end);
          }
        }

        // Each row is (value, "floor to ceiling", count). For example, x=37 with gap 10 falls in
        // the bucket from 30 to 40.
        pivotSql = String.format("SELECT %s, CONCAT(bucket_floor, ' to ', bucket_ceiling) as bucket_name, count(1) as counts FROM " +
                        "(SELECT %s, floor(%s/%s)*%s as bucket_floor, floor(%s/%s)*%s+%s as bucket_ceiling FROM %s %s) a " +
                        "GROUP BY %s, CONCAT(bucket_floor, ' to ', bucket_ceiling) ORDER BY 1,2",
                columnName, columnName, facetRangeField, gap, gap, facetRangeField, gap, gap, gap, asset.name, where,
                columnName);

      } else {
        // Only date-time and range-facetable numeric fields can be range-pivoted.
        throw new IllegalArgumentException("Unsupported field type: "+facetRangeFieldType.getType() +
                " (field name = "+facetRangeField+") cannot be used with facet.range param.");
      }

      log.info("Getting pivot for "+columnName+" with facet.range on field "+facetRangeField+" using SQL: "+pivotSql);
      ResultSet pivotRS = executeQuery(asset.projectId, pivotSql, 2, null /* cacheResultsAs */);
      // Rows are grouped by the first column into a key-sorted map of [bucket, count] pairs, then
      // emitted as a list of {key, values} under the range field's name.
      if (pivotRS.next()) {
        Map<String, List<List<String>>> pivotDataSerie = new TreeMap<String, List<List<String>>>();
        do {
          // organize results by 1st column in result set
          String key = pivotRS.getString(1);
          String x = pivotRS.getString(2);
          String y = pivotRS.getString(3);
          List<String> v = new ArrayList<String>();

          if (pivotDataSerie.containsKey(key)) {
            v.add(x);
            v.add(y);
            pivotDataSerie.get(key).add(v);
          } else {
            List<List<String>> pivotValues = new ArrayList<List<String>>();
            v.add(x);
            v.add(y);
            pivotValues.add(v);
            pivotDataSerie.put(key, pivotValues);
          }
        } while (pivotRS.next());
        log.debug("pivotDataSerie = " + pivotDataSerie);

        // The list follows the TreeMap's key order.
        List<Map<String, Object>> pivotDataList = new ArrayList<Map<String, Object>>();
        for (String key : pivotDataSerie.keySet()) {
          Map<String, Object> dataSerie = new TreeMap<String, Object>();
          dataSerie.put("key", key);
          dataSerie.put("values", pivotDataSerie.get(key));
          pivotDataList.add(dataSerie);
        }

        log.debug("pivotDataList = " + pivotDataList);
        pivots = new TreeMap<String, Object>();
        pivots.put(facetRangeField, pivotDataList); // Field name of range bucket values
      }

      safeCloseJdbcResultSet(pivotRS);
    } else if (queryParams.getOrDefault("pivotCount", "").equals("true") &&
        !queryParams.getOrDefault("facet.pivot", "").equals("")) {
      // Count pivots need pivotCount=true and facet.pivot; filters are not applied here.
      log.debug("Pivot count specified.");
      // The comma list is pasted into SELECT and GROUP BY as given. Rows are read as three
      // columns, so exactly two pivot fields are expected.
      String pivotFields = (queryParams.get("facet.pivot")); // x, y
      String pivotSql = String.format("SELECT %s, COUNT(1) AS counts FROM %s GROUP BY %s ORDER BY counts DESC",
              pivotFields, asset.name, pivotFields);

      log.info("Getting pivot for " + pivotFields + " using SQL: " + pivotSql);
      ResultSet pivotRS = executeQuery(asset.projectId, pivotSql, 2, null /* cacheResultsAs */);

      // Each row becomes {x: second field, y: count} under its first field's value. For example,
      // "country,city" with row (US, Boston, 12) gives key US with values [{x: Boston, y: 12}].
      if (pivotRS.next()) {
        Map<String, List<Map<String, String>>> pivotDataSerie = new TreeMap<String, List<Map<String, String>>>();
        do {
          // organize results by 1st column in result set
          String key = pivotRS.getString(1);
          String x = pivotRS.getString(2);
          String y = pivotRS.getString(3);
          Map<String, String> v = new TreeMap<String, String>();

          if (pivotDataSerie.containsKey(key)) {
            v.put("x", x);
            v.put("y", y);
            pivotDataSerie.get(key).add(v);
          } else {
            List<Map<String, String>> pivotValues = new ArrayList<Map<String, String>>();
            v.put("x", x);
            v.put("y", y);
            pivotValues.add(v);
            pivotDataSerie.put(key, pivotValues);
          }
        } while (pivotRS.next());
        log.debug("pivotDataSerie = " + pivotDataSerie);

        List<Map<String, Object>> pivotDataList = new ArrayList<Map<String, Object>>();
        for (String key : pivotDataSerie.keySet()) {
          Map<String, Object> dataSerie = new TreeMap<String, Object>();
          dataSerie.put("key", key);
          dataSerie.put("values", pivotDataSerie.get(key));
          pivotDataList.add(dataSerie);
        }

        log.debug("pivotDataList = " + pivotDataList);
        pivots = new TreeMap<String, Object>();
        pivots.put(pivotFields, pivotDataList); // Field names joined in comma delimited string
      }
      safeCloseJdbcResultSet(pivotRS);

    }

    // The result combines the type name, the schema hints, the stats and any facets or pivots.
    ColumnInfo columnInfo = new ColumnInfo(
            columnName,
            colType.getType().getValue(),
            colType.getHints(),
            colStats,
            facets,
            pivots);

    // Stored as the ColumnInfo object itself, not as JSON, under the key built above.
    cacheColumnInfo(cacheKey, columnInfo);

    return columnInfo;
  }

  /**
   * The gap of a numeric range facet that names none: (end - start) / 10, at least 1.
   */
  private static String defaultNumericGap(String start, String end) {
    // Integer division and a floor of 1: start "0" and end "5" give 5/10 = 0, raised to "1".
    // Non-integer bounds fail in parseLong.
    int defaultBuckets = 10;
    return Long.toString(Math.max(1, (Long.parseLong(end) - Long.parseLong(start)) / defaultBuckets));
  }

  /**
   * Closes a ResultSet returned by executeQuery together with its statement and connection, which
   * that method leaves open. Each close is attempted even if an earlier one fails, and a null
   * result set is ignored.
   */
  protected void safeCloseJdbcResultSet(ResultSet rs) {
    if (rs != null) {

      Connection conn = null;
      Statement stmt = null;

      // The statement and connection are taken before closing the result set, since a closed one
      // may refuse getStatement.
      try {
        stmt = rs.getStatement();
        conn = stmt.getConnection();
      } catch (Exception ignore) {}

      try {
        rs.close();
      } catch (Exception ignore) {}

      // The statement is closed before its connection, as JDBC ownership requires.
      if (stmt != null) {
        try {
          stmt.close();
        } catch (Exception ignore) {}
      } else {
        log.warn("JDBC Statement for ResultSet was null!");
      }

      if (conn != null) {
        try {
          conn.close();
        } catch (Exception ignore) {}
      } else {
        log.warn("JDBC Connection for ResultSet was null!");
      }

    }
  }

  /**
   * Stats and facets for a Solr field.
   *
   * @param asset
   * @param columnName
   * @param filters
   * @param queryParams
   * @return
   * @throws Exception
   */
  @SuppressWarnings("unchecked")
  public ColumnInfo getColumnInfoForSolrField(DataAsset asset, String columnName, Set<String> filters, Map<String,String> queryParams) throws Exception {

    // Any flushCache value, not only "true", clears every cache entry for the asset, including its
    // schema, unlike the SQL path which clears just this column.
    if (queryParams.containsKey("flushCache")) {
      clearAssetCache(asset.id); // need to clear entries for the entire asset
      queryParams.remove("flushCache");
    }

    // The same key layout as the SQL path, so both paths share cache entries for an asset and
    // column.
    String cacheKey = asset.id+"/columns/"+columnName;
    if (!queryParams.isEmpty())
      cacheKey += "/"+queryParams.toString();

    if (!filters.isEmpty())
      cacheKey += "/"+filters.toString();

    Optional<ColumnInfo> maybeColInfo = getCachedColumnInfo(cacheKey);
    if (maybeColInfo.isPresent()) {
      return maybeColInfo.get();
    }

    // The column must exist in the schema; the collection must be set in the asset options.
    AnyType colType = getColumnType(asset, columnName);
    String collection = getCollectionFromOptions(asset);
    if (colType == null)
      throw new IllegalArgumentException("Column "+columnName+" not found in Solr collection "+collection);

    // The query carries rows=0 plus stats and facet params chosen by column type and the request.
    SolrQuery solrQuery = getColumnInfoSolrQuery(asset, collection, columnName, colType, filters, queryParams);

    ColumnStats colStats = null;
    Map<String,Object> facets = null;
    log.info("Gathering stats & facets for "+columnName+" using Solr query: "+solrQuery);
    final RTimer timer = new RTimer();
    QueryResponse qResp = executeSolrQuery(solrQuery);
    log.info("Execute stats & facets query for "+columnName+" took "+timer.getTime()+" (ms).");

    // Process the response to build the ColumnStats and facets
    FieldStatsInfo stats =
      (qResp.getFieldStatsInfo() != null) ? qResp.getFieldStatsInfo().get(columnName) : null;
    // Stats are read under the requested column name; for an aliased field, getColumnInfoSolrQuery
    // sets key= to that name so Solr reports it there.
    if (stats != null) {
      colStats = new ColumnStats(
              stats.getMin(),
              stats.getMax(),
              stats.getSum(),
              stats.getCount(),
              stats.getCardinality(),
              stats.getMissing(),
              stats.getMean(),
              stats.getSumOfSquares(),
              stats.getStddev(),
              stats.getPercentiles());
    }

    // Spatial columns return the raw heatmap entries from facet_counts/facet_heatmaps/<column> as
    // an unordered map.
    if (isSpatialRPTType(colType)) {
      NamedList<Object> resp = qResp.getResponse();
      if (resp != null) {
        NamedList<Object> facet_counts = (NamedList<Object>)resp.get("facet_counts");
        if (facet_counts != null) {
          NamedList<NamedList<Object>> facet_heatmaps = (NamedList<NamedList<Object>>)facet_counts.get("facet_heatmaps");
          if (facet_heatmaps != null) {
            NamedList<Object> geoFacets = facet_heatmaps.get(columnName);
            if (geoFacets != null) {
              facets = new HashMap<String, Object>();
              for (Map.Entry<String,Object> entry : geoFacets) {
                facets.put(entry.getKey(), entry.getValue());
              }
            }
          }
        }
      }
    } else {
      // The range facet named after the column gives counts keyed by bucket start value.
      RangeFacet rf = null;
      List<RangeFacet> facetRanges = qResp.getFacetRanges();
      if (facetRanges != null) {
        for (RangeFacet next : facetRanges) {
          if (columnName.equals(next.getName())) {
            rf = next;
            break;
          }
        }
      }

      // Range counts are boxed as Long and sorted by bucket key.
      if (rf != null) {
        List<RangeFacet.Count> counts = rf.getCounts();
        if (!counts.isEmpty()) {
          facets = new TreeMap<String, Object>();
          for (RangeFacet.Count rfc : counts) {
            facets.put(rfc.getValue(), new Long(rfc.getCount()));
          }
        }
      }

      // A non-empty field facet for the column replaces any range counts found above.
      FacetField ff = qResp.getFacetField(columnName);
      if (ff != null) {
        List<FacetField.Count> counts = ff.getValues();
        if (!counts.isEmpty()) {
          facets = new TreeMap<String, Object>();
          for (FacetField.Count ffc : counts) {
            facets.put(ffc.getName(), ffc.getCount());
          }
        }
      }
    }

    Map<String,Object> pivots = null;
    // Pivot output mirrors the SQL path's shape so callers can read either one.
    NamedList<List<PivotField>> respPivot = qResp.getFacetPivot();
    log.debug("Response from getFacetPivot() respPivot = " + respPivot);
    if (respPivot != null) {
      List<Map<String, Object>> pivotDataList = null;

      // one level of pivot with a nested facet.range
      if (queryParams.getOrDefault("pivotRange", "").equals("true")) {
        // Each top-level pivot value gets the [start, count] pairs of its nested range facets; the
        // result is keyed by the last range facet name seen.
        log.debug("Pivot with facet.range specified.");
        List<PivotField> pivotFieldList = respPivot.get(columnName);
        if (pivotFieldList != null) {
          pivotDataList = new ArrayList<Map<String, Object>>();
          List<List<String>> pivotValues = null;
          Map<String, Object> pivotDataSerie = null;
          // Stays empty if no pivot value carried a range facet.
          String facetRangeFieldName = "";

          for (PivotField pivotField : pivotFieldList) {
            List<RangeFacet> rangeFacetList = pivotField.getFacetRanges();
            if (rangeFacetList != null) {
              for (RangeFacet next : rangeFacetList) {
                // A new series map is created per range facet and then labelled with the pivot
                // value below.
                facetRangeFieldName = next.getName();
                List<RangeFacet.Count> rangeFacetCountList = next.getCounts();
                if (rangeFacetCountList != null) {
                  pivotDataSerie = new TreeMap<String, Object>();
                  pivotValues = new ArrayList<List<String>>();
                  for (RangeFacet.Count rfc : rangeFacetCountList) {
                    log.debug("RangeFacet.Count rfc.getValue(), rfc.getCount() = " + rfc.getValue() + ", " + rfc.getCount());
                    List<String> value = new ArrayList<String>(Arrays.asList(rfc.getValue(),
                            Integer.toString(rfc.getCount())));
                    pivotValues.add(value);
                  }
                }
              }
            }

            // The key is the pivot value object itself, not its string form as in the pivotCount
            // branch.
            pivotDataSerie.put("key", pivotField.getValue());
            pivotDataSerie.put("values", pivotValues);
            log.debug("PIVOT pivotDataSerie = " + pivotDataSerie);
            pivotDataList.add(pivotDataSerie);
          }
          // Set even when the pivot list holds no range data.
          pivots = new TreeMap<String,Object>();
          pivots.put(facetRangeFieldName, pivotDataList);
        }
      } // end if pivotRange
      else if (queryParams.getOrDefault("pivotCount", "").equals("true")) {
        // one level of pivot counts on the first pivot in the response
        log.debug("Pivot count specified.");
        // Only the first pivot in the response is used, named by its param, e.g. "country,city".
        String pivotFieldName = respPivot.getName(0);

        List<PivotField> pivotFieldList = respPivot.getVal(0);
        log.debug("pivotFieldList = " + pivotFieldList);

        if (pivotFieldList != null) {
          pivotDataList = new ArrayList<Map<String,Object>>();
          for (PivotField pivotField : pivotFieldList) {
            log.debug("pivotField = " + pivotField);

            List<Map<String, String>> pivotValues = new ArrayList<Map<String, String>>();
            String key = pivotField.getValue().toString();
            List<PivotField> pivotFieldList2 = pivotField.getPivot();

            log.debug("key = " + key);
            log.debug("pivotFieldList2 = " + pivotFieldList2);

            // Nested pivot values become {x: value, y: count} with counts stored as strings.
            for (PivotField pivotField2 : pivotFieldList2) {
              log.debug("pivotField2 = " + pivotField2);
              String x = pivotField2.getValue().toString();
              String y = Integer.toString(pivotField2.getCount());
              Map<String, String> v = new TreeMap<String, String>();

              v.put("x", x);
              v.put("y", y);
              log.debug("x = " + x + ", y = " + y);
              pivotValues.add(v);
            }

            Map<String, Object> pivotDataSerie = new TreeMap<String, Object>();
            pivotDataSerie.put("key", key);
            pivotDataSerie.put("values", pivotValues);
            pivotDataList.add(pivotDataSerie);
          }
        }

        // When the first pivot has no values, the entry holds null.
        pivots = new TreeMap<String, Object>();
        pivots.put(pivotFieldName, pivotDataList);
      }
    }
    log.debug("PIVOT pivots = " + pivots);

    // The same assembly as the SQL path; the type name and hints come from the asset schema.
    ColumnInfo columnInfo = new ColumnInfo(
            columnName,
            colType.getType().getValue(),
            colType.getHints(),
            colStats,
            facets,
            pivots);

    cacheColumnInfo(cacheKey, columnInfo);

    return columnInfo;
  }

  /**
   * Builds a rows=0 stats and facet query for one column. The q comes from the asset's "query"
   * option first, then the request's q, then *:*. Stats options depend on the column type, and
   * every request param except start, end, gap and q is passed through to Solr.
   */
  public SolrQuery getColumnInfoSolrQuery(DataAsset asset, String collection, String columnName, AnyType colType, Set<String> filters, Map<String,String> queryParams) throws Exception {
    SolrQuery solrQuery = new SolrQuery();
    // Options from the asset come first, so a request q cannot override an asset query.
    addQueryAndFiltersFromOptions(asset, solrQuery);
    if (solrQuery.getQuery() == null) {
      String q = "*:*";
      if (queryParams.containsKey("q"))
        q = queryParams.get("q");
      solrQuery.setQuery(q);
    }

    if (filters != null) {
      for (String fq : filters) {
        solrQuery.addFilterQuery(fq);
      }
    }

    solrQuery.set("collection", collection);
    solrQuery.setRows(0); // we're only interested in stats and faceting here

    // query stats info for the column, using stats.field facets
    String statsAlias = "";
    String facetAlias = "";
    Map<String,String> opts = asset.getOptionsMap();
    String fields = opts.get("fields");
    // Handles aliases in the fields option. With "total:price_d" and column "total", Solr is asked
    // about price_d with key=total, so the response stays keyed as "total".
    if (fields != null && !fields.isEmpty()) {
      Set<String> fieldNames = new HashSet<String>(Arrays.asList(fields.split(",")));
      if (!fieldNames.contains(columnName)) {
        // an aliased field is defined as alias:original_name
        for (String field : fieldNames) {
          String[] names = field.split(":");
          if (names.length > 1 && names[0].equals(columnName)) {
            statsAlias = " key="+names[0];
            facetAlias = "{!key="+names[0]+"}";
            columnName = names[1]; // original name
            break;
          }
        }
      }
    }

    // The cardinality accuracy defaults to 0.33; a given value is parsed as a float, e.g. "0.5".
    float cardinalityAcc = (queryParams.containsKey("cardinality")) ?
            Float.parseFloat(queryParams.get("cardinality")) : 0.33f;

    boolean dateRangeFacetField = false;
    boolean isSpatialRPTField = false;
    // Numeric fields get full stats, e.g. "{!cardinality=0.33 count=true missing=true min=true
    // max=true mean=true stddev=true}price". Dates get count, missing, min and max; spatial fields
    // get none; other fields get count, missing and cardinality.
    if (colType instanceof BaseNumberType) {
      solrQuery.set("stats.field", "{!cardinality="+cardinalityAcc+
              " count=true missing=true min=true max=true mean=true stddev=true"+statsAlias+"}"+columnName);
    } else {
      dateRangeFacetField = isDateTimeType(colType);
      if (dateRangeFacetField) {
        solrQuery.set("stats.field", "{!cardinality="+cardinalityAcc+
                " count=true missing=true min=true max=true"+statsAlias+"}"+columnName);
      } else {
        if (isSpatialRPTType(colType)) {
          isSpatialRPTField = true;
        } else {
          solrQuery.set("stats.field", "{!cardinality="+cardinalityAcc+
                  " count=true missing=true"+statsAlias+"}"+columnName);
        }
      }
    }

    // stats=true is turned on only when a stats.field was set, which spatial columns skip.
    if (solrQuery.get("stats.field") != null) {
      solrQuery.set("stats", "true");
    }

    // The facet kind follows the type: date range, numeric range, heatmap, or a plain field facet.
    if (dateRangeFacetField) {
      addTimestampRangeFacetParams(solrQuery, columnName, queryParams, facetAlias);
    } else {
      boolean isNumericRangeType = isNumericRangeType(colType);
      if (isNumericRangeType) {
        addNumericRangeFacetParams(solrQuery, columnName, (BaseNumberType)colType, queryParams, facetAlias);
      } else {
        if (isSpatialRPTField) {
          addSpatialHeatmapFacetParams(solrQuery, columnName, colType, queryParams, facetAlias);
        } else {
          // An explicit facet.limit is left for the pass-through below; otherwise limit or 10
          // applies.
          if (!queryParams.containsKey("facet.limit")) {
            if (queryParams.containsKey("limit")) {
              solrQuery.setFacetLimit(Integer.parseInt(queryParams.get("limit")));
            } else {
              solrQuery.setFacetLimit(10);
            }
          }

          // Zero-count values are hidden unless facet.mincount is passed in.
          if (!queryParams.containsKey("facet.mincount")) {
            solrQuery.setFacetMinCount(1);
          }

          solrQuery.addFacetField(facetAlias + columnName);
        }
      }
    }

    // pass the remaining request params (e.g. for pivot faceting) through to Solr
    for (String param : queryParams.keySet()) {
      // These four are consumed as range bounds, gap and query above; everything else, including
      // flags like pivotRange and facet.pivot, is added as a Solr param.
      if (!"start".equals(param) && !"end".equals(param) && !"gap".equals(param) && !"q".equals(param)) {
        String paramVal = queryParams.get(param);
        if (paramVal != null) {
          solrQuery.add(param, paramVal);
        }
      }
    }

    return solrQuery;
  }

  /**
   * Finds a range bound with precedence "f.<col>.facet.range.<loc>", then "facet.range.<loc>",
   * then the bare "<loc>". For example, only {start: X} present yields X for loc "start".
   */
  protected Optional<String> getRangeParam(String columnName, String loc, Map<String,String> queryParams) {
    String paramValue = null;
    String rangeParam = "f."+columnName+".facet.range."+loc;
    if (queryParams.containsKey(rangeParam)) {
      paramValue = queryParams.get(rangeParam);
    } else {
      rangeParam = "facet.range."+loc;
      if (queryParams.containsKey(rangeParam)) {
        paramValue = queryParams.get(rangeParam);
      } else {
        if (queryParams.containsKey(loc)) {
          paramValue = queryParams.get(loc);
        }
      }
    }
    return Optional.fromNullable(paramValue);
  }

  /**
   * Sets up date range faceting: bounds come from params or from one Solr min/max stats call, and
   * the gap from params or from the span.
   */
  protected void addTimestampRangeFacetParams(SolrQuery solrQuery, String columnName,
                                              Map<String,String> queryParams, String facetAlias) throws Exception {
    solrQuery.set("facet", "true");
    solrQuery.add("facet.range", facetAlias+columnName);

    String collection = solrQuery.get("collection");
    String q = solrQuery.getQuery();

    // need to do a few more queries to get bounds and gap info for the time range field
    String[] minMax = null;
    // minMax is fetched at most once and reused for the end bound and the gap.
    String startParam;
    Optional<String> maybeStartParam = getRangeParam(columnName, "start", queryParams);
    if (maybeStartParam.isPresent()) {
      startParam = maybeStartParam.get();
    } else {
      minMax = getMinMaxForTimestampField(collection, q, columnName);
      startParam = minMax[0];
    }

    String endParam;
    Optional<String> maybeEndParam = getRangeParam(columnName, "end", queryParams);
    if (maybeEndParam.isPresent()) {
      endParam = maybeEndParam.get();
    } else {
      // Only computed when a bound or the gap is missing from the params.
      if (minMax == null) {
        minMax = getMinMaxForTimestampField(collection, q, columnName);
      }
      endParam = minMax[1];
    }

    // Gap precedence: per-field param, then facet.range.gap, then the short "gap" param.
    String rangeGapParam = "f."+columnName+".facet.range.gap";
    String gap = null;
    if (queryParams.containsKey(rangeGapParam)) {
      gap = queryParams.get(rangeGapParam);
    } else {
      if (queryParams.containsKey("facet.range.gap")) {
        gap = queryParams.get("facet.range.gap");
      } else {
        if (queryParams.containsKey("gap")) {
          gap = queryParams.get("gap");

          // map the short gap options to Solr date math
          if ("1d".equals(gap)) {
            // Short codes map to Solr date math: "1d" gives "+1DAY", "1m" gives "+1MONTH" (not
            // minutes), "1mm" gives "+1MINUTE", "1h" gives "+1HOUR", "1y" gives "+1YEAR". Other
            // values pass through unchanged.
            gap = "+1DAY";
          } else if ("1m".equals(gap)) {
            gap = "+1MONTH";
          } else if ("1y".equals(gap)) {
            gap = "+1YEAR";
          } else if ("1mm".equals(gap)) {
            gap = "+1MINUTE";
          } else if ("1h".equals(gap)) {
            gap = "+1HOUR";
          }
        }
      }
    }

    // The gap is computed from the field's own min/max span when none was given.
    if (gap == null) {
      if (minMax == null)
        minMax = getMinMaxForTimestampField(collection, q, columnName);
      gap = getGapForTimeRange(minMax);
    }

    // round the bounds down to the gap's unit and extend the end by one gap
    if (gap.contains("MONTH")) {
      // Bounds are rounded to the gap's unit, and the end is pushed one gap further so the last
      // partial bucket is kept. With "+1DAY", start S becomes "S/DAY" and end E becomes
      // "E/DAY+1DAY". Gaps without MONTH, DAY, HOUR or MINUTE, such as "+1YEAR", leave the bounds
      // unrounded.
      startParam += "/MONTH";
      endParam += "/MONTH"+gap;
    } else if (gap.contains("DAY")) {
      startParam += "/DAY";
      endParam += "/DAY"+gap;
    } else if (gap.contains("HOUR")) {
      startParam += "/HOUR";
      endParam += "/HOUR"+gap;
    } else if (gap.contains("MINUTE")) {
      startParam += "/MINUTE";
      endParam += "/MINUTE"+gap;
    }

    // These per-field params use the original field name even when an alias key was applied to
    // facet.range.
    solrQuery.set("f."+columnName+".facet.range.start", startParam); // need ISO-8601 formatted dates here
    solrQuery.set("f."+columnName+".facet.range.end", endParam);
    // hardend stops the last bucket at end, and include=lower counts each document in exactly one
    // bucket.
    solrQuery.set("f."+columnName+".facet.range.hardend", "true");
    solrQuery.set("f."+columnName+".facet.range.include", "lower");

    solrQuery.set(rangeGapParam, gap);
  }

  /**
   * Only the heatmap field is set; other heatmap options reach Solr through the params passed
   * through by getColumnInfoSolrQuery.
   */
  protected void addSpatialHeatmapFacetParams(SolrQuery solrQuery, String columnName, AnyType colType,
                                              Map<String,String> queryParams, String facetAlias) throws Exception
  {
    solrQuery.set("facet", "true");
    solrQuery.set("facet.heatmap", facetAlias+columnName);
  }

  /**
   * Sets up numeric range faceting: start, end and gap come from params or from one min/max/mean
   * stats call. Integer columns have all three rounded to whole numbers.
   */
  protected void addNumericRangeFacetParams(SolrQuery solrQuery, String columnName, BaseNumberType numType,
                                            Map<String,String> queryParams, String facetAlias) throws Exception
  {

    solrQuery.set("facet", "true");
    solrQuery.add("facet.range", facetAlias+columnName);

    String collection = solrQuery.get("collection");
    String q = solrQuery.getQuery();

    double[] stats = null;

    // compute the start param
    String startParam;
    // Stats are fetched lazily and shared by start, end and gap.
    Optional<String> maybeStartParam = getRangeParam(columnName, "start", queryParams);
    if (maybeStartParam.isPresent()) {
      startParam = maybeStartParam.get();
    } else {
      stats = getMinMaxMeanForNumericField(collection, q, columnName);

      // cleanup the start value to disambiguate between integer and float
      startParam = String.valueOf(stats[0]);
      // A trailing ".0" is removed so integral doubles read as integers, e.g. "5.0" becomes "5".
      if (startParam.endsWith(".0"))
        startParam = startParam.substring(0, startParam.length()-2);
    }

    // Integer fields need integral bounds: "4.6" becomes "5".
    if (numType instanceof IntegerType) {
      startParam = roundToIntParam(startParam); // needs to be an INT
    }

    solrQuery.set("f."+columnName+".facet.range.start", startParam);

    // compute the end param
    String endParam;
    Optional<String> maybeEndParam = getRangeParam(columnName, "end", queryParams);
    if (maybeEndParam.isPresent()) {
      endParam = maybeEndParam.get();
    } else {
      if (stats == null)
        stats = getMinMaxMeanForNumericField(collection, q, columnName);

      // need to set a reasonable limit on the range ends ...
      double diff = stats[1] - stats[0];
      // A long tail is capped: when max − min exceeds ten times the mean, the end becomes ten
      // times the mean. For example, min 0, max 10000, mean 50 gives 10000 > 500, so the end is
      // "500". A given end param is never capped.
      double meanTimes10 = stats[2] * 10;
      if (diff > meanTimes10) {
        // if the diff is 10x bigger than the mean, then set then max to 10x the mean instead
        endParam = String.valueOf(meanTimes10);
      } else {
        endParam = String.valueOf((stats[1]));
      }

      // cleanup the end value to disambiguate between integer and float
      if (endParam.endsWith(".0"))
        endParam = endParam.substring(0, endParam.length()-2);
    }

    if (numType instanceof IntegerType) {
      endParam = roundToIntParam(endParam); // needs to be an INT
    }

    solrQuery.set("f."+columnName+".facet.range.end", endParam);

    // The same gap precedence as for dates, without any short-code mapping.
    String rangeGapParam = "f."+columnName+".facet.range.gap";
    String gap = null;
    if (queryParams.containsKey(rangeGapParam)) {
      gap = queryParams.get(rangeGapParam);
    } else {
      if (queryParams.containsKey("facet.range.gap")) {
        gap = queryParams.get("facet.range.gap");
      } else {
        if (queryParams.containsKey("gap")) {
          gap = queryParams.get("gap");
        }
      }
    }

    // A computed gap depends on the stats and on Solr type hints.
    if (gap == null) {
      if (stats == null)
        stats = getMinMaxMeanForNumericField(collection, q, columnName);

      gap = getGapForNumericRange(stats, numType);
    }

    // Integer gaps are rounded, e.g. "2.4" becomes "2".
    if (numType instanceof IntegerType) {
      gap = roundToIntParam(gap);
    }

    solrQuery.set(rangeGapParam, gap);
  }

  /**
   * Math.round rounds half up: "2.5" gives "3" and "-2.5" gives "-2".
   */
  protected String roundToIntParam(String param) {
    double d = Double.parseDouble(param);
    return String.valueOf(Math.round(d));
  }

  /**
   * Picks a numeric gap from the span. The Solr type is the first hint starting with "solr.",
   * lowercased. Without one it stays "?" and the non-integer rules apply.
   */
  protected String getGapForNumericRange(double[] stats, BaseNumberType numType) {

    // Hints come from enrichSchema; a class hint such as "solr.TrieLongField" lowercases to a name
    // containing "trielong".
    Set<String> hints = numType.getHints();
    String solrType = "?";
    if (hints != null) {
      for (String hint : hints) {
        if (hint.startsWith("solr.")) {
          solrType = hint.toLowerCase();
          break;
        }
      }
    }

    double min = stats[0];
    double max = stats[1];
    double mean = stats[2];

    // The span between max and min; each threshold below compares against it.
    double diff = max - min;

    // Integer spans: up to 10 gives 1, up to 50 gives 2, up to 100 gives 5. Beyond that the gap is
    // half the mean when the span exceeds 10× the mean, else 2% of the span. For example, min 0,
    // max 1000, mean 40 gives 1000 > 400, so "20", and min 100, max 600, mean 350 gives "10".
    if (solrType.contains("trieint") || solrType.contains("trielong")) {
      if (diff <= 10) {
        return "1";
      } else if (diff <= 50) {
        return "2";
      } else if (diff <= 100) {
        return "5";
      } else {
        double meanTimes10 = mean * 10;
        if (diff > meanTimes10) {
          // the range is very wide compared to the mean, so base the gap on the mean
          return String.valueOf(Math.round((mean/2)));
        } else {
          return String.valueOf(Math.round(diff * 0.02));
        }
      }
    } else {
      // gap for non-integer Solr types
      if (diff <= 1) {
        // Non-integer spans: up to 1 gives 0.1, up to 10 gives 0.5, up to 50 gives 0.75, then the
        // same mean or 2% rule without rounding.
        return "0.1";
      } else if (diff <= 10) {
        return "0.5";
      } if (diff <= 50) {
        return "0.75";
      } else {
        // Only spans above 50 reach here, because the branches above all return.
        double meanTimes10 = mean * 10;
        if (diff > meanTimes10) {
          // the range is very wide compared to the mean, so base the gap on the mean
          return String.valueOf((mean/2));
        } else {
          return String.valueOf((diff * 0.02));
        }
      }
    }
  }

  /**
   * Picks a Solr date gap from the span in minutes; spans over 259200 minutes (180 days) keep the
   * monthly default.
   */
  protected String getGapForTimeRange(String[] minMax) throws ParseException {
    String gap = "+1MONTH"; // default is by month
    DateUtils dateUtils = DateUtils.getDefault();
    DateTime minDT = dateUtils.parse(minMax[0]);
    DateTime maxDT = dateUtils.parse(minMax[1]);

    // let's come up with a reasonable gap ...
    long diffMins = TimeUnit.MINUTES.convert(maxDT.getMillis() - minDT.getMillis(), TimeUnit.MILLISECONDS);

    // Thresholds: up to 60 gives +1MINUTE, up to 1440 gives +1HOUR, up to 43200 gives +1DAY, up to
    // 129600 gives +3DAY, up to 259200 gives +14DAY. For example, a 120-day span (172800 minutes)
    // gives "+14DAY".
    if (diffMins <= 60) {
      gap = "+1MINUTE"; // up to an hour, show by minute
    } else if (diffMins <= 1440) {
      gap = "+1HOUR"; // up to a day, show by hour
    } else if (diffMins <= 43200) {
      gap = "+1DAY"; // up to 30 days, show by day
    } else if (diffMins <= 129600) {
      gap = "+3DAY"; // up to 90 days
    } else if (diffMins <= 259200) {
      gap = "+14DAY"; // up to 180 days
    }

    return gap;
  }

  /**
   * Asks Solr for one date field's min and max under query q with rows=0, returning them as
   * strings in Solr date format.
   */
  protected String[] getMinMaxForTimestampField(String collection, String q, String columnName) throws Exception {
    SolrQuery solrQuery = new SolrQuery(q);
    solrQuery.set("collection", collection);
    solrQuery.setRows(0);
    solrQuery.set("stats", "true");
    solrQuery.set("stats.field", "{!min=true max=true}"+columnName);
    QueryResponse qResp = executeSolrQuery(solrQuery);
    FieldStatsInfo stats = (qResp.getFieldStatsInfo() != null) ? qResp.getFieldStatsInfo().get(columnName) : null;
    String[] minMax = new String[2];
    if (stats != null) {

      Object min = stats.getMin();
      Object max = stats.getMax();
      // Date values are formatted for Solr date math; anything else is stringified as is.
      minMax[0] = (min instanceof java.util.Date) ? DateUtils.solrFormat((Date)min) : String.valueOf(min);
      minMax[1] = (max instanceof java.util.Date) ? DateUtils.solrFormat((Date)max) : String.valueOf(max);
    }

    // A null min or max becomes "null" through String.valueOf and is rejected here as an empty
    // field or collection.
    if ("NULL".equalsIgnoreCase(minMax[0])) {
      throw new IllegalStateException("Cannot determine min value for date/time field "+columnName+", does "+collection+" have data?");
    }
    if ("NULL".equalsIgnoreCase(minMax[1])) {
      throw new IllegalStateException("Cannot determine max value for date/time field "+columnName+", does "+collection+" have data?");
    }

    return minMax;
  }

  /**
   * Asks Solr for a numeric field's min, max and mean, returning them as {min, max, mean} doubles;
   * without stats for the field all three stay 0.
   */
  protected double[] getMinMaxMeanForNumericField(String collection, String q, String columnName) throws Exception {
    SolrQuery solrQuery = new SolrQuery(q);
    solrQuery.set("collection", collection);
    solrQuery.setRows(0);
    solrQuery.set("stats", "true");
    solrQuery.set("stats.field", "{!min=true max=true mean=true}"+columnName);
    QueryResponse qResp = executeSolrQuery(solrQuery);
    FieldStatsInfo fstats = (qResp.getFieldStatsInfo() != null) ? qResp.getFieldStatsInfo().get(columnName) : null;
    double[] stats = new double[3];
    if (fstats != null) {
      Object min = fstats.getMin();
      Object max = fstats.getMax();
      Object mean = fstats.getMean();

      // A missing min counts as 0, and a missing max falls back to min.
      if (min == null)
        min = new Double(0d);

      stats[0] = (min instanceof Number) ? ((Number)min).doubleValue() : Double.parseDouble(min.toString());

      if (max == null)
        max = stats[0];

      stats[1] = (max instanceof Number) ? ((Number)max).doubleValue() : Double.parseDouble(max.toString());

      // A missing mean is replaced by half the span, e.g. min 10 and max 30 give 10.
      if (mean != null) {
        stats[2] = (mean instanceof Number) ? ((Number) mean).doubleValue() : Double.parseDouble(mean.toString());
      } else {
        stats[2] = (stats[1] - stats[0]) / 2d;
      }
    }

    return stats;
  }

  /**
   * Only a StringType with format "date-time", as produced for timestamp columns, counts as a
   * date.
   */
  protected boolean isDateTimeType(AnyType colType) {
    if (colType instanceof StringType) {
      StringType strType = (StringType)colType;
      return "date-time".equals(strType.getFormat());
    }
    return false;
  }

  /**
   * A numeric column is range-facetable if it carries a trie type hint (tdouble, tint, tlong,
   * tfloat) or its type name is "integer". Other numbers get plain field facets.
   */
  protected boolean isNumericRangeType(AnyType colType) {
    if (colType instanceof BaseNumberType) {
      BaseNumberType numType = (BaseNumberType)colType;

      Set<String> hints = numType.getHints();
      // The hints are the Solr type names added by enrichSchema.
      if (hints != null && (hints.contains("tdouble") || hints.contains("tint") || hints.contains("tlong") || hints.contains("tfloat")))
        return true;

      // integer columns are treated as range-facetable even without Solr type hints
      if ("integer".equals(numType.getType().toString().toLowerCase()))
        return true;
    }
    return false;
  }

  /**
   * Detected only through the class hint enrichSchema adds for spatial prefix-tree fields.
   */
  protected boolean isSpatialRPTType(AnyType colType) {
    if (colType instanceof StringType) {
      StringType strType = (StringType)colType;
      Set<String> hints = strType.getHints();
      if (hints != null && hints.contains("solr.SpatialRecursivePrefixTreeFieldType"))
        return true;
    }

    return false;
  }

  /**
   * Text fields are detected only through the solr.TextField class hint;
   * buildWhereClauseFromParams refuses SQL equality filters on them.
   */
  protected boolean isTextType(AnyType colType) {
    if (colType instanceof StringType) {
      StringType strType = (StringType)colType;
      Set<String> hints = strType.getHints();
      if (hints != null && hints.contains("solr.TextField"))
        return true;
    }
    return false;
  }

  /**
   * Reads the type from the cached or freshly built schema, throwing IllegalArgumentException for
   * unknown columns.
   */
  protected AnyType getColumnType(DataAsset asset, String columnName) throws Exception {
    ObjectType assetSchema = getSchema(asset);
    Map<String,AnyType> colTypeMap = assetSchema.getProperties();
    AnyType colType = colTypeMap.get(columnName);
    if (colType == null)
      throw new IllegalArgumentException("Column "+columnName+" not found in "+asset.id);
    return colType;
  }

  /**
   * Every Solr path needs the "collection" option; a missing one throws.
   */
  protected String getCollectionFromOptions(DataAsset asset) {
    Map<String,String> opts = asset.getOptionsMap();
    String collection = opts.get("collection");
    if (collection == null)
      throw new IllegalArgumentException("No collection option found for Solr asset: " + asset.id);
    return collection;
  }

  /**
   * Applies the asset's "query" option as q and its "solr.params" option as extra params.
   */
  protected void addQueryAndFiltersFromOptions(DataAsset asset, SolrQuery solrQuery) {
    Map<String,String> opts = asset.getOptionsMap();
    String query = opts.get("query");
    if (query != null)
      solrQuery.setQuery(query);

    // Pairs are split on "&" and then at the first "=", with no URL decoding: "fq=a:b&sort=id asc"
    // adds fq "a:b" and sort "id asc". Pairs without "=" are skipped.
    String solrParams = opts.get("solr.params");
    if (solrParams != null) {
      for (String pair : solrParams.split("&")) {
        int eqAt = pair.indexOf("=");
        if (eqAt != -1) {
          String n = pair.substring(0, eqAt);
          String v = pair.substring(eqAt + 1);
          solrQuery.add(n, v);
        }
      }
    }
  }

  /**
   * Searches for assets by name in the given project first, then across all projects when none is
   * found there or no project is given. It never returns null.
   */
  protected List<DataAsset> findAssetByName(String projectId, String tableName) throws IOException {

    List<DataAsset> assets = null;

    Map<String, String> clientFilters = new HashMap<String, String>();
    clientFilters.put("name", tableName);

    // A null projectId skips straight to the search across all projects.
    if (projectId != null) {
      assets = catalogStore.findAssets(projectId, clientFilters);
    }

    // The search across all projects can return an asset from another project; callers take the
    // first entry.
    if (assets == null || assets.isEmpty()) {
      assets = catalogStore.findAssets(null, clientFilters);
    }

    // Returns the shared immutable empty list when both searches find nothing.
    return assets != null ? assets : Collections.EMPTY_LIST;
  }

  // ========== caching methods ============

  public Optional<DataAsset> getCachedAsset(String assetId) {
    // The cache key is the bare asset id; for projects this entry is the marker that the project
    // view is registered.
    Optional<IgniteCache<String, Serializable>> cache = getAssetCache();
    if (cache.isPresent()) {
      String cacheKey = assetId;
      Serializable assetJson = cache.get().get(cacheKey);
      if (assetJson != null) {
        try {
          // Values are stored as JSON strings. An unreadable entry is removed, so the next call
          // re-reads the asset from the catalog.
          return Optional.of(objectMapper.readValue((String)assetJson, DataAsset.class));
        } catch (IOException ioe) {
          log.error("Failed to get cached catalog asset " + assetId + " due to: " + ioe);
          try {
            cache.get().remove(cacheKey);
          } catch (Exception ignore) {}
        }
      }
    }
    return Optional.absent();
  }

  public void cacheAsset(String assetId, DataAsset asset) {
    // A null asset removes the entry, which makes the project look uninitialized again.
    Optional<IgniteCache<String, Serializable>> cache = getAssetCache();
    if (cache.isPresent()) {
      try {
        if (asset != null) {
          cache.get().put(assetId, objectMapper.writeValueAsString(asset));
        } else {
          cache.get().remove(assetId);
        }
      } catch (IOException ioe) {
        log.error("Failed to cache catalog asset " + assetId + " due to: " + ioe);
      }
    }
  }

  protected Optional<ObjectType> getCachedSchema(String assetId) {
    // Schemas share the cache with assets under "<assetId>/schema", so prefix clearing by asset id
    // removes them too.
    Optional<IgniteCache<String, Serializable>> cache = getAssetCache();
    if (cache.isPresent()) {
      String cacheKey = assetId + "/schema";
      Serializable schemaJson = cache.get().get(cacheKey);
      if (schemaJson != null) {
        try {
          return Optional.of(objectMapper.readValue((String)schemaJson, ObjectType.class));
        } catch (IOException ioe) {
          log.error("Failed to get cached schema for catalog asset " + assetId + " due to: " + ioe);
          try {
            cache.get().remove(cacheKey);
          } catch (Exception ignore) {}
        }
      }
    }
    return Optional.absent();
  }

  protected Optional<ColumnInfo> getCachedColumnInfo(String cacheKey) {
    Optional<IgniteCache<String, Serializable>> cache = getAssetCache();
    if (cache.isPresent()) {
      // Column info is stored as the Serializable object itself, so it is cast back rather than
      // parsed.
      ColumnInfo cached = (ColumnInfo)cache.get().get(cacheKey);
      return Optional.fromNullable(cached);
    }
    return Optional.absent();
  }

  protected void cacheColumnInfo(String cacheKey, ColumnInfo colInfo) {
    // A null colInfo removes the entry instead of storing null.
    Optional<IgniteCache<String, Serializable>> cache = getAssetCache();
    if (cache.isPresent()) {
      if (colInfo != null) {
        cache.get().put(cacheKey, colInfo);
      } else {
        cache.get().remove(cacheKey);
      }
    }
  }

  /**
   * A null schema removes the entry, which getSchema uses for flushCache.
   */
  protected void cacheAssetSchema(String assetId, ObjectType schema)  {
    Optional<IgniteCache<String, Serializable>> cache = getAssetCache();
    if (cache.isPresent()) {
      String cacheKey = assetId + "/schema";
      try {
        if (schema != null) {
          cache.get().put(cacheKey, objectMapper.writeValueAsString(schema));
        } else {
          cache.get().remove(cacheKey);
        }
      } catch (IOException ioe) {
        log.error("Failed to cache schema for catalog asset "+assetId+" due to: "+ioe);
      }
    }
  }

  /**
   * Removes every key starting with prefix, or clears everything when prefix is null. For example,
   * "p.t" removes "p.t", "p.t/schema" and "p.t/columns/price/...".
   */
  public void clearAssetCache(String prefix) {
    Optional<IgniteCache<String, Serializable>> cache = getAssetCache();
    if (cache.isPresent()) {
      if (prefix != null) {
        IgniteCache<String,Serializable> igniteCache = cache.get();
        Set<String> toRemove = new HashSet<String>();
        // Prefix removal iterates over every entry in the cache, so its cost grows with the size
        // of the whole cache, not the size of the asset.
        for (Iterator<Cache.Entry<String,Serializable>> iter = igniteCache.iterator(); iter.hasNext(); ) {
          Cache.Entry<String, Serializable> next = iter.next();
          String nextKey = next.getKey();
          if (nextKey.startsWith(prefix)) {
            toRemove.add(nextKey);
          }
        }
        igniteCache.removeAll(toRemove);
        log.info("Removed "+toRemove.size()+" cached objects for "+prefix+": "+toRemove);
      } else {
        // Removes all entries, including every project marker, so each project is re-initialized
        // on its next query.
        cache.get().clear();
        log.info("Cleared catalog asset cache.");
      }
    }
  }

  /**
   * Called on every cache read and write; with ignite null it returns absent, and every caching
   * method does nothing.
   */
  protected Optional<IgniteCache<String, Serializable>> getAssetCache() {
    if (ignite != null) {
      // The named cache is created on first use and shared by every key type in this class.
      IgniteCache<String, Serializable> cache = ignite.getOrCreateCache("CatalogAssets");
      if (cache != null) {
        // entries expire 90 seconds after they are created
        cache = cache.withExpiryPolicy(new CreatedExpiryPolicy(new Duration(TimeUnit.SECONDS, 90)));
      }
      return Optional.fromNullable(cache);
    }
    return Optional.absent();
  }

}
