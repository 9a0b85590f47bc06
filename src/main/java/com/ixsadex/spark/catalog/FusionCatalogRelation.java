/*
 * Exposes catalog-registered data assets to Spark SQL as a relation: the asset named by the table
 * or project option is fetched from a catalog API, turned into a Dataset and registered as temp
 * views. schema() and buildScan() both go through getOrCreateDataFrame, which keeps one Dataset
 * per instance, keyed by the last filter set. It calls buildDataFrameForTable, which recurses
 * through a project's members and each asset's dependencies, loads data through a RelationProvider
 * or sqlContext.read(), then applies the asset's filters and SQL. Catalog calls use one client
 * that getFusionClient reuses, checks or rebuilds. A static map shared by all instances records
 * which asset id backs each registered view.
 */
package com.ixsadex.spark.catalog;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.client.resources.AnalyticsCatalogClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.catalog.DataAsset;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.rest.QueryParamsUriInfo;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.SparkUtil;
import com.ixsadex.spark.fusion.FusionPipelineClient;
import com.ixsadex.spark.solr.SolrIndexWatcher;
import com.ixsadex.spark.util.FusionUtil;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.sources.BaseRelation;
import org.apache.spark.sql.sources.Filter;
import org.apache.spark.sql.sources.PrunedFilteredScan;
import org.apache.spark.sql.sources.RelationProvider;
import org.apache.spark.sql.sources.TableScan;
import org.apache.spark.sql.types.DataTypes;
import org.apache.spark.sql.types.Metadata;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Option;
import scala.Predef$;
import scala.collection.JavaConverters$;
import scala.collection.immutable.Map;

/**
 * Both scan interfaces end in getOrCreateDataFrame, so a full scan and a pruned, filtered scan
 * share the same cached Dataset.
 */
public class FusionCatalogRelation extends BaseRelation implements TableScan, PrunedFilteredScan {

  /**
   * Static, so every relation in the JVM shares it. It maps a registered view name to the asset id
   * behind it: project listings map the project id to itself, and other assets map name to id. A
   * later registration under the same name overwrites the earlier entry.
   */
  private static final ConcurrentMap<String,String> tempTableToDataAssetIdMap = new ConcurrentHashMap<String, String>();

  /**
   * Returns absent for any name this class never registered; the key must match the view name
   * exactly.
   */
  public static Optional<String> getDataAssetIdForTable(String tableName) {
    String assetId = tempTableToDataAssetIdMap.get(tableName);
    return assetId != null ? Optional.of(assetId) : Optional.<String>absent();
  }

  static final Logger log = LoggerFactory.getLogger(FusionCatalogRelation.class);

  /**
   * Option names read through getOption; when they are read from system properties, every name
   * except solr.zkhost gets the env prefix.
   */
  public static final String SOLR_ZKHOST_PARAM = "solr.zkhost";
  public static final String FUSION_PARAM = "fusion";
  public static final String FUSION_USER_PARAM = "fusionUser";
  public static final String FUSION_PASS_PARAM = "fusionPass";
  public static final String FUSION_REALM_PARAM = "fusionRealm";

  /**
   * Supplied by the caller and shared across relations, keyed by asset name;
   * buildDataFrameForTable closes an existing listener before putting a new one under that name.
   */
  public final ConcurrentMap<String, TableCachingStrategyImpl> cacheListeners;

  /**
   * Transient fields are not serialized. fusion and objectMapper are recreated on demand by their
   * synchronized getters, while sqlContext and tableDF are set only on the instance that filled
   * them.
   */
  protected transient SQLContext sqlContext;
  protected Map<String, String> options;
  protected transient Dataset<Row> tableDF;
  /**
   * String form of the filters used to build tableDF, where empty means none; getOrCreateDataFrame
   * drops tableDF when the incoming filters render differently.
   */
  protected String tableFilters = "";
  /**
   * Prefix for system property lookups: "fusion." or "fusion.<env>." when the env option is set.
   */
  protected String envKey;
  protected String zkhost;
  private transient FusionPipelineClient fusion;
  private transient ObjectMapper objectMapper;
  private final SolrIndexWatcher solrIndexWatcher;
  /**
   * Tri-state: null until the first client build probes for the per-user provider class, then TRUE
   * or FALSE for the rest of the instance's life, so the reflective lookup runs once.
   */
  private Boolean hasFusionHiveAuthenticationProvider = null;
  private Method getFusionClientForUserMethod = null;

  /**
   * Created in the constructor and used for /api/v1 catalog calls in place of HTTP.
   */
  private AnalyticsCatalogClientResource analyticsCatalogClientResource;

  /**
   * Only stores inputs and resolves settings; no catalog call or Dataset build happens until
   * schema() or buildScan() runs.
   */
  public FusionCatalogRelation(final SQLContext sqlContext,
                               final Map<String,String> options,
                               final ConcurrentMap<String, TableCachingStrategyImpl> cacheListeners,
                               SolrIndexWatcher solrIndexWatcher)
  {
    this.sqlContext = sqlContext;
    this.options = options;
    this.cacheListeners = cacheListeners;
    log.info("Loading Fusion catalog relation using SQLContext "+sqlContext+" options: "+optionsForLog());

    if (log.isDebugEnabled())
      log.debug("SparkConf: "+sqlContext.sparkContext().getConf().toDebugString());

    // Example: env=prod gives envKey "fusion.prod.", so getOption("fusion", ...) later reads the
    // system property fusion.prod.fusion; with no env option it reads fusion.fusion.
    Option<String> envOpt = options.get("env");
    envKey = (envOpt.isDefined()) ? "fusion."+envOpt.get()+"." : "fusion.";
    // addPrefixKey is false here, so after the options this reads the system property solr.zkhost
    // itself, with no prefix, and defaults to localhost:9983.
    zkhost = getOption(SOLR_ZKHOST_PARAM, "localhost:9983", false);
    this.solrIndexWatcher = solrIndexWatcher;
    this.analyticsCatalogClientResource = FusionClient.clientFor(FusionUtil.getApiZKConnection(), AnalyticsCatalogClientResource.class);
  }

  /**
   * Copies the options into a mutable Java map so the fusionPass value can be masked for logging
   * without touching the relation's own options.
   */
  private String optionsForLog() {
    java.util.Map<String, String> m = new HashMap<String, String>(JavaConverters$.MODULE$.mapAsJavaMapConverter(options).asJava());
    if (m.containsKey(FUSION_PASS_PARAM))
      m.put(FUSION_PASS_PARAM, "*****");
    return m.toString();
  }


  /**
   * Accepts "project" or "project.asset", split at the first dot: "sales.orders" asks for asset
   * orders in project sales, and "a.b.c" asks for asset b.c in project a. A name with no dot is
   * fetched as a project.
   */
  protected DataAsset loadDataAssetFromCatalog(final String table) throws Exception {

    int dotAt = table.indexOf(".");
    DataAsset tableAsset;
    if (dotAt == -1) {
      // just the projectId
      log.info("Loading project {} from Catalog", table);
      // default to project (we're not sure yet)
      tableAsset = getDataAsset(table, null);
    } else {
      // projectId.assetId
      String projectId = table.substring(0, dotAt);
      String tableId = table.substring(dotAt+1);
      log.info("Loading {} in project {} from Catalog", tableId, projectId);
      tableAsset = getDataAsset(projectId, tableId);
    }
    log.info("Loaded {} {} from Catalog API", tableAsset.name, tableAsset.assetType);
    return tableAsset;
  }

  /**
   * Synchronized so that concurrent callers share one client. Order of preference: the cached
   * client if it still reports an available server, then a per-user client from the optional
   * provider, then a new client built from the fusion, fusionUser, fusionPass and fusionRealm
   * settings.
   */
  protected synchronized FusionPipelineClient getFusionClient() {
    // if we already have a client, ensure it's usable as otherwise,
    // we'll need to create a new one
    if (fusion != null) {
      try {
        // A null server or any exception counts as unusable; the client is dropped so the steps
        // below rebuild it.
        String availableServer = fusion.getAvailableServer();
        if (availableServer == null) {
          log.warn("No available Fusion server; resetting client session");
          fusion = null;
        }
      } catch (Exception exc) {
        // fusion probably went down so this client is no longer usable
        log.warn("No available Fusion API service due to: "+exc+"; resetting client session");
        fusion = null;
      }
    }

    if (fusion == null) {
      // The provider class is loaded by name. Any failure, such as the class being absent or
      // lacking the method, records FALSE, and the option-based client is used instead.
      if (hasFusionHiveAuthenticationProvider == null) {
        try {
          // figure out if we're in a sparkSql driver context where we have an auth context
          Class clazz = getClass().getClassLoader()
            .loadClass("com.ixsadex.spark.FusionHiveAuthenticationProvider");
          getFusionClientForUserMethod = clazz.getMethod("getFusionClientForUser", String.class);
          hasFusionHiveAuthenticationProvider = Boolean.TRUE;
        } catch (Exception exc) {
          hasFusionHiveAuthenticationProvider = Boolean.FALSE;
        }
      }

      if (hasFusionHiveAuthenticationProvider) {
        try {
          UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
          Optional<FusionPipelineClient> maybeFusionClient;
          try {
            // use reflection as this class isn't on the classpath here
            maybeFusionClient = (Optional<FusionPipelineClient>) getFusionClientForUserMethod.invoke(null, ugi.getUserName());
          } catch (Exception e) {
            maybeFusionClient = Optional.absent();
          }

          if (maybeFusionClient.isPresent())
            fusion = maybeFusionClient.get();

        } catch (IOException e) {
          // Reached when UserGroupInformation.getCurrentUser fails; fusion stays null and the
          // option-based client is built below.
          if (log.isDebugEnabled()) {
            log.debug("No UserGroupInformation available due to: " + e);
          }
        }
      }
    }

    if (fusion == null) {
      // Each value uses the env prefix, so for example the system property fusion.fusionUser
      // selects the secured constructor when no fusionUser option is given. Defaults are
      // localhost:8765 and the native realm.
      String fusionEndpoints = getOption(FUSION_PARAM, "localhost:8765");
      String fusionUser = getOption(FUSION_USER_PARAM, null);
      String fusionPass = getOption(FUSION_PASS_PARAM, null);
      String fusionRealm = getOption(FUSION_REALM_PARAM, "native");
      try {
        if (fusionUser != null) {
          log.info("Opening new client to secured Fusion at " + fusionEndpoints + " as user " + fusionUser + " in " + fusionRealm + " realm " + fusionRealm);
          fusion = new FusionPipelineClient(fusionEndpoints, fusionUser, fusionPass, fusionRealm);
        } else {
          log.info("Opening new client to Fusion at: " + fusionEndpoints);
          fusion = new FusionPipelineClient(fusionEndpoints);
        }
      } catch (Exception exc) {
        // This method declares no checked exceptions, so they are wrapped; runtime exceptions pass
        // through unchanged.
        if (exc instanceof RuntimeException) {
          throw (RuntimeException)exc;
        } else {
          throw new RuntimeException(exc);
        }
      }
    }
    return fusion;
  }


  /**
   * Created lazily because the field is transient; one mapper is reused for every response.
   */
  protected synchronized ObjectMapper getJsonObjectMapper() {
    if (objectMapper == null)
      objectMapper = new ObjectMapper();
    return objectMapper;
  }

  /**
   * Lists a project's assets. A client with a user name sends an HTTP GET to the /api/apollo path.
   * Otherwise the in-process catalog resource answers, with empty query parameters and the default
   * authorization context, and no HTTP request is sent.
   */
  protected List<DataAsset> getAssetsForProject(final String projectId) throws Exception {
    FusionPipelineClient client = getFusionClient();

    String apiPath = (client.getFusionUser() != null) ? "/api/apollo" : "/api/v1";

    String assetsUri = client.getAvailableServer() + apiPath + "/catalog/" + projectId + "/assets";
    HttpGet req = new HttpGet(assetsUri);

    HttpEntity respBody = null;
    List<DataAsset> assets = null;
    try {
      if (apiPath.contains("api/v1")) {
        // attempt to use this locally v1 end-point instead
        assets = analyticsCatalogClientResource.getAssetsForProject(projectId, new QueryParamsUriInfo(Collections.<String,List<String>>emptyMap()), null, AuthorizationContext.DEFAULT);
      } else {
        log.info("Sending GET request to Fusion: " + assetsUri);
        respBody = client.sendRequestToFusion(req);
        // The body is parsed as a JSON array of DataAsset.
        assets = getJsonObjectMapper().readValue(respBody.getContent(), new TypeReference<List<DataAsset>>() {
        });
      }
    } catch (RESTError restError) {
      // RESTError is rethrown as a plain Exception with its message and cause; other exceptions
      // propagate as they are.
      throw new Exception(restError.getMessage(), restError.getCause());
    } finally {
      // release the http connection
      if (respBody != null) {
        // Entities of the client's HttpEntityAndResponse type are closed through their own close
        // method. Other entities are drained with EntityUtils.consume so the connection can be
        // released, and a failure there is only logged.
        if (respBody instanceof FusionPipelineClient.HttpEntityAndResponse) {
          ((FusionPipelineClient.HttpEntityAndResponse)respBody).close();
        } else {
          try {
            EntityUtils.consume(respBody);
          } catch (Exception ignore) {
            log.warn("Failed to consume entity due to: " + ignore);
          }
        }
      }
    }

    return assets;
  }

  /**
   * Routes requests the same way as getAssetsForProject. With assetName null it fetches the
   * project itself: projectId sales gives .../catalog/sales, and assetName orders gives
   * .../catalog/sales/assets/orders. The local resource uses getProject or getAsset to match.
   */
  protected DataAsset getDataAsset(String projectId, String assetName) throws Exception {
    FusionPipelineClient client = getFusionClient();

    String apiPath = (client.getFusionUser() != null) ? "/api/apollo" : "/api/v1";

    String projectUri = client.getAvailableServer() + apiPath + "/catalog/" + projectId;
    if (assetName != null) {
      projectUri += "/assets/" + assetName;
    }
    HttpGet req = new HttpGet(projectUri);

    HttpEntity respBody = null;
    DataAsset asset = null;
    try {
      if (apiPath.contains("api/v1")) {
        // attempt to use this locally v1 end-point instead
        if (assetName == null) {
          asset = analyticsCatalogClientResource.getProject(projectId);
        } else {
          asset = analyticsCatalogClientResource.getAsset(projectId, assetName);
        }
      } else {
        log.info("Sending GET request to Fusion: " + projectUri);
        respBody = client.sendRequestToFusion(req);
        asset = getJsonObjectMapper().readValue(respBody.getContent(), DataAsset.class);
      }
    } catch (RESTError restError) {
      throw new Exception(restError.getMessage(), restError.getCause());
    } finally {
      // release the http connection
      if (respBody != null) {
        if (respBody instanceof FusionPipelineClient.HttpEntityAndResponse) {
          ((FusionPipelineClient.HttpEntityAndResponse)respBody).close();
        } else {
          try {
            EntityUtils.consume(respBody);
          } catch (Exception ignore) {
            log.warn("Failed to consume entity due to: " + ignore);
          }
        }
      }
    }
    return asset;
  }

  /**
   * Builds data source options in three passes. It parses "key -> value" strings, then expands
   * macro values, then, for solr assets only, fills in defaults.
   */
  protected HashMap<String, String> initOptions(final DataAsset tableAsset) throws Exception {

    // add up any options exposed by the data asset
    HashMap<String, String> opts = new HashMap<String, String>();
    for (String option : tableAsset.options) {
      // Splits at the first " -> ", and the surrounding spaces are required. "collection -> logs"
      // yields key collection and value logs, while "collection->logs" is logged and skipped. A
      // duplicate key keeps the last value.
      int delimAt = option.indexOf(" -> ");
      if (delimAt != -1) {
        String key = option.substring(0, delimAt).trim();
        String val = option.substring(delimAt + 4).trim();
        opts.put(key, val);
      } else {
        log.warn("Ignoring invalid option " + option + " for " + tableAsset.id);
      }
    }

    // evaluate any macros needed to expand parameter values
    HashMap<String, String> optsEvald = new HashMap<String, String>();
    for (String key : opts.keySet()) {
      String val = opts.get(key);
      // Values starting with $ are macros such as $max(updated_at). A null result, as from an
      // empty MAX, leaves the key out entirely; an unsupported macro name comes back unchanged.
      if (val.startsWith("$")) {
        // this is a macro that needs evaluation
        String macroEval = evalMacro(tableAsset, val, opts);
        log.info("Evaluated macro {} to {} for {}", macroEval, val, tableAsset.name);
        if (macroEval != null)
          optsEvald.put(key, macroEval);
      } else {
        // just pass this one through ...
        optsEvald.put(key, val);
      }
    }

    // parameter values exposed by the data asset config override
    if ("solr".equals(tableAsset.format)) {

      // add in the global sample ratio if necessary
      String sample = getOption("sample", null);
      // The relation-level sample option becomes sample_pct, paired with sample_seed from the
      // options or the default 5150. Both are put after the asset's values, so they replace any
      // sample_pct or sample_seed the asset set.
      if (sample != null) {
        String sampleSeed = getOption("sample_seed", "5150");
        optsEvald.put("sample_seed", sampleSeed);
        optsEvald.put("sample_pct", sample);
      }

      // zkhost and collection are filled only when the asset did not set them; collection defaults
      // to the asset id.
      if (!optsEvald.containsKey("zkhost"))
        optsEvald.put("zkhost", zkhost);

      if (!optsEvald.containsKey("collection"))
        optsEvald.put("collection", tableAsset.id);
    }

    log.info("Loading {} {} with {} options: {}", tableAsset.assetType, tableAsset.id, tableAsset.format, opts);

    return optsEvald;
  }

  /**
   * RelationProvider.createRelation takes an immutable Scala map, so the Java map is wrapped as a
   * mutable Scala map and copied with toMap, using Predef.conforms as the implicit pair evidence.
   */
  public static final <K, V> Map<K, V> toScalaMap(java.util.Map<K, V> m) {
    return ((scala.collection.mutable.Map) JavaConverters$.MODULE$.mapAsScalaMapConverter(m).asScala())
      .toMap(Predef$.MODULE$.conforms());
  }

  /**
   * Keeps one Dataset in tableDF across calls. It rebuilds when flush_cache is "true", when the
   * rendered filters differ from tableFilters, or when nothing is cached yet. Otherwise it reuses
   * the cached Dataset and only adds a column projection.
   */
  protected synchronized Dataset<Row> getOrCreateDataFrame(String[] requiredColumns, Filter[] filters) {

    // drop any cached data first if a flush was requested
    boolean flushCaches = "true".equals(getOption("flush_cache", "false"));
    if (flushCaches) {
      tableDF = null;
      tableFilters = "";

      sqlContext.clearCache();
      log.info("Flushing cached data before executing query.");
    }

    // Filters are compared by string form, so the same filters in another order count as a change.
    // Example: a filtered scan followed by schema(), which passes none, renders "" and forces a
    // rebuild.
    String filtersStr = (filters != null && filters.length > 0) ? StringUtils.toStringList(filters) : "";
    if (tableDF != null && !filtersStr.equals(tableFilters)) {
      log.info("Filters have changed (was: " + tableFilters + "), refreshing previously "
        + "cached DataFrame (built with options=" + optionsForLog() + ") to apply new filters: " + filtersStr);
      tableDF = null;
    }

    if (log.isDebugEnabled()) {
      String requiredColumnsStr = (requiredColumns != null) ? StringUtils.toStringList(requiredColumns) : "";
      log.debug("tableDF?: "+(tableDF != null)+", options: "+optionsForLog()+", requiredColumns: "+requiredColumnsStr+", filters: "+filtersStr+", schema: "+((tableDF != null) ? tableDF.schema() : "NULL"));
    }

    if (tableDF == null) {
      // Figure out which (tuple|graph) registered asset we're loading from the catalog ...
      String tableId = getOption("table", null);
      if (tableId == null) {
        tableId = getOption("project", null);
      }

      if (tableId == null || tableId.trim().isEmpty())
        throw new IllegalArgumentException("table option is required!");

      log.info("Creating Dataset<Row> for asset: " + tableId);

      // figure out if the registered asset is a table or project
      try {
        DataAsset table = loadDataAssetFromCatalog(tableId);
        // For a project asset, buildDataFrameForTable returns before its refresh step, so this
        // flag only matters for a non-project asset when flushing.
        boolean refreshProjectDF = flushCaches || table.assetType == DataAsset.DataAssetType.project;

        // requiredColumns are not passed down, so tableDF holds every column the asset produces
        // and projection is applied per call; filters are passed along and may be pushed into the
        // data source.
        tableDF = buildDataFrameForTable(table, null, filters, flushCaches, refreshProjectDF);
        tableFilters = filtersStr;
      } catch (Exception exc) {
        if (exc instanceof RuntimeException) {
          throw (RuntimeException) exc;
        } else {
          throw new RuntimeException(exc);
        }
      }

    } else {
      log.info("Found already computed Dataset<Row> with schema [" + tableDF.schema() + "] for options: " + optionsForLog() + ", requiredColumns: " + (requiredColumns != null ? Arrays.asList(requiredColumns).toString() : "NULL"));
      // apply any projection to the existing cached DataFrame here
      if (requiredColumns != null && requiredColumns.length > 0 && !Arrays.equals(requiredColumns, tableDF.schema().fieldNames())) {
        log.info("Projected fields differ from existing Dataset<Row>, applying projection to generate fields: " + Arrays.asList(requiredColumns));
        Dataset<Row> df = null;
        String[] escapedColumns = SparkUtil.escapeColumnNamesIfNeeded(requiredColumns);
        if (escapedColumns.length == 1)
          df = tableDF.select(escapedColumns[0], new String[0]);
        else
          df = tableDF.select(escapedColumns[0], Arrays.copyOfRange(escapedColumns, 1, escapedColumns.length));
        log.info("Created projection DF with schema [" + df.schema() + "] from original with schema [" +
          tableDF.schema() + "] based on options: " + optionsForLog());
        return df;
      }
    }

    return tableDF;
  }

  /**
   * Unchecked, so it can pass through interface methods. It is thrown when a solr asset yields a
   * schema with no fields, and the project loop of buildDataFrameForTable turns it into a warning.
   */
  public static class EmptyCollectionException extends RuntimeException {

    public EmptyCollectionException(String collection) {
      super("Solr collection " + collection+" is empty! Cannot register an empty Solr collection as a temp table.");
    }
  }

  /**
   * Returns a Dataset for one catalog asset and registers it as a temp view: project listings
   * under the project id, other assets under their name. Recursive calls for project members and
   * for dependsOn entries pass refreshProjectDF as false, so only the top-level call can rebuild
   * the project listing.
   */
  protected synchronized Dataset<Row> buildDataFrameForTable(final DataAsset tableAsset, final String[] requiredColumns, final Filter[] filters, final boolean flushCaches, final boolean refreshProjectDF) throws Exception {
    log.info("Building Dataset<Row> for "+tableAsset.assetType+" "+tableAsset.id);

    Dataset<Row> df = null;

    if (tableAsset.assetType == DataAsset.DataAssetType.project) {
      // list all the assets for this project and then register them as temp tables before creating a
      // DF to represent the project ...

      log.info("Getting associated assets for project "+tableAsset.id);

      // Project branch: each member table or view is built first so it can be queried. Then a
      // five-column string listing of all members is registered under the project id and returned;
      // requiredColumns and filters are ignored here.
      List<DataAsset> assets = getAssetsForProject(tableAsset.id);

      // project names, types and descriptions
      String[] projectSchemaFieldNames = {"name", "type", "description", "format", "tags"};
      StructType projectSchema = new StructType();
      for (int f=0; f < projectSchemaFieldNames.length; f++) {
        projectSchema = projectSchema.add(new StructField(projectSchemaFieldNames[f], DataTypes.StringType, true, Metadata.empty()));
      }
      log.info("Created schema for project asset: "+projectSchema);

      // rows for project df
      List<Row> projectRows = new ArrayList<Row>();

      log.info("Found "+assets.size()+" registered assets for project "+tableAsset.id);
      for (DataAsset next : assets) {
        try {

          // register tables encountered as temp tables in the catalog
          if (next.assetType == DataAsset.DataAssetType.table || next.assetType == DataAsset.DataAssetType.view)
            buildDataFrameForTable(next, null, null, flushCaches, false);

          // add a row for the catalog object
          projectRows.add(RowFactory.create(
            next.name,
            next.assetType.toString(),
            (next.description != null) ? next.description : "",
            next.format,
            StringUtils.toStringList(next.tags)));
        } catch (EmptyCollectionException ece) {
          // The exception is thrown before projectRows.add, so an empty collection only logs a
          // warning and its row is left out of the listing.
          log.warn(ece.getMessage());
        } catch (Exception exc) {
          // Any other failure also leaves out the row. A root cause mentioning "collection not
          // found:" is logged without a stack trace, and String.valueOf turns a null message into
          // "null" so this check cannot throw.
          Throwable rootCause = Throwables.getRootCause(exc);
          String msg = String.valueOf(rootCause.getMessage()).toLowerCase();
          if (msg.contains("collection not found:")) {
            log.error("Failed to create Dataset<Row> for asset "+next.name+" in project "+next.projectId+" due to: "+exc);
          } else {
            log.error("Failed to create Dataset<Row> for asset "+next.name+" in project "+next.projectId+" due to: "+exc, exc);
          }
        }
      }

      Dataset<Row> projectDF = sqlContext.createDataFrame(projectRows, projectSchema);
      // Replaces any earlier view named after the project id, and the shared map records the
      // project id against itself.
      projectDF.createOrReplaceTempView(tableAsset.id);
      tempTableToDataAssetIdMap.put(tableAsset.id, tableAsset.id);

      return projectDF;
    }

    // When flushing, the asset's view is uncached and dropped so it is rebuilt from the source;
    // errors in either step are only logged or ignored, since the view may not exist yet.
    if (flushCaches) {

      // uncache the table if it's cached
      boolean isCached = false;
      try { isCached = sqlContext.isCached(tableAsset.name); } catch (Exception ignore) {}
      if (isCached) {
        try {
          sqlContext.uncacheTable(tableAsset.name);
          log.info("Un-cached table: " + tableAsset.name);
        } catch (Exception exc) {
          // just ignore if it doesn't exist in sqlContext
          log.warn("Un-cache " + tableAsset.name + " failed due to: " + exc, exc);
        }
      }

      // drop this table if it exists in the sqlContext
      log.info("Dropping temp table " + tableAsset.name);
      try {
        sqlContext.dropTempTable(tableAsset.name);
        log.info("Dropped temp table: " + tableAsset.name);
      } catch (Exception exc) {
        log.warn("Drop temp table " + tableAsset.name + " failed due to: " + exc);
      }

    } else {
      // table is not a "project" type asset, and we're not forcing a flush,
      // but the table may have already been registered from prior call
      try {
        // Without a flush, an existing view of the same name is reused. On a hit the method
        // returns below and skips dependencies, filters, SQL, caching and listener setup.
        df = sqlContext.table(tableAsset.name);
      } catch (Exception exc) {
        if (log.isDebugEnabled())
          log.debug("Table " + tableAsset.name + " not found in the SQLContext "+sqlContext+" due to: " + exc);
      }
    }


    if (df != null) {
      // sqlContext already had a DataFrame for this registered asset
      if (log.isDebugEnabled())
        log.debug("Found table {} cached in SQLContext, with schema: {}", tableAsset.name, df.schema());

      // found the table in the SQLContext
      return applyProjectionIfNeeded(df, requiredColumns);
    }

    // table wasn't found in the SQLContext ...
    log.info("Table "+tableAsset.name+" not found in SQLContext");

    // Dependencies are looked up by catalog name and built first, so the views this asset's SQL
    // refers to exist before it runs; a failing dependency throws out of this method.
    if (!tableAsset.dependsOn.isEmpty()) {
      log.info("Initializing dependencies of "+tableAsset.id+": "+tableAsset.dependsOn);
      for (String dep : tableAsset.dependsOn) {
        // dependencies are by name, not ID ...
        DataAsset dataAsset = loadDataAssetFromCatalog(dep);

        // have the sqlContext init any objects needed by this dataAsset; don't update the project DF unless we
        // haven't already requested an update for this project already
        buildDataFrameForTable(dataAsset, null, null, flushCaches, false);
      }
    }

    // fusion_catalog assets and views are defined only by their SQL, which must be present; other
    // formats are read from a data source.
    if ("fusion_catalog".equals(tableAsset.format) || DataAsset.DataAssetType.view == tableAsset.assetType) {
      String sql = tableAsset.sql;
      if (sql != null) {
        log.info("Executing SQL to create Dataset<Row> for "+tableAsset.id+" view; "+sql);
        df = applyProjectionIfNeeded(sqlContext.sql(sql), requiredColumns);
      } else {
        throw new IllegalArgumentException("No SQL statement found for initializing asset "+tableAsset.id);
      }
    } else {
      HashMap<String, String> options = initOptions(tableAsset);

      // Columns and filters are pushed down only when the asset has no SQL of its own. Otherwise
      // the table is read through sqlContext.read() below.
      if (tableAsset.sql == null && ((requiredColumns != null && requiredColumns.length > 0) ||
            (filters != null && filters.length > 0))) {
        log.info("Loading "+tableAsset.format+" DataSource using requiredColumns="+
          (requiredColumns != null ? Arrays.asList(requiredColumns).toString() : "")+ " and filters="+
          (filters != null ? Arrays.asList(filters).toString() : "")+" using options: "+options);
        // The provider class name is <format>.DefaultSource, so format solr gives
        // solr.DefaultSource. If the class cannot be loaded, or its relation supports neither scan
        // interface, df stays null and the generic reader below is used.
        String providerClassName = tableAsset.format + ".DefaultSource";
        Class<RelationProvider> relationProviderClass = null;
        try {
          // load the DataSource's RelationProvider class
          relationProviderClass = (Class<RelationProvider>) getClass().getClassLoader().loadClass(providerClassName);
        } catch (Exception exc) {
          log.warn("Failed to load RelationProvider implementation class {} due to: {}", providerClassName, exc.toString());
        }

        if (relationProviderClass != null) {
          log.info("Loaded RelationProvider impl " + relationProviderClass.getName() + " for read using options: " + options);
          RelationProvider relationProvider = relationProviderClass.newInstance();
          BaseRelation baseRelation = relationProvider.createRelation(sqlContext, toScalaMap(options));
          if (baseRelation instanceof PrunedFilteredScan) {
            PrunedFilteredScan pfs = (PrunedFilteredScan) baseRelation;
            log.info("Invoking buildScan on instance of: "+pfs.getClass().getName());
            // Null arguments become empty arrays before they are passed to buildScan.
            RDD<Row> rows = pfs.buildScan(requiredColumns != null ? requiredColumns : new String[0], filters != null ? filters : new Filter[0]);
            df = sqlContext.createDataFrame(rows, baseRelation.schema());
            log.info("Created base Dataset<Row> for {} using PrunedFilteredScan on {}", tableAsset.id, providerClassName);
          } else if (baseRelation instanceof TableScan) {
            log.warn("PrunedFilterScan not supported by the {} DataSource impl, falling back to using buildScan() method!", providerClassName);
            // TableScan cannot prune or filter, so the full scan is projected afterwards, and the
            // filters are not applied on this path.
            df = sqlContext.createDataFrame(((TableScan)baseRelation).buildScan(), baseRelation.schema());
            log.info("Created base Dataset<Row> for {} using TableScan on {}", tableAsset.id, providerClassName);
            df = applyProjectionIfNeeded(df, requiredColumns);
          }

        }
      }

      if (df == null) {
        // couldn't use a DataSource's RelationProvider to load the table, so use sqlContext instead.
        log.info("Using SQLContext to read " + tableAsset.format + " for " + tableAsset.id + " with options: " + options);
        // Passes the options from initOptions to the named format through the standard
        // DataFrameReader; no column pruning or filter pushdown is requested here.
        df = sqlContext.read().format(tableAsset.format).options(options).load();
      }

    }

    // add any filters to the DF
    for (String f : tableAsset.filters) {
      // Each asset filter is a SQL expression string, applied in catalog order after the data is
      // loaded.
      df = df.filter(f);
      log.info("Applied filter: {}", f);
    }

    // For solr assets, a schema with no fields marks the collection as empty. A failure whose root
    // cause mentions "no fields defined in query schema for query" is logged and treated the same
    // way; any other failure propagates.
    if ("solr".equals(tableAsset.format)) {
      // check the schema to ensure we have valid fields
      boolean hasValidSchema = false;

      log.debug("Checking Solr-backed asset "+tableAsset.id+" to see if its schema is valid.");

      try {
        StructType dfSchema = df.schema();
        if (dfSchema != null && dfSchema.fields() != null && dfSchema.fields().length > 0) {
          hasValidSchema = true;
          if (log.isDebugEnabled()) {
            log.debug("Solr-backed asset "+tableAsset.id+" has a valid schema: "+dfSchema);
          }
        }
      } catch (Exception exc) {
        Throwable rootCause = Throwables.getRootCause(exc);
        String msg = rootCause.getMessage();
        if (msg != null && msg.toLowerCase().contains("no fields defined in query schema for query")) {
          log.error(msg);
        } else {
          throw exc;
        }
      }

      // The view is dropped, ignoring any error, and EmptyCollectionException is thrown with the
      // asset's collection option.
      if (!hasValidSchema) {
        // table has no schema!
        String collection = tableAsset.getOptionsMap().get("collection");
        // remove from the sqlContext
        try {
          sqlContext.dropTempTable(tableAsset.name);
        } catch (Exception ignore) {
        }

        throw new EmptyCollectionException(collection);
      }
    }

    // at this point the table is registered in the sqlContext and ready for use
    df.createOrReplaceTempView(tableAsset.name);
    // Records which asset backs this view name, for getDataAssetIdForTable.
    tempTableToDataAssetIdMap.put(tableAsset.name, tableAsset.id);
    log.info("Registered temp table {} for Catalog asset {}", tableAsset.name, tableAsset.id);

    // handle any SQL transformations to apply to this asset
    if (!"fusion_catalog".equals(tableAsset.format) && tableAsset.sql != null) {

      // execute the SQL to project/filter/transform and then re-register as a temp table
      String sql = tableAsset.sql;
      log.info("Executing SQL [ {} ] during init of Catalog asset {}; options: {}", sql, tableAsset.id, optionsForLog());

      // options here is the relation's Scala map; the HashMap from initOptions is out of scope.
      // Without a catchup_timestamp_tdt option, DateUtils.solrFormat(0L) is used, and every
      // occurrence of the placeholder is replaced.
      String catchupVar = "${catchup_timestamp_tdt}";
      if (sql.contains(catchupVar)) {
        String catchup_timestamp_tdt = null;
        if (options.contains("catchup_timestamp_tdt"))
          catchup_timestamp_tdt = options.get("catchup_timestamp_tdt").get();
        if (catchup_timestamp_tdt == null)
          catchup_timestamp_tdt = DateUtils.solrFormat(0L);
        sql = sql.replace(catchupVar, catchup_timestamp_tdt);
        log.info("Replaced {} with {}; updated SQL: {}", catchupVar, catchup_timestamp_tdt, sql);
      }

      String refTimeVar = "${ref_time}";
      // Without a ref_time option, the current time formatted by DateUtils.solrFormat is used, so
      // each rebuild gets a new value.
      if (sql.contains(refTimeVar)) {
        String ref_time = null;
        if (options.contains("ref_time"))
          ref_time = options.get("ref_time").get();
        if (ref_time == null)
          ref_time = DateUtils.solrFormat(System.currentTimeMillis());
        sql = sql.replace(refTimeVar, ref_time);
        log.info("Replaced {} with {}; updated SQL: {}", refTimeVar, ref_time, sql);
      }

      df = sqlContext.sql(sql);
      df.createOrReplaceTempView(tableAsset.name);
    }

    // should this table be cached on load?
    if (tableAsset.cacheOnLoad) {
      log.info("Caching Dataset<Row> for Catalog asset {}", tableAsset.id);
      long startMs = System.currentTimeMillis();
      // Dataset.cache is lazy, so the measured time covers marking the Dataset for caching; the
      // data is stored on the first action.
      df.cache();
      long diffMs = System.currentTimeMillis() - startMs;
      log.info("Cache table {} for Catalog asset {} took {} (ms)", tableAsset.name, tableAsset.id, diffMs);
    }

    // should we listen for changes on this data asset and react?
    if (tableAsset.cacheStrategy != null) {
      // An existing listener for the name is closed before being replaced, so only the newest
      // stays registered; each listener gets the asset, SQLContext, index watcher and zkhost.
      if (cacheListeners.containsKey(tableAsset.name)) {
        // Somehow we already have a listener for this table
        cacheListeners.get(tableAsset.name).close();
        cacheListeners.put(tableAsset.name, new TableCachingStrategyImpl(tableAsset, sqlContext, solrIndexWatcher, zkhost));
      } else {
        cacheListeners.put(tableAsset.name, new TableCachingStrategyImpl(tableAsset, sqlContext, solrIndexWatcher, zkhost));
      }
    }
    log.info("Cache listeners: {}", cacheListeners);

    // Need to refresh the cached DF for the project ...
    if (refreshProjectDF) {
      // From getOrCreateDataFrame this is reached only when flushing a non-project asset, because
      // recursive calls pass false and projects return earlier.
      updateProjectDF(tableAsset.projectId);
    }

    return df;
  }

  /**
   * Leaves the Dataset unchanged for null or empty columns, or when they already match the schema
   * in order. Otherwise it selects the escaped names, passing the first on its own to fit
   * Dataset.select's one-plus-varargs signature.
   */
  protected Dataset<Row> applyProjectionIfNeeded(Dataset<Row> df, String[] requiredColumns) {
    if (requiredColumns != null && requiredColumns.length > 0) {
      StructType currentSchema = df.schema();
      if (!Arrays.equals(requiredColumns, currentSchema.fieldNames())) {
        log.info("Projected fields differ from existing Dataset<Row> with schema ["+currentSchema+
          "], applying projection to generate fields: " + Arrays.asList(requiredColumns));
        String[] escapedColumns = SparkUtil.escapeColumnNamesIfNeeded(requiredColumns);
        if (escapedColumns.length == 1)
          df = df.select(escapedColumns[0], new String[0]);
        else
          df = df.select(escapedColumns[0], Arrays.copyOfRange(escapedColumns, 1, escapedColumns.length));
        log.info("Created projection DF with schema [" + df.schema() + "] from original with schema [" +
          currentSchema + "] based on options: " + optionsForLog());
      }
    }
    return df;
  }

  /**
   * Rebuilds only the project listing from a fresh asset list, without building member tables as
   * the project branch of buildDataFrameForTable does; a row that fails is logged and left out.
   */
  protected void updateProjectDF(final String projectId) throws Exception {
    log.info("Getting associated assets for project "+projectId);

    List<DataAsset> assets = getAssetsForProject(projectId);

    // project names, types and descriptions
    String[] projectSchemaFieldNames = {"name", "type", "description", "format", "tags"};
    StructType projectSchema = new StructType();
    for (int f=0; f < projectSchemaFieldNames.length; f++) {
      projectSchema = projectSchema.add(new StructField(projectSchemaFieldNames[f], DataTypes.StringType, true, Metadata.empty()));
    }
    log.info("Created schema for project asset: "+projectSchema);

    // rows for project df
    List<Row> projectRows = new ArrayList<Row>();

    log.info("Found "+assets.size()+" registered assets for project "+projectId);
    for (DataAsset next : assets) {
      try {
        projectRows.add(RowFactory.create(
          next.name,
          next.assetType.toString(),
          (next.description != null) ? next.description : "",
          next.format,
          StringUtils.toStringList(next.tags)));
      } catch (Exception exc) {
        log.error("Failed to create Dataset<Row> for asset "+next.name+" in project "+
          next.projectId+" due to: "+exc, exc);
      }
    }

    Dataset<Row> projectDF = sqlContext.createDataFrame(projectRows, projectSchema);
    projectDF.createOrReplaceTempView(projectId);
    tempTableToDataAssetIdMap.put(projectId, projectId);
  }


  /**
   * Parses $OP(arg): the operator sits between the $ and the first '(' and is uppercased, and the
   * argument runs to the next ')'. Example: $max(updated_at) gives op MAX and arg updated_at.
   * Without a '(' followed by a ')', substring throws StringIndexOutOfBoundsException.
   */
  protected String evalMacro(DataAsset asset, String mac, HashMap<String,String> opts) throws Exception {
    int leftAt = mac.indexOf('(');
    int rghtAt = mac.indexOf(')', leftAt+1);
    String op = mac.substring(1, leftAt).toUpperCase();
    String arg = mac.substring(leftAt+1, rghtAt);

    if ("MAX".equals(op) || "MIN".equals(op)) {
      if (asset.format.equals("jdbc")) {

        String asFld = op.toLowerCase()+"Val";
        // MIN and MAX work only for jdbc assets. Example: $max(updated_at) with dbtable orders
        // sends SELECT MAX(updated_at) AS maxVal FROM orders, wrapped as a subquery aliased tmp,
        // to the url option.
        String sqlStmt = String.format("SELECT %s(%s) AS %s FROM %s", op, arg, asFld, opts.get("dbtable"));
        String jdbcUrl = opts.get("url");

        log.debug("Sending SQL {} to JDBC {} for macro {}", sqlStmt, jdbcUrl, mac);
        Dataset<Row> macroDF = sqlContext.jdbc(jdbcUrl,"(" + sqlStmt + ") tmp");
        // Reads the single aggregate row. A SQL NULL, as from an empty table, returns null so
        // initOptions omits the key; otherwise the value's toString is used.
        Row firstRow = macroDF.select(asFld, new String[0]).collectAsList().get(0);
        log.debug("Read row {} for evaluating macro: {}", firstRow, mac);
        return firstRow.isNullAt(0) ? null : firstRow.get(0).toString();
      } else {
        throw new UnsupportedOperationException(op + " macro not supported for " + asset.format + " data sources!");
      }
    } else {
      // Other operators are logged, and the macro text is returned unchanged, so it reaches the
      // data source as a literal value.
      log.warn("Unsupported macro {} configured for Catalog asset {}", mac, asset.id);
    }

    return mac;
  }

  /**
   * Uses the env-prefixed property name when falling back to system properties.
   */
  protected String getOption(String paramName, String defaultValue) {
    return getOption(paramName, defaultValue, true);
  }

  /**
   * Resolution order is the relation's options under the bare name, then a JVM system property,
   * then defaultValue. Example with env=prod: getOption("sample", null) checks option sample, then
   * property fusion.prod.sample, and otherwise returns null. With addPrefixKey false the property
   * name is the bare paramName.
   */
  protected String getOption(String paramName, String defaultValue, Boolean addPrefixKey) {
    String envParamName;

    // first, check if this parameter has been passed to this DataSource instance,
    // such as sql.registerTempTable("foo", "solr", Map("param" -> "value" ... ))
    Option<String> paramValue = options.get(paramName);
    if (paramValue.isDefined()) {
      String paramVal = paramValue.get();
      log.debug("Read "+paramName+"="+paramVal+" from DataSource options.");
      return paramVal;
    }

    if (addPrefixKey) {
      // not set on the DataSource instance, next check any properties passed on the JVM
      // every param will have an app specific prefix ... for example: fusion.<env>.param
      envParamName = envKey + paramName;
    } else {
      envParamName = paramName;
    }

    String paramVal = System.getProperty(envParamName);
    if (paramVal != null) {
      log.debug("Read "+envParamName+"="+paramVal+" from JVM System properties.");
    } else {
      paramVal = defaultValue;
      log.debug("Read "+envParamName+"="+paramVal+" from default value.");
    }
    return paramVal;
  }

  /**
   * Required by BaseRelation; returns the context given to the constructor.
   */
  public SQLContext sqlContext() {
    return this.sqlContext;
  }

  @Override
  public StructType schema() {
    // Builds or reuses the full Dataset with no columns or filters. The filter string is then
    // empty, so this call replaces a tableDF that was built with filters.
    return getOrCreateDataFrame(null, null).schema();
  }

  @Override
  public RDD<Row> buildScan() {
    // Null arguments mean no projection and no filters all the way down.
    return buildScan(null, null);
  }

  @Override
  public RDD<Row> buildScan(String[] requiredColumns, Filter[] filters) {
    log.info("buildScan(requiredColumns="+(requiredColumns != null ? Arrays.asList(requiredColumns).toString() : "")+
      ", filters="+(filters != null ? Arrays.asList(filters).toString() : "")+") with options: " + optionsForLog());

    // Filters given here may be pushed to the data source, but BaseRelation's default
    // unhandledFilters reports all of them, so Spark still evaluates them after the scan.
    Dataset<Row> df = getOrCreateDataFrame(requiredColumns, filters);

    // apply any projection to the existing cached DataFrame here
    if (requiredColumns != null && requiredColumns.length > 0)
      df = applyProjectionIfNeeded(df, requiredColumns);

    // Projecting is needed because a newly built tableDF holds every column, while Spark expects
    // rows with exactly requiredColumns in that order.
    return df.rdd();
  }
}
