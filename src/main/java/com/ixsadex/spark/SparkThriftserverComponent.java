/*
 * Runs a Spark SQL engine behind the Hive Thrift server and keeps its temporary tables in step
 * with a REST data catalog and with the collection znodes in ZooKeeper. init builds the context
 * through initHiveContext and initSparkConf, starts the server, records its endpoint in the SQL
 * store, starts a watcher on /collections, syncs collections into a default catalog project and
 * registers every project and asset as a temporary view. Client statements enter through
 * FusionSQLHiveContext.sql, which handles catalog commands, checks read access, rewrites Solr
 * sub-queries into cached push-down views and then calls Spark. Tables whose Solr collection had
 * no documents sit in emptyTables until a minute-by-minute task registers them. The
 * systemIdThreadLocal marker, set around background catalog work, makes checkReadAccess skip its
 * checks on that thread.
 */
package com.ixsadex.spark;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Throwables;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.apollo.client.ClientResourceFactory;
import com.ixsadex.apollo.client.resources.AnalyticsCatalogClientResource;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.SearchClusterClientResource;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.FusionSqlConfig;
import com.ixsadex.apollo.common.models.PartitionByTimeFeature;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.WorkerConfig;
import com.ixsadex.apollo.common.models.catalog.DataAsset;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.service.aggregation.UDFRegistrar;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.proxy.ProxyEntry;
import com.ixsadex.proxy.impl.ZKProxyRegistry;
import com.ixsadex.spark.authz.AuthzFilterProvider;
import com.ixsadex.spark.authz.DefaultPermissionChecker;
import com.ixsadex.spark.authz.PermissionChecker;
import com.ixsadex.spark.catalog.FusionCatalogRelation;
import com.ixsadex.spark.catalog.SQLSupport;
import com.ixsadex.spark.catalog.TableCachingStrategyImpl;
import com.ixsadex.spark.client.SparkClientLocal;
import com.ixsadex.spark.client.SparkClientSupport;
import com.ixsadex.spark.cluster.DefaultSparkCluster;
import com.ixsadex.spark.fusion.FusionPipelineClient;
import com.ixsadex.spark.solr.SolrIndexWatcher;
import com.ixsadex.spark.sql.DefaultSolrDataFrameProvider;
import com.ixsadex.spark.sql.FusionSqlStore;
import com.ixsadex.spark.sql.SolrDataFrameProvider;
import com.ixsadex.spark.sql.SolrPushdownStrategy;
import com.ixsadex.spark.sql.util.SQLUtils;
import com.ixsadex.spark.udf.ClickPositionUDFBuilder;
import com.ixsadex.spark.udf.ConcatTextUDFBuilder;
import com.ixsadex.spark.udf.LuceneTextAnalyzerUDFBuilder;
import com.ixsadex.spark.udf.SessionKeywordsUDAF;
import com.ixsadex.spark.udf.TimeDecayUDAF;
import com.ixsadex.spark.udf.TimeDiffUDFBuilder;
import com.ixsadex.spark.udf.WeightedSumUDAF;
import com.ixsadex.spark.util.ConfigurationConstants;
import com.ixsadex.spark.util.FusionUtil;
import com.ixsadex.spark.util.SolrQuerySupport;
import com.ixsadex.spark.worker.WorkerStore;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.AccessControlException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.configuration.Configuration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheEvent;
import org.apache.curator.framework.recipes.cache.PathChildrenCacheListener;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.ContentProducer;
import org.apache.http.entity.EntityTemplate;
import org.apache.http.util.EntityUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.common.SolrException;
import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.deploy.SparkHadoopUtil;
import org.apache.spark.sql.AnalysisException;
import org.apache.spark.sql.DataFrameReader;
import org.apache.spark.sql.Dataset;
import org.apache.spark.sql.Row;
import org.apache.spark.sql.RowFactory;
import org.apache.spark.sql.catalyst.analysis.NoSuchTableException;
import org.apache.spark.sql.hive.HiveContext;
import org.apache.spark.sql.hive.thriftserver.HiveThriftServer2;
import org.apache.spark.sql.types.StructField;
import org.apache.spark.sql.types.StructType;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

import scala.Option;
import scala.Option$;

/**
 * Singleton that is also the ZooKeeper child listener for the collections znode, so one instance
 * holds the context, the catalog client, the caches and the background threads. The inner context
 * class reads its fields directly, which is why init must set them in the order it does.
 */
@AutoBindSingleton
public class SparkThriftserverComponent extends BaseSparkComponent implements PathChildrenCacheListener {

  private static final org.slf4j.Logger log = LoggerFactory.getLogger(SparkThriftserverComponent.class);

  /**
   * Formats one data-source option in the "name -> value" form that catalog asset option lists
   * use; for example ("collection", "c1") becomes "collection -> c1".
   */
  protected static final String SOLR_OPTS_FORMAT_STRING = "%s -> %s";

  /**
   * Catalog API base URL chosen in initHiveContext; initSparkConf also hands it to drivers and
   * executors as the fusion.fusion system property.
   */
  protected String fusionApiBase;
  /**
   * HTTP client for every catalog request, built in initHiveContext with credentials when a user
   * is configured. The same object is stored in systemIdThreadLocal to mark system work, so it
   * must exist before init syncs projects.
   */
  protected FusionPipelineClient fusionClient;
  protected SparkThriftServerConfiguration config;
  protected CuratorComponent curatorComponent;
  protected CuratorConfiguration curatorConfiguration;
  protected ClientResourceFactory clientResourceFactory;
  protected ObjectMapper objectMapper;
  protected ExecutorService executorService;
  protected WorkerStore workerStore;
  protected FusionSqlStore fusionSqlStore;
  /**
   * Default catalog project, looked up or created by the first successful
   * doSyncDefaultCatalogProject and reused afterwards; while that lookup fails it stays null and
   * each later sync tries again.
   */
  protected DataAsset defaultProject;
  /**
   * Set in init only when the default project feature is enabled; childEvent uses it to find the
   * asset of a removed collection.
   */
  protected String defaultProjectName;
  /**
   * Engine context returned by initHiveContext; the inner context class also reaches it through
   * this outer field for caching calls.
   */
  protected HiveContext hiveContext;
  /**
   * Local cache of the children of /collections; getCollections reads collection definitions from
   * its current data rather than over REST, so it has to be started before the first sync.
   */
  protected PathChildrenCache collectionZnode;
  /**
   * Assets that could not be registered because their Solr collection had no documents, keyed
   * "projectId.assetName" with the table name as value. Entries come from
   * doCreateOrReplaceTempView and from the table-not-found path of sql, and checkEmptyTables
   * removes them once they resolve.
   */
  protected Map<String,String> emptyTables = new ConcurrentHashMap<>();
  /**
   * Default ZooKeeper connect string for Solr. It is the fallback when a collection's search
   * cluster is unknown, and a zkhost option is written into an asset only when its cluster's
   * string differs from it.
   */
  protected String solrZkConnect;
  /**
   * Read in init before the context is built, because FusionSQLHiveContext sizes its push-down
   * cache expiry from this value in its constructor.
   */
  protected int cachedPushdownQueryTTLSecs = 60;
  protected StringDecryptor stringDecryptor;

  /**
   * Solr collection name to search cluster id, filled on every sync pass and lazily by
   * getSolrZkConnect.
   */
  protected ConcurrentHashMap<String, String> solrCollectionToSearchCluster = new ConcurrentHashMap<>();
  /**
   * Search cluster id to ZooKeeper connect string; only successful lookups are stored, so a
   * failing cluster is looked up again on each call.
   */
  protected ConcurrentHashMap<String, String> zkHostsBySearchCluster = new ConcurrentHashMap<>();

  /**
   * Data frame provider built in init; sendSqlToSpark records the current statement on it around
   * each Spark call.
   */
  protected SolrDataFrameProvider solrDataFrameProvider;

  /**
   * Project name used when fusion.sql.default.project.name is not set.
   */
  protected static final String DEFAULT_PROJECT_NAME = "fusion";
  /**
   * Watched path, resolved inside the Curator framework's namespace; childEvent strips this prefix
   * plus the slash to get a collection id.
   */
  protected static final String COLLECTIONS_ZNODE_PATH = "/collections";

  /**
   * No-op implementation of AuthzFilterProvider that is returned if custom security is not enabled.
   */
  public static final class NoOpAuthzFilterProvider implements AuthzFilterProvider {
    @Override
    public String getAuthzFilter(String zkhost, String collection) throws IOException {
      return null;
    }
  }
  /**
   * No-op implementation of PermissionChecker that is returned if custom security is not enabled.
   */
  public static final class NoOpPermissionChecker implements PermissionChecker {
    @Override
    public void checkQueryAccess(UserGroupInformation ugi, SecuredResource resource) { }
  }

  /**
   * Matches a USE statement with or without backticks; group 2 is the bare schema, e.g. "USE
   * `sales`" gives "sales". sql answers an empty frame for "default" and sends any other schema to
   * Spark.
   */
  public static final Pattern USE_DEFAULT_SCHEMA =
          Pattern.compile("^USE (`?(.*?)`?)$", Pattern.CASE_INSENSITIVE);

  // matches USE default statements that carry a ;transportMode=... hint
  public static final Pattern USE_TRANSPORT_MODE =
          Pattern.compile("^USE `?default(;transportMode=(.*?))?`?$", Pattern.CASE_INSENSITIVE);

  /**
   * Collection ids that doSyncDefaultCatalogProject never turns into new table assets, alongside
   * config exclusions and names ending in _signals_aggr.
   */
  protected static final Set<String> FUSION_SYSTEM_COLLECTIONS = new HashSet<>(Arrays.asList("logs",
          "system_metrics","audit_logs", "system_blobs", "system_history", "system_messages", "system_jobs_history",
          "system_autocomplete", "system_logs", "system_monitor"));

  /** Thread-local reference to the system FusionPipelineClient; while it is set, read access checks are skipped. */
  protected static final ThreadLocal<FusionPipelineClient> systemIdThreadLocal = new ThreadLocal<>();
  /**
   * Non-null only on a thread currently inside one of the set/remove blocks in this class;
   * checkReadAccess reads it to skip user checks for that thread's work.
   */
  static final FusionPipelineClient getSystemIdentity() {
    return systemIdThreadLocal.get();
  }

  /** Comma-separated Fusion proxy hosts */
  protected static String fusionProxyHosts;
  /**
   * Static so code without a reference to this component can read the proxy list; null until init
   * has run.
   */
  public static final String getFusionProxyHosts() {
    return fusionProxyHosts;
  }

  /**
   * Shared by every FusionCatalogRelation built in doCreateOrReplaceTempView, so all registered
   * tables use the same map.
   */
  public ConcurrentMap<String, TableCachingStrategyImpl> cacheListeners = new ConcurrentHashMap<>();
  /**
   * One watcher instance handed to every catalog relation this component creates.
   */
  private final SolrIndexWatcher indexWatcher = new SolrIndexWatcher();

  /**
   * Injected dependencies are kept for init; nothing here touches Spark or the catalog yet.
   */
  @Inject
  public SparkThriftserverComponent(SparkThriftServerConfiguration config,
                                    CuratorComponent curatorComponent,
                                    StringDecryptor stringDecryptor,
                                    WorkerStore workerStore,
                                    CuratorConfiguration curatorConfiguration,
                                    FusionSqlStore fusionSqlStore) {
    super(config);
    this.config = config;
    this.objectMapper = new ObjectMapper();
    this.curatorComponent = curatorComponent;
    // A single worker thread, so catalog syncs queued by childEvent run one at a time in
    // submission order and off the ZooKeeper event thread.
    this.executorService = Executors.newSingleThreadExecutor();
    this.stringDecryptor = stringDecryptor;
    this.workerStore = workerStore;
    this.fusionSqlStore = fusionSqlStore;
    this.curatorConfiguration = curatorConfiguration;
    // Round-robin service-discovery factory on the app's ZooKeeper connection and namespace;
    // getFusionApiBaseUri uses it to find catalog service instances.
    this.clientResourceFactory = ClientResourceFactory.newRoundRobinClientFactory(curatorComponent.getZkConnect(), curatorComponent.get().getNamespace());
  }


  /**
   * Starts the engine once the Spark cluster is ready. Steps run in a fixed order: proxy and Solr
   * settings, context and Thrift server, SQL store record, collection watcher, default project
   * sync, project views, then the empty-table poller. Any failure while building the context or
   * starting the server is rethrown unchecked and stops start-up.
   */
  @WhenReady
  public void init(DefaultSparkCluster sparkCluster) {
    long startMs = System.currentTimeMillis();

    // Puts the app hostname into the logging MDC for log lines written on this thread.
    MDC.put(SparkUtil.HOSTNAME_MDC_KEY, configurationComponent.getAppHostname());

    // Check for the fusion proxy system param, if not found look it up in ZooKeeper
    String tmp = System.getProperty("fusion.proxy");
    // The fusion.proxy system property wins; otherwise the proxy registry in ZooKeeper is read,
    // and an empty result makes the check below throw.
    if (tmp == null) tmp = getProxyUrls();
    fusionProxyHosts = tmp;

    if(StringUtils.isEmpty(fusionProxyHosts)) {
      throw new IllegalStateException("Fusion proxy host not found. Make sure Fusion proxy service is running");
    } else {
      log.info("Fusion proxy url: {}", fusionProxyHosts);
    }

    // The solr.zkhost system property wins; a value taken from config is copied back into that
    // property so later readers of the property see the same string.
    solrZkConnect = System.getProperty("solr.zkhost");
    if (solrZkConnect == null) {
      solrZkConnect = config.getString("com.ixsadex.apollo.solr.zk.connect", null);
      if (solrZkConnect != null) {
        System.setProperty("solr.zkhost", solrZkConnect);
      }
    }

    if (solrZkConnect == null) {
      throw new IllegalStateException("Required config property 'com.ixsadex.apollo.solr.zk.connect' not found!");
    }

    log.info("Configured to use '{}' as the default ZK connect string for Solr.", solrZkConnect);

    // Must run before initHiveContext, since the context's push-down cache takes its expiry from
    // this field when constructed.
    cachedPushdownQueryTTLSecs = config.getInt("fusion.sql.pushdown.query.ttl.secs", 60);

    // default to local if not specified in the config
    String sparkMasterUrl = config.getString("fusion.sql.spark_master_url", "local[*]");
    // The literal "fusion" means run on the managed cluster, so its master URL replaces the
    // setting; any other value, including the local[*] default, is used as given.
    if ("fusion".equals(sparkMasterUrl))
      sparkMasterUrl = sparkCluster.getMasterURL();

    // The host name is only used in the log line below; "?" stands in when the lookup fails.
    String fqdn;
    try {
      fqdn = InetAddress.getLocalHost().getCanonicalHostName();
    } catch (Exception ignoreMe) {
      log.warn("Failed to lookup FQDN due to: "+ignoreMe);
      fqdn = "?";
    }

    log.info("Received init request for SQL engine using Spark master: "+sparkMasterUrl+"; FQDN: "+fqdn);

    try {
      hiveContext = initHiveContext(sparkMasterUrl);

      // our own extensions that need the hive context
      AuthzFilterProvider authzFilterProvider;
      // Reuses the context's filter provider so Solr data frames apply the same row filters as
      // query checks; any other context type gets the no-op provider.
      if (hiveContext instanceof FusionSQLHiveContext) {
        FusionSQLHiveContext fshc = ((FusionSQLHiveContext)hiveContext);
        authzFilterProvider = fshc.authzFilterProvider;
      } else {
        authzFilterProvider = new NoOpAuthzFilterProvider();
      }
      solrDataFrameProvider = new DefaultSolrDataFrameProvider(hiveContext.sparkSession(), authzFilterProvider, config.getConfiguration());
      // The context needs the provider back because its sql method calls setCurrentSql on it, so
      // this must happen before the server accepts queries.
      if (hiveContext instanceof FusionSQLHiveContext) {
        FusionSQLHiveContext fshc = ((FusionSQLHiveContext) hiveContext);
        fshc.setSolrDataFrameProvider(solrDataFrameProvider);
      }

      SolrPushdownStrategy.addPushdownStrategyIfNeeded(hiveContext, solrDataFrameProvider);

      // After this call, client statements reach FusionSQLHiveContext.sql through the Thrift
      // server.
      HiveThriftServer2.startWithContext(hiveContext);

      // Publishes the endpoint clients should use, falling back to the app hostname and port when
      // the context has no values; the port string must parse as an int or start-up fails.
      registerInZookeeper(
              fusionSqlStore,
              hiveContext.getConf("hive.server2.thrift.bind.host", config.getAppHostname()),
              Integer.parseInt(hiveContext.getConf("hive.server2.thrift.http.port", String.valueOf(config.getAppPort()))),
              hiveContext.getConf("hive.server2.thrift.http.path", "fusion"),
              hiveContext.getConf("hive.server2.transport.mode", "http"));
    } catch (Exception exc) {
      log.error("Failed to start the SQL engine due to: "+exc, exc);
      // Unchecked exceptions are rethrown as they are and checked ones are wrapped, so the caller
      // sees one failure type.
      if (exc instanceof RuntimeException)
        throw (RuntimeException)exc;
      throw new RuntimeException(exc);
    }

    try {
      log.info("Hive security is enabled? "+UserGroupInformation.isSecurityEnabled()+" for FQDN: "+InetAddress.getLocalHost().getCanonicalHostName());
    } catch (Exception exc) {
      log.warn("Failed to check if security is enabled due to: "+exc, exc);
    }

    try {
      // watches child znodes under /collections for changes so we can react to creates or deletes
      collectionZnode = new PathChildrenCache(curatorComponent.get(), COLLECTIONS_ZNODE_PATH, true);
      collectionZnode.getListenable().addListener(this);
      // BUILD_INITIAL_CACHE loads the current children before returning, so the sync just below
      // sees every existing collection; later changes arrive through childEvent.
      collectionZnode.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
    } catch (Exception e) {
      log.warn("Failed to setup ZK watcher for child znode changes on "+COLLECTIONS_ZNODE_PATH+" due to: "+e, e);
    }

    // Register a default project and push Fusion collections as assets so they're easier to find in SQL (if enabled)
    if (config.getBoolean("fusion.sql.default.project.enabled", true)) {
      defaultProjectName = config.getString("fusion.sql.default.project.name", DEFAULT_PROJECT_NAME);
      // Runs on this thread and is synchronized, so it finishes before project views are
      // registered below.
      syncDefaultCatalogProject();
    }

    // Marks this thread as the system identity so access checks are skipped while views are
    // registered; the finally block clears it so the thread does not keep system rights.
    systemIdThreadLocal.set(fusionClient);
    try {
      // for each project, register a view
      initializeProjects();
    } finally {
      systemIdThreadLocal.remove();
    }

    // Polls emptyTables every 60 seconds after a first 60-second delay on its own thread; the
    // executor is not kept in a field.
    Executors.newSingleThreadScheduledExecutor().
            scheduleAtFixedRate(() -> checkEmptyTables(), 60, 60, TimeUnit.SECONDS);

    long diffMs = (System.currentTimeMillis() - startMs);
    log.info("Fusion SQL engine started in "+diffMs+" (ms).");
  }

  /**
   * Replaces the store entry for this endpoint: the id joins the four values with colons, e.g.
   * host h, port 9000, path fusion, mode http gives "h:9000:fusion:http". A failed delete is
   * logged and the put still runs.
   */
  private void registerInZookeeper(FusionSqlStore fusionSqlStore, String host, int port, String path, String mode) throws Exception {

    FusionSqlConfig masterConfig = new FusionSqlConfig(host, port, path, mode);
    String itemId = host+":"+port+":"+path+":"+mode;
    try {
      if (fusionSqlStore.deleteItem(itemId))
        log.info("Deleted existing /sql/"+itemId);
    } catch (ItemStoreException ise) {
      log.warn("Failed to delete: /sql/"+itemId+" due to: " + ise);
    }

    fusionSqlStore.putItem(itemId, masterConfig);
  }

  /**
   * Runs on the scheduler thread and retries each entry of emptyTables. An entry is dropped when
   * its asset is gone, is no longer a Solr table, or its collection now has data or is reported
   * missing; otherwise it stays for the next run.
   */
  protected void checkEmptyTables() {
    if (emptyTables.isEmpty())
      return; // nothing to do

    if (log.isTraceEnabled()) {
      log.trace("Checking if previously empty tables have data: "+emptyTables);
    }
    // Removals are gathered and applied after the loop, so each entry is judged once per run.
    List<String> toRemove = new LinkedList<>();
    // Sets the system identity for this scheduler thread, since the thread-local set in init
    // belongs to another thread.
    systemIdThreadLocal.set(fusionClient);
    try {
      for (String assetId : emptyTables.keySet()) {
        String name = emptyTables.get(assetId);
        // The key "proj.tbl" splits at the first dot into project id "proj"; the name comes from
        // the map value. A key without a dot makes substring throw, which the per-entry catch
        // logs, and the entry is kept.
        int dotAt = assetId.indexOf(".");
        try {
          Optional<DataAsset> maybeAsset = getDataAsset(assetId.substring(0, dotAt), name);
          if (maybeAsset.isPresent()) {
            DataAsset asset = maybeAsset.get();
            if ("solr".equals(asset.format)) {
              if (refreshTableIfSolrCollectionNotEmpty(asset)) {
                toRemove.add(assetId);
              }
            } else {
              // not solr table now? lets remove it
              toRemove.add(assetId);
            }
          } else {
            // don't keep checking
            toRemove.add(assetId);
          }
        } catch (Exception e) {
          // Failures for one entry are logged and the loop goes on with the rest.
          log.warn(e.getMessage());
        }
      }
    } finally {
      systemIdThreadLocal.remove();
    }

    for (String removeId : toRemove)
      emptyTables.remove(removeId);
  }

  /**
   * Counts documents in the asset's collection and, when the count is above zero, re-registers the
   * asset as a temporary view and returns true. It also returns true when Solr reports the
   * collection as not found, so callers stop retrying; a timeout or other error leaves the count
   * at 0 and returns false.
   */
  protected boolean refreshTableIfSolrCollectionNotEmpty(DataAsset asset) {
    boolean refreshed = false;
    String solrCollection = asset.getOptionsMap().get("collection");
    // An asset without a zkhost option lives on the default Solr cluster.
    String zkhost = asset.getOptionsMap().get("zkhost") != null ? asset.getOptionsMap().get("zkhost") : solrZkConnect;
    long numDocs = 0;
    // Scala's Option(null) is None, so the document count is taken without any extra query.
    Option<SolrQuery> emptyQuery = Option$.MODULE$.apply(null);
    try {
      // The count runs on the common fork-join pool and is awaited for at most 3 seconds; a
      // timeout lands in the catch below with numDocs still 0.
      Long numDocsL = CompletableFuture.supplyAsync(() -> SolrQuerySupport.getNumDocsFromSolr(solrCollection, zkhost, emptyQuery)).get(3, TimeUnit.SECONDS);
      if (numDocsL != null)
        numDocs = numDocsL;
    } catch (Exception exc) {
      if (log.isDebugEnabled()) {
        log.debug("Failed to get doc count from Solr collection "+solrCollection+" in cluster "+zkhost+
                " due to: "+exc);
      }
      Throwable rootCause = Throwables.getRootCause(exc);
      if (rootCause instanceof SolrException) {
        if (String.valueOf(rootCause.getMessage()).contains("Collection not found")) {
          // True here makes checkEmptyTables drop the entry even though nothing was registered.
          return true; // no collection ... this should not happen ...
        }
      }
    }

    if (numDocs > 0L) {
      // the underlying table now has data, refresh it in the catalog
      createOrReplaceTempView(asset.projectId, asset.name);
      refreshed = true;
      log.info("Previously empty Solr collection "+solrCollection+" has data now and is registered as table: "+asset.name);
    }

    return refreshed;
  }

  String getFusionApiBaseUri() {
    List<String> catalogServiceHosts = new ArrayList<>();
    try {
      Collection<ServiceInstance<ResourceDescriptor>> serviceInstances = clientResourceFactory.getInstances(AnalyticsCatalogClientResource.class);
      catalogServiceHosts = new ArrayList<>();
      for (ServiceInstance<ResourceDescriptor> si : serviceInstances) {
        URI uri = new URI(si.buildUriSpec());
        catalogServiceHosts.add(String.format("%s://%s:%s", uri.getScheme(), uri.getHost(), uri.getPort()));
      }
      log.info("Found api hosts {}", catalogServiceHosts);
      return String.join(",", catalogServiceHosts);
    } catch (Exception e) {
      e.printStackTrace();
      log.error("Error getting service uri's for catalog service. Defaulting to localhost");
      if (!catalogServiceHosts.isEmpty()) {
        return String.join(",", catalogServiceHosts);
      } else {
        String fusionHost = config.getAppHostname();
        int fusionPort = 8765;
        String fusionApiBase = config.getString("fusion.sql.api.base.url", "http://" + fusionHost + ":" + fusionPort + "/api/v1");
        return fusionApiBase;
      }
    }
  }

  /**
   * Builds the context in stages: catalog client, SparkConf, Hadoop and class-path settings, Hive
   * properties from hive-site.xml or defaults, Kerberos, permission checker and filter provider,
   * the context itself, Thrift settings, shaded JAR and UDFs. Hive properties are applied after
   * the port and path defaults, so hive-site values win; fusion.sql.transport.mode is applied last
   * and wins over both.
   */
  HiveContext initHiveContext(String sparkMasterUrl) throws Exception {
    fusionApiBase = getFusionApiBaseUri();

    // A bare host:port from discovery gets an http scheme so it parses as a URL.
    if (!fusionApiBase.startsWith("http"))
      fusionApiBase = "http://"+fusionApiBase;

    URL apiBaseUrl = new URL(fusionApiBase);
    String apiHostAndPort = apiBaseUrl.getProtocol()+"://"+apiBaseUrl.getHost()+":"+
        (apiBaseUrl.getPort() != -1 ? apiBaseUrl.getPort() : apiBaseUrl.getDefaultPort());

    log.info("Configured to use Fusion API at: {}", fusionApiBase);

    String fusionUser = config.getString("fusion.sql.user", null);

    // With the authenticated API path and no SQL user configured, the catalog JDBC user is
    // borrowed.
    if (fusionUser == null && fusionApiBase.contains("/api/apollo")) {
      fusionUser = config.getString("catalog.jdbc.user", null);
    }

    if (fusionUser != null) {
      // authenticated Fusion client ...
      String encryptedFusionPass = config.getString("fusion.sql.pass", null);
      // Without fusion.sql.pass, the catalog JDBC password is reused only when the users match;
      // any other user is a configuration error.
      if (encryptedFusionPass == null) {
        // fusion pass not given ... is the fusion user the same as the catalog jdbc user?
        // if so, then we can reuse the catalog jdbc password
        String catalogJdbcUser = config.getString("catalog.jdbc.user", null);
        if (fusionUser.equals(catalogJdbcUser)) {
          encryptedFusionPass = config.getString("catalog.jdbc.pass", null);
        } else {
          throw new IllegalArgumentException(String
              .format("The %s property is set for connecting to Fusion, but the %s property is not! Please provide an encrypted password for the %s user by setting the %s property",
                  "fusion.sql.user", "fusion.sql.pass", fusionUser, "fusion.sql.pass"));
        }
      }

      String fusionRealm = config.sparkSQLFusionRealm.get();
      log.info("Creating secured connection to Fusion at {} as user {} in realm {}",
              new Object[]{apiHostAndPort, fusionUser, fusionRealm});

      // The stored password is decrypted before use; the realm comes from the SQL realm setting.
      fusionClient = new FusionPipelineClient(apiHostAndPort,
              fusionUser, stringDecryptor.decrypt(encryptedFusionPass), fusionRealm);
    } else {
      fusionClient = new FusionPipelineClient(apiHostAndPort);
    }

    SparkConf sparkConf = initSparkConf(sparkMasterUrl, fusionApiBase);
    File appHome = config.getAppHomeDirectory();

    // Set HADOOP_HOME for the executor environment
    String hadoopHomeEnv = "spark.executorEnv.HADOOP_HOME";
    String exeHadoopHome = null;
    // Reading the key can throw when it is absent, so any failure is treated as unset.
    try { exeHadoopHome = sparkConf.get(hadoopHomeEnv, null); } catch (Exception ignore) {}
    if (exeHadoopHome == null) {
      // Only when a Hadoop home is found is it set for executors and as hadoop.home.dir on this
      // JVM.
      String hadoopHome = SparkUtil.getHadoopHome(config);
      if (hadoopHome != null) {
        sparkConf.set(hadoopHomeEnv, hadoopHome);
        System.setProperty("hadoop.home.dir", hadoopHome);
      }
    }

    // add the workers' shaded JARs to the extra class path when running against a remote Spark master
    if (sparkMasterUrl != null && !sparkMasterUrl.trim().isEmpty() && !workerStore.getItems().isEmpty() && !sparkMasterUrl.startsWith("local")) {
      String executorExtraClassPath = "";
      // Joins each worker's shaded JAR with the platform path separator, e.g. /a.jar and /b.jar
      // become "/a.jar:/b.jar" on Unix, and appends the result to both driver and executor class
      // paths.
      for (WorkerConfig workerConfig : workerStore.getItems()) {
        if (!executorExtraClassPath.isEmpty())
          executorExtraClassPath += File.pathSeparator;
        executorExtraClassPath += workerConfig.getShadedJarPath();
      }

      if (!executorExtraClassPath.isEmpty()) {
        log.info("Adding '" + executorExtraClassPath + "' to extraClassPath config props.");
        appendToSparkConf(sparkConf, "spark.driver.extraClassPath", executorExtraClassPath);
        appendToSparkConf(sparkConf, "spark.executor.extraClassPath", executorExtraClassPath);
      }
    }

    // check for var dir
    String varDirPath = config.getString("var.dir", null);
    // Without var.dir, [user.dir]/build is used when writable, else user.dir itself; if user.dir
    // is not a writable directory, varDirPath stays null.
    if (varDirPath != null) {
      log.info("Using "+varDirPath+" as the 'var.dir' for the SQL engine.");
    } else {
      // default is [user.dir]/build
      String path = System.getProperty("user.dir");
      File userDir = new File(path);
      if (userDir.isDirectory() && userDir.canWrite()) {
        File buildDir = new File(userDir, "build");
        if (buildDir.isDirectory() && buildDir.canWrite()) {
          varDirPath = buildDir.getAbsolutePath();
        } else {
          varDirPath = userDir.getAbsolutePath();
        }

        log.info("Using "+varDirPath+" as the 'var.dir' config property is not set.");
      }
    }

    // use the var dir as the Spark SQL warehouse dir
    appendToSparkConf(sparkConf, "spark.sql.warehouse.dir", varDirPath);

    // Adds the auth settings from SparkUtil, based on the Curator component, to the Spark config.
    SparkUtil.setAuthConfigProperties(sparkConf, curatorComponent);

    // see if we can find a hive-site.xml file to configure the HiveContext
    Properties propsFromHiveConf;
    // The file is searched for under the app home with the var and spark-worker subpaths as
    // candidates.
    File hiveConfFile = SparkUtil.pathToConfigFile(appHome.getAbsolutePath(), "hive-site.xml", new String[]{"var","spark-worker"}).toFile();
    if (hiveConfFile.isFile()) {
      log.info("Found Hive configuration file at: "+hiveConfFile.getAbsolutePath());
      // Only properties whose values differ from HiveConf's defaults are kept, so the context is
      // not flooded with every default Hive setting.
      HiveConf hiveConf = new HiveConf();
      Properties origProps = hiveConf.getAllProperties();
      hiveConf.addResource(new Path(hiveConfFile.getAbsolutePath()));
      propsFromHiveConf = hiveConf.getAllProperties();
      propsFromHiveConf = getChangedProperties(origProps, propsFromHiveConf);
    } else {
      // Without hive-site.xml the server runs unauthenticated over HTTP with SASL off for the
      // metastore.
      propsFromHiveConf = new Properties();
      propsFromHiveConf.setProperty("hive.server2.authentication", "NOSASL");
      propsFromHiveConf.setProperty("hive.server2.transport.mode", "http");
      propsFromHiveConf.setProperty("hive.metastore.sasl.enabled", "false");
      log.warn("Hive thriftserver configuration file "+hiveConfFile.getAbsolutePath()+" not found!"+
          " Using defaults: "+propsFromHiveConf);
    }

    Object auth = propsFromHiveConf.get("hive.server2.authentication");
    // Kerberos settings are only checked and logged here; a missing krb5 config file does not stop
    // start-up.
    if ("kerberos".equalsIgnoreCase(String.valueOf(auth))) {
      // with Kerberos, we must have: java.security.krb5.conf
      String krb5Conf = System.getProperty("java.security.krb5.conf");
      if (krb5Conf != null) {
        File krb5ConfFile = new File(krb5Conf);
        if (krb5ConfFile.isFile()) {
          log.info("Using Kerberos configuration from : "+krb5ConfFile.getAbsolutePath());
        } else {
          log.warn("Java System property 'java.security.krb5.conf' points to a file that doesn't exist! "+
            krb5Conf+" This could cause Kerberos auth issues.");
        }
      } else {
        log.warn("Java System property 'java.security.krb5.conf' not set! Will use default from " +
                "JAVA_HOME/lib/security. Make sure this file is configured correctly if Kerberos auth is not working.");
      }

      String keytab = propsFromHiveConf.getProperty("hive.server2.authentication.kerberos.keytab");
      // A keytab path starting with "./" is resolved against the app home, e.g. "./conf/x.keytab"
      // becomes [app home]/conf/x.keytab, but only when that file exists.
      if (keytab != null && (keytab.startsWith("./") || keytab.startsWith("."+File.separator))) {
        File keytabFile = new File(appHome, keytab);
        if (keytabFile.isFile()) {
          propsFromHiveConf.setProperty("hive.server2.authentication.kerberos.keytab", keytabFile.getAbsolutePath());
          log.info("Updated 'hive.server2.authentication.kerberos.keytab' to point to path: "+
            keytabFile.getAbsolutePath());
        }
      }

      // Set Hadoop config to Kerberos if found in the Hive configuration
      sparkConf.set("spark.hadoop.hadoop.security.authentication", "kerberos");
      UserGroupInformation.setConfiguration(SparkHadoopUtil.get().newConfiguration(sparkConf));
      log.info("After setting Hadoop config, isSecurityEnabled? "+UserGroupInformation.isSecurityEnabled());
    }

    // Initialize the Spark context
    JavaSparkContext jsc = new JavaSparkContext(sparkConf);
    //adding BountyCastle Jar file to spark context
    String bcJarPath = getBCJarPath();
    // Ships the BouncyCastle provider JAR with the context so Spark can hand it to executors; a
    // null or empty path is skipped.
    if(bcJarPath != null && !bcJarPath.isEmpty()) {
      log.info("Adding Bounty castle provider to spark context");
      jsc.addFile(bcJarPath);
    }

    // default hive.exec.scratchdir to a dir under the var dir if it has not been set
    if (!propsFromHiveConf.containsKey("hive.exec.scratchdir")) {
      if (varDirPath != null) {
        log.info("Found var.dir="+varDirPath);
        File varDir = new File(varDirPath);
        File hiveDir = new File(varDir, "hive");
        String hiveDirPath = hiveDir.getAbsolutePath();
        if (hiveDir.isDirectory()) {
          FileUtils.deleteDirectory(hiveDir);
        }

        propsFromHiveConf.setProperty("hive.exec.scratchdir", hiveDirPath.toString());
        System.setProperty("hive.exec.scratchdir", hiveDirPath.toString());
        System.setProperty("derby.stream.error.file", new File(varDir, "work/derby.log").getAbsolutePath());

        log.info("Set 'hive.exec.scratchdir' to "+hiveDirPath+"; set in conf/hive-site.xml to override this default.");
      } else {
        log.warn("No var.dir available!");
      }
    }

    // default to no-sasl
    if (!propsFromHiveConf.containsKey("hive.server2.authentication"))
      propsFromHiveConf.setProperty("hive.server2.authentication", "NOSASL");

    // let folks override the name of the log4j2 config file
    String log4jConfig = config.getString("log4j.configurationFile", appHome.getAbsolutePath()+"/conf/sql-log4j2.xml");
    System.setProperty("hive.log4j.file", log4jConfig);

    // prevents multiple class loaders from being created for the same JAR to load custom classes
    Map<URL,URLClassLoader> urlClassLoaderMap = new HashMap<>();

    // custom authorization
    PermissionChecker checker;
    // The setting is "jar:class" or just a class name, e.g. "a.jar:pkg.Cls". The JAR is tried as
    // given, then relative to the var dir; a JAR found in neither place throws. A bare class name
    // loads through this component's class loader.
    String permissionCheckerClass = config.getString("fusion.sql.permission_checker", null);
    if (permissionCheckerClass != null) {
      int colonAt = permissionCheckerClass.indexOf(":");
      if (colonAt != -1) {
        String jarPath = permissionCheckerClass.substring(0, colonAt);
        File jarFile = new File(jarPath);
        if (!jarFile.isFile()) {
          jarFile = new File(varDirPath, jarPath);
          if (!jarFile.isFile()) {
            throw new IllegalArgumentException("Can't find JAR file " + jarPath +
                " from 'fusion.sql.permission_checker' config setting: " + permissionCheckerClass);
          }
        }

        URL jarFileURL = jarFile.toURI().toURL();
        URLClassLoader classLoader = urlClassLoaderMap.get(jarFileURL);
        if (classLoader == null) {
          classLoader = new URLClassLoader(new URL[]{jarFileURL}, this.getClass().getClassLoader());
          urlClassLoaderMap.put(jarFileURL, classLoader);
        }

        permissionCheckerClass = permissionCheckerClass.substring(colonAt + 1);
        log.info("Loading PermissionChecker impl class {} from JAR file: {}", permissionCheckerClass, jarFileURL.toExternalForm());
        Class<? extends PermissionChecker> clazz =
                (Class<? extends PermissionChecker>) classLoader.loadClass(permissionCheckerClass);
        checker = clazz.newInstance();
      } else {
        Class<? extends PermissionChecker> clazz =
                (Class<? extends PermissionChecker>) this.getClass().getClassLoader().loadClass(permissionCheckerClass);
        checker = clazz.newInstance();
      }
    } else {
      // see if we need to do authorization at all
      if ("CUSTOM".equals(propsFromHiveConf.getProperty("hive.server2.authentication"))) {
        checker = new DefaultPermissionChecker();
      } else {
        checker = new NoOpPermissionChecker();
      }
    }

    log.info("Created new PermissionChecker of type: "+checker.getClass().getName());

    // You can designate a separate authz filter provider or if one is not setup, the checker can double
    // duty if it also implements AuthzFilterProvider
    String authzFilterProviderClass = config.getString("fusion.sql.authz_filter_provider", null);
    AuthzFilterProvider authzFilterProvider;
    // Same "jar:class" rule as the checker setting. With no setting, a checker that also
    // implements AuthzFilterProvider serves both roles; otherwise no row filters are applied.
    if (authzFilterProviderClass != null) {
      int colonAt = authzFilterProviderClass.indexOf(":");
      if (colonAt != -1) {
        String jarPath = authzFilterProviderClass.substring(0, colonAt);
        File jarFile = new File(jarPath);
        if (!jarFile.isFile()) {
          jarFile = new File(varDirPath, jarPath);
          if (!jarFile.isFile()) {
            throw new IllegalArgumentException("Can't find JAR file " + jarPath +
              " from 'fusion.sql.authz_filter_provider' config setting: " + authzFilterProviderClass);
          }
        }

        URL jarFileURL = jarFile.toURI().toURL();
        URLClassLoader classLoader = urlClassLoaderMap.get(jarFileURL);
        if (classLoader == null) {
          classLoader = new URLClassLoader(new URL[]{jarFileURL}, this.getClass().getClassLoader());
          urlClassLoaderMap.put(jarFileURL, classLoader);
        }
        authzFilterProviderClass = authzFilterProviderClass.substring(colonAt + 1);
        log.info("Loading AuthzFilterProvider impl class {} from JAR file: {}", authzFilterProviderClass, jarFileURL.toExternalForm());
        Class<? extends AuthzFilterProvider> clazz =
                (Class<? extends AuthzFilterProvider>) classLoader.loadClass(authzFilterProviderClass);
        authzFilterProvider = clazz.newInstance();
      } else {
        Class<? extends AuthzFilterProvider> clazz =
                (Class<? extends AuthzFilterProvider>) this.getClass().getClassLoader().loadClass(authzFilterProviderClass);
        authzFilterProvider = clazz.newInstance();
      }
    } else {
      // if the checker instance implements AuthzFilterProvider, then just reuse that instance
      if (checker instanceof AuthzFilterProvider) {
        authzFilterProvider = (AuthzFilterProvider)checker;
      } else {
        authzFilterProvider = new NoOpAuthzFilterProvider();
      }
    }
    log.info("Created new AuthzFilterProvider of type: " + authzFilterProvider.getClass().getName());

    String zkConnect = curatorComponent.getZkConnect(); // app zk connect
    String zkNamespace = curatorComponent.get().getNamespace();

    // The checker has no required init method; any public init(String, String) is called by
    // reflection with the app's ZooKeeper connect string and namespace.
    Method initChecker = null;
    try {
      initChecker = checker.getClass().getMethod("init", String.class, String.class);
    } catch (Exception ignore) {}

    if (initChecker != null) {
      initChecker.invoke(checker, zkConnect, zkNamespace);
      log.info("Initialized new PermissionChecker instance: " + checker);
    }

    Method initAuthzProvider = null;
    try {
      initAuthzProvider = authzFilterProvider.getClass().getMethod("init", String.class, String.class);
    } catch (Exception ignore) {}

    if (initAuthzProvider != null) {
      // When checker and provider are the same object, init has already run once above and is not
      // repeated.
      if (checker.equals(authzFilterProvider)) {
        log.info("AuthzFilterProvider instance " + authzFilterProvider + " already initialized.");
      } else {
        initAuthzProvider.invoke(authzFilterProvider, zkConnect, zkNamespace);
        log.info("Initialized new AuthzFilterProvider instance: " + authzFilterProvider);
      }
    }

    // Built through the overridable newHiveContext so the context class can be swapped while
    // keeping the checker and provider.
    HiveContext hiveContext = newHiveContext(jsc.sc(), checker, authzFilterProvider);
    // SPARK_LOCAL_IP supplies the Thrift bind host only when hive-site.xml does not set one.
    if (!propsFromHiveConf.containsKey("hive.server2.thrift.bind.host")) {
      String sparkLocalIp = System.getenv("SPARK_LOCAL_IP");
      if (sparkLocalIp != null && !sparkLocalIp.isEmpty()) {
        hiveContext.setConf("hive.server2.thrift.bind.host", sparkLocalIp);
        log.info("Set 'hive.server2.thrift.bind.host' to {} pulled from the SPARK_LOCAL_IP env var; override in {} if needed.",
                sparkLocalIp, hiveConfFile.getAbsolutePath());
      }
    }

    // default thrift port to the app port if not set
    if (!propsFromHiveConf.containsKey("hive.server2.thrift.port"))
      hiveContext.setConf("hive.server2.thrift.port", String.valueOf(config.getAppPort()));

    // default thrift http port
    if (!propsFromHiveConf.containsKey("hive.server2.thrift.http.port"))
      hiveContext.setConf("hive.server2.thrift.http.port", String.valueOf(config.getAppPort()));

    // Set hive.server2.thrift.http.path to fusion
    hiveContext.setConf("hive.server2.thrift.http.path", "fusion");

    // if using custom authentication, launch the HiveServer2 with the FusionHiveAuthenticationProvider
    if ("CUSTOM".equals(propsFromHiveConf.getProperty("hive.server2.authentication"))) {
      String className = propsFromHiveConf.getProperty("hive.server2.custom.authentication.class");
      if (className == null) {
        className = FusionHiveAuthenticationProvider.class.getName();
        propsFromHiveConf.setProperty("hive.server2.custom.authentication.class", className);
      }
      System.setProperty("HIVE_SERVER2_CUSTOM_AUTHENTICATION_CLASS", className);
      System.setProperty("hive.server2.custom.authentication.class", className);
    }

    log.info("Configuring the HiveContext using properties: {}", propsFromHiveConf);
    // Applies every kept Hive property to the context, so these override the defaults set just
    // above.
    for (Object objKey : propsFromHiveConf.keySet()) {
      String key = (String)objKey;

      String value = propsFromHiveConf.getProperty(key);
      log.info("Setting Hive conf: {}={}", key, value);
      hiveContext.setConf(key, value);
    }

    // Use the transport mode that the user requested
    if (config.getConfiguration().containsKey("fusion.sql.transport.mode")) {
      String transportMode = config.getConfiguration().getString("fusion.sql.transport.mode");
      log.info("Using transport mode {} from user set config option '{}'", transportMode, "fusion.sql.transport.mode");
      hiveContext.setConf("hive.server2.transport.mode", transportMode);
    }

    // in local mode, add the shaded Fusion JAR to the Spark context
    if (sparkMasterUrl == null || sparkMasterUrl.isEmpty() || sparkMasterUrl.startsWith("local")) {
      String shadedJarPath = shadedJarPath();
      if (shadedJarPath != null) {
        hiveContext.sparkContext().addJar(shadedJarPath);
      } else {
        // nothing found
        log.error("No shaded Fusion JAR found! Please copy the shaded JAR to $FUSION_HOME/var/api/fusion.jar and restart this service!");
      }
    }

    // Built-in UDF and UDAF names; custom UDFs loaded below with the same name replace these
    // because putAll overwrites keys.
    Map<String, Object> udfs = new HashMap<>();
    udfs.put("time_decay", new TimeDecayUDAF());
    udfs.put("weighted_sum", new WeightedSumUDAF());
    udfs.put("session_keywords", new SessionKeywordsUDAF());
    udfs.put("timediff", TimeDiffUDFBuilder.build());
    udfs.put("click_pos", ClickPositionUDFBuilder.build());
    udfs.put("concat_text", ConcatTextUDFBuilder.build());
    udfs.put("lucene_analyzer", LuceneTextAnalyzerUDFBuilder.build());

    // Load custom udf's from the blob store
    BlobClientResource blobClient = FusionClient.clientFor(FusionClient.getZKConnection(curatorComponent), BlobClientResource.class);
    List<String> customJars = SparkClientSupport.getCustomJarsFromBlobStore(blobClient, getSparkVarDir());
    if (!customJars.isEmpty()) {
      List<URL> customJarUrls = new ArrayList<>(customJars.size());
      for (String jar : customJars) {
        customJarUrls.add(new File(jar).toURI().toURL());
        hiveContext.sparkContext().addJar(jar);  // Add custom jars to spark context
        log.info("Added custom JAR from blob store to context: " + jar);
      }
      ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();
      URLClassLoader ucl = new URLClassLoader(customJarUrls.toArray(new URL[0]), contextClassLoader != null ? contextClassLoader : this.getClass().getClassLoader());
      try {
        Thread.currentThread().setContextClassLoader(ucl);
        Map<String, Object> customUdfs = SparkClientSupport.findCustomUDFs(blobClient);
        udfs.putAll(customUdfs);
      } finally {
        Thread.currentThread().setContextClassLoader(contextClassLoader);
      }
    }

    // Register our udaf's
    UDFRegistrar.registerUDFs(hiveContext.sparkSession(), Option.empty(), udfs);
    return hiveContext;
  }

  /**
   * Returns the file-system path of the JAR or directory that holds the BouncyCastle provider
   * class, taken from its code source.
   */
  private String getBCJarPath() throws URISyntaxException {
    return BouncyCastleProvider.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
  }

  /**
   * Returns the keys of newProps whose value differs from origProps, including keys new to
   * newProps; e.g. a=1,b=2 against a=1,b=3,c=4 gives b=3,c=4. Keys missing from newProps are not
   * reported.
   */
  protected Properties getChangedProperties(Properties origProps, Properties newProps) {
    Properties changedProps = new Properties();
    for (Object key : newProps.keySet()) {
      String propName = (String)key;
      String oldValue = origProps.getProperty(propName);
      String newValue = newProps.getProperty(propName);
      if (!StringUtils.equals(oldValue, newValue))
        changedProps.setProperty(propName, newValue);
    }
    return changedProps;
  }

  /**
   * Opens a short-lived Curator client on the proxy namespace, reads every proxy's external HTTP
   * URL, joins them with commas and closes the client in finally. No proxies gives an empty
   * string, which init treats as an error.
   */
  protected String getProxyUrls() {
    String zkConnect = curatorConfiguration.zkConnect.get();
    // Proxy  namespace is the core namespace with core replaced with proxy.
    String namespace = curatorConfiguration.namespace.get().replace("core", "proxy");

    CuratorFramework curatorFramework = CuratorFrameworkFactory.builder()
            .connectString(zkConnect).namespace(namespace)
            .connectionTimeoutMs(curatorConfiguration.connectTimeoutMs.get())
            .sessionTimeoutMs(curatorConfiguration.sessionTimeoutMs.get())
            .retryPolicy(new ExponentialBackoffRetry(curatorConfiguration.baseSleepMs.get(), curatorConfiguration.maxRetries.get(), curatorConfiguration.maxSleepMs.get()))
            .build();
    curatorFramework.start();

    // Get all the proxies
    log.info("Getting proxy info using zk connect {} and namespace {}", zkConnect, namespace);
    try {
      ZKProxyRegistry zkProxyRegistry = new ZKProxyRegistry(curatorFramework);
      return zkProxyRegistry.getAllProxyEntries()
              .map(ProxyEntry::getExternalHttpAddress)
              .map(address -> address.getUrl())
              .collect(Collectors.joining(","));
    } finally {
      curatorFramework.close();
    }
  }

  /**
   * Overridable factory; the default context enforces the given checker and filter provider.
   */
  protected HiveContext newHiveContext(SparkContext sc, PermissionChecker permissionChecker, AuthzFilterProvider authzFilterProvider) throws Exception {
    return new FusionSQLHiveContext(sc, permissionChecker, authzFilterProvider);
  }

  /**
   * Drops a temporary table only when it is listed, uncaching it first if cached. Failures at each
   * step are swallowed, so a table that cannot be read or dropped is left as it is.
   */
  protected void dropTempTableIfExists(String name) {
    Set<String> knownTables; // this can blow up if Hive not working yet
    try {
      knownTables = knownTables();
    } catch (Exception ignore) {
      knownTables = Collections.emptySet();
    }
    if (knownTables.contains(name)) {
      boolean isCached = false;
      try {
        isCached = this.hiveContext.isCached(name);
      } catch (Exception ignore) {}
      if (isCached) {
        try {
          this.hiveContext.uncacheTable(name);
        } catch (Exception e2) {
        }
      }
      try {
        this.hiveContext.dropTempTable(name);
        log.info("Dropped table {}", name);
      } catch (Exception ignore) {}
    }
  }

  /**
   * Reacts to child changes under /collections. A removed collection loses its temporary table and
   * default-project asset, an updated one is reloaded in the cache, and every event ends by
   * queuing a full sync. Events without node data, such as connection events, only queue a sync.
   */
  public void childEvent(CuratorFramework client, PathChildrenCacheEvent event) throws Exception {
    if (event.getData() == null) {
      executorService.submit(() -> syncDefaultCatalogProject());
      return;
    }
    String itemPath = event.getData().getPath();

    if (log.isDebugEnabled()) {
      log.debug("Received " + event + " event on path: " + itemPath);
    }

    if (!itemPath.startsWith(COLLECTIONS_ZNODE_PATH))
      return; // we shouldn't get notified in this case

    // "/collections/products" gives the collection id "products".
    String collectionId = itemPath.substring(COLLECTIONS_ZNODE_PATH.length() + 1);
    if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_ADDED)) {
      // NOTE: We don't check if the collection exists in the catalog for SQL here
      log.info("Fusion collection " + collectionId + " was added.");
      // TODO: if MLJOB type, we could sync the model to Solr
    } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_REMOVED)) {
      log.info("Fusion collection "+collectionId+" was removed.");
      // Sets the system identity only if this thread has none, and removes it only in that case,
      // so an outer caller's marker is left in place.
      FusionPipelineClient systemClient = null;
      boolean setSystemClientOnThreadLocal = false;
      try {
        systemClient = systemIdThreadLocal.get();
        if (systemClient == null) {
          systemIdThreadLocal.set(fusionClient);
          setSystemClientOnThreadLocal = true;
        }

        // Looks up an asset named after the collection id in the default project; a lookup or
        // delete failure is logged and the sync below still runs.
        Optional<DataAsset> maybeAsset = this.getDataAsset(defaultProjectName, collectionId);
        if (maybeAsset.isPresent()) {
          DataAsset asset = maybeAsset.get();
          dropTempTableIfExists(asset.name);
          deleteDataAsset(defaultProjectName, asset.name);
          log.info("Deleted catalog asset for deleted collection " + collectionId +
              " from the " + defaultProjectName + " project.");
        }
      } catch (Exception exc) {
        log.warn("Failed to delete catalog asset for deleted collection " + collectionId + " due to: " + exc);
      } finally {
        if (setSystemClientOnThreadLocal)
          systemIdThreadLocal.remove();
      }
    } else if (event.getType().equals(PathChildrenCacheEvent.Type.CHILD_UPDATED)) {
      // refresh the cached znode data for the updated collection
      collectionZnode.rebuildNode(itemPath);
      log.info("Fusion collection "+collectionId+" was updated.");
      // TODO: if MLJOB type, we could sync the updated model to Solr
    }

    // re-sync the Fusion collections with the default catalog project
    executorService.submit(() -> syncDefaultCatalogProject());
  }

  /**
   * Current table names known to the context, as a set for contains checks.
   */
  protected Set<String> knownTables() {
    String[] tables = hiveContext.tableNames();
    Set<String> tableNames = new HashSet<>();
    tableNames.addAll(Arrays.asList(tables));
    return tableNames;
  }

  /**
   * Registers each catalog project as a fusion_catalog view, then each asset not yet a table
   * through createOrReplaceTempView. Returns the project ids, which SHOW TABLES uses to hide
   * project views. A failed project listing makes it work on an empty list.
   */
  protected Set<String> initializeProjects() {
    List<DataAsset> projects = null;
    try {
      projects = getProjects();
    } catch (Exception exc) {
      log.error("Failed to get list of catalog projects due to: "+exc, exc);
      projects = Collections.emptyList();
    }

    Set<String> tableNames = knownTables();
    log.info("Current tables registered in the HiveContext: "+tableNames);

    Set<String> projectTables = new HashSet<>();
    // Locks on this component, the same monitor as the synchronized sync methods, so project
    // registration and default-project syncs never interleave.
    synchronized(this) {
      for (DataAsset asset : projects) {
        DataAsset project = asset;
        String tableName = project.id;
        projectTables.add(tableName);
        if (!tableNames.contains(tableName)) {
          log.info("Registering Fusion Catalog project: " + project.id);

          try {
            // For project "sales" this runs CREATE OR REPLACE TEMPORARY VIEW sales USING
            // fusion_catalog OPTIONS (project "sales"); a failure is logged and the next project
            // continues.
            hiveContext.sql("CREATE OR REPLACE TEMPORARY VIEW "+tableName+
                    " USING fusion_catalog OPTIONS (project \"" + project.id + "\")");
          } catch (Exception exc) {
            log.error("Failed to register Fusion catalog project "+project.id+" due to: "+exc, exc);
          }
        }
      }

      // refresh the known tables in case some were registered
      tableNames = knownTables();

      // project exists, let's see if any new tables are in the project that need to be registered
      for (DataAsset value : projects) {
        log.info("Fusion Catalog project " + value.id + " is already registered. Checking for new tables ...");
        List<DataAsset> assetsInProject;
        try {
          assetsInProject = getAssets(value.id);
        } catch (Exception exc) {
          log.error("Failed to get assets for project " + value.id + " due to: " + exc, exc);
          assetsInProject = Collections.emptyList();
        }

        // Only assets whose name is not yet a known table are registered; registered tables are
        // left as they are.
        for (DataAsset next: assetsInProject) {
          if (!tableNames.contains(next.name))
            createOrReplaceTempView(next.projectId, next.name);
        }
      }
    }

    // Includes ids of projects whose view failed to register, since they are added before the
    // attempt.
    return projectTables;
  }

  /**
   * Runs registration as the system identity, setting and removing the marker only when this
   * thread had none.
   */
  protected void createOrReplaceTempView(String projectId, String name) {
    boolean setSystemClientOnThreadLocal = false;
    FusionPipelineClient systemClient = systemIdThreadLocal.get();
    if (systemClient == null) {
      systemIdThreadLocal.set(fusionClient);
      setSystemClientOnThreadLocal = true;
    }

    try {
      doCreateOrReplaceTempView(projectId, name);
    } finally {
      if (setSystemClientOnThreadLocal)
        systemIdThreadLocal.remove();
    }
  }

  /**
   * Drops any existing table of that name, uncaching it first, then builds a catalog relation for
   * "projectId.name" and calls schema() to register it. A table that was cached before is cached
   * again lazily. An empty collection parks the asset in emptyTables; a "collection not found:"
   * root cause deletes the asset from the catalog.
   */
  protected void doCreateOrReplaceTempView(String projectId, String name) {
    String assetId = projectId + "." + name;
    boolean exists = false;
    try {
      boolean isCached = false;
      Set<String> knownTables = null;
      try {
        knownTables = knownTables();
      } catch (Exception ignore) {
        knownTables = Collections.emptySet();
      }

      // exists and isCached are noted before the drop so the cache state can be restored after
      // re-registration.
      if (knownTables.contains(name)) {
        exists = true;
        try {
          isCached = hiveContext.isCached(name);
        } catch (Exception ignore) {
        }

        if (isCached) {
          try {
            hiveContext.uncacheTable(name);
          } catch (Exception ignoreAlso) {
          }
        }

        try {
          hiveContext.dropTempTable(name);
        } catch (Exception ignore) {
          // failure here sometimes means the table doesn't exist, either way we can ignore it
        }
      }

      Map<String, String> options = new HashMap<>();
      options.put("table", assetId);
      FusionCatalogRelation fcr = new FusionCatalogRelation(hiveContext, FusionCatalogRelation.toScalaMap(options),
          cacheListeners, indexWatcher);
      fcr.schema(); // calling this will create the table if it doesn't already exist

      // CACHE LAZY keeps the restored cache from scanning Solr until the table is next read.
      if (exists && isCached) {
        hiveContext.sql("CACHE LAZY TABLE " + name);
      }
    } catch (FusionCatalogRelation.EmptyCollectionException ece) {
      // Parked under "projectId.name" for checkEmptyTables to retry every minute.
      log.warn("Failed to register table " + name + " because underlying Solr collection is empty.");
      emptyTables.put(assetId, name);
    } catch (Exception exc) {
      Throwable rootCause = Throwables.getRootCause(exc);
      // Matched in lower case on the root cause, so wrapped or capitalised variants of the message
      // are caught.
      String msg = String.valueOf(rootCause.getMessage()).toLowerCase();
      if (msg.contains("collection not found:")) {
        log.error("Failed to register table " + name + " due to: " + exc);
        try {
          deleteDataAsset(projectId, name);
          log.info("Deleted asset "+assetId+" after seeing "+rootCause);
        } catch (Exception inner) {
          log.warn("Failed to delete asset " + assetId + " after seeing " + rootCause + " due to: "+inner);
        }
      } else {
        log.error("Failed to register table " + name + " due to: " + exc, exc);
      }
    }
  }

  /**
   * Hive context that intercepts every SQL statement: it handles catalog commands itself, checks
   * read access through the permission checker, rewrites Solr sub-queries into cached push-down
   * views and sends the rest to Spark. It is an inner class and reads outer fields such as
   * hiveContext, fusionClient and emptyTables.
   */
  class FusionSQLHiveContext extends HiveContext {

    /**
     * Provider handed out in init to the Solr data frame provider; this class itself does not call
     * it.
     */
    AuthzFilterProvider authzFilterProvider;
    PermissionChecker permissionChecker;
    Cache<String, String> cachedSQLQueries;
    Map<String, SecuredResource> tableToResource = new HashMap<>();
    SolrDataFrameProvider solrDataFrameProvider = null;

    FusionSQLHiveContext(SparkContext sc, PermissionChecker permissionChecker, AuthzFilterProvider authzFilterProvider) {
      super(sc);
      this.permissionChecker = permissionChecker;
      this.authzFilterProvider = authzFilterProvider;
      // Maps a lower-cased sub-query to its rewritten "(SELECT * FROM temp) as solr" text; at most
      // 100 entries, each expiring the configured seconds after it was written.
      this.cachedSQLQueries = CacheBuilder.newBuilder()
          .maximumSize(100)
          .expireAfterWrite(cachedPushdownQueryTTLSecs, TimeUnit.SECONDS)
          .build();
    }

    /**
     * Set by init right after construction; sql and sendSqlToSpark call it, so it must be set
     * before the first statement.
     */
    void setSolrDataFrameProvider(SolrDataFrameProvider provider) {
      this.solrDataFrameProvider = provider;
    }

    // Verify the current user has read access to the resource.
    public void checkReadAccess(String resource, String resourceType) {
      // skip auth checks if the query is being issued by the system user
      if (getSystemIdentity() != null)
        return;

      // The current Hadoop user is required; when it cannot be read, access is refused with an
      // AccessControlException.
      UserGroupInformation ugi = null;
      try {
        ugi = UserGroupInformation.getCurrentUser();
        log.debug("current UGI: {}", ugi);
      } catch (IOException ioExc) {
        log.error("Failed to get current user from UserGroupInformation due to: " + ioExc, ioExc);
      }

      if (ugi == null)
        throw new AccessControlException("No UserGroupInformation found for current user verify access!");

      // Key format is "type.resource", e.g. "table.sales".
      String cacheKey = resourceType + "." + resource;
      SecuredResource securedResource = tableToResource.get(cacheKey);
      if (securedResource == null)
        securedResource = new SecuredResource(resource, resourceType);

      // For a Solr resource the checker may not know the Solr name; the name is then mapped to a
      // collection id through getCollections and checked again. Any other type, a lookup failure
      // or no match rethrows the original not-found error.
      try {
        permissionChecker.checkQueryAccess(ugi, securedResource);
      } catch (PermissionChecker.ResourceNotFoundException notFound) {
        // mainly for Solr resources, if you reference a collection using it's solr name
        // we need to resolve that to the fusion name to check access
        if (!"solr".equals(securedResource.resourceType()))
          throw notFound;

        // try resolving Solr collection to a Fusion collection and check auth against the Fusion collection
        String solrCollectionId = securedResource.resource();
        String fusionCollectionId = null;
        try {
          for (com.ixsadex.apollo.common.models.Collection next : getCollections()) {
            if (solrCollectionId.equals(next.solrParams.name)) {
              fusionCollectionId = next.id;
              break;
            }
          }
        } catch (Exception exc) {
          log.error("Failed to lookup Fusion collection for Solr collection "+
              solrCollectionId+" due to: "+exc);
          throw notFound;
        }

        if (fusionCollectionId == null)
          throw notFound; // no match

        log.info("Resolved reference to Solr collection '"+solrCollectionId+"' to Fusion collection '"+
          fusionCollectionId+"' for checking read permissions.");
        permissionChecker.checkQueryAccess(ugi, new SecuredResource(fusionCollectionId, "solr"));
      }

      if (log.isTraceEnabled())
        log.trace("User {} has read access to {}", ugi.getUserName(), securedResource);
    }

    /**
     * Registers a temporary view backed by Solr's /sql handler for the given statement and caches
     * it, uncaching any earlier copy first so the new results replace it. The ZooKeeper host comes
     * from the collection's search cluster.
     */
    protected void registerSolrSqlPushdown(String tempTableName, String sqlText, String collectionId) {
      boolean isCached = false;
      try {
        isCached = hiveContext.isCached(tempTableName);
      } catch (Exception ignore) {}
      if (isCached) {
        try {
          hiveContext.uncacheTable(tempTableName);
        } catch (Exception e2) {
        }
      }

      DataFrameReader dfr = this.read().format("solr")
              .option("request_handler", "/sql")
              .option("sql", sqlText)
              .option("collection", collectionId)
              .option("zkhost", getSolrZkConnect(collectionId));

      dfr.load().createOrReplaceTempView(tempTableName);
      hiveContext.cacheTable(tempTableName);
    }

    /**
     * Cuts the Solr statement out of the matched group and hands it to pushdownSql with the
     * standard "as solr" template. An empty statement leaves the SQL unchanged.
     */
    protected String pushdownAsSolrSubQuery(String sqlText, Matcher matcher, int group) throws Exception {

      String subQueryMatch = matcher.group(group).trim();
      // Drops the first character and the last nine of the trimmed match, e.g. "(select a from c)
      // as solr" gives "select a from c".
      String solrQueryStmt = subQueryMatch.substring(1, subQueryMatch.length() - 9).trim();
      if (solrQueryStmt.isEmpty())
        return sqlText; // skip if the solr subquery is empty, which is odd indeed

      // Lower-casing makes sub-queries that differ only in case share one cached push-down.
      String cacheKey = subQueryMatch.toLowerCase(Locale.US);
      return pushdownSql(sqlText, solrQueryStmt, cacheKey, matcher, "(SELECT * FROM %s) as solr", group);
    }

    /**
     * Replaces the matched region of sqlText with a query on a cached temporary view of the Solr
     * results. A still-cached earlier push-down is reused after an access check; otherwise the
     * sub-query is registered anew. Without a collection name or parseable columns, or when
     * registration fails, the original SQL is returned and Spark runs it unchanged.
     */
    protected String pushdownSql(String sqlText, String solrQueryStmt, String cacheKey, Matcher matcher, String pushdownQueryTemplate, int g) throws Exception {
      Optional<String> maybeTableName = SQLSupport.findSolrCollectionNameInSql(solrQueryStmt);
      if (!maybeTableName.isPresent())
        return sqlText;

      String tableName = maybeTableName.get();
      String tempTableName = SQLSupport.getTempTableName(cacheKey, tableName);

      String cachedPushdownQuery = cachedSQLQueries.getIfPresent(cacheKey);

      if (log.isDebugEnabled()) {
        log.debug("pushdownSql: tableName=" + tableName + ", tempTableName=" + tempTableName +
            ", cacheKey=" + cacheKey + ", cachedPushdownQuery=" + cachedPushdownQuery);
      }

      // A cache hit counts only while the temporary table is still cached in Spark; otherwise the
      // push-down is registered again below.
      if (cachedPushdownQuery != null) {
        boolean isCached = false;
        try {
          isCached = this.isCached(tempTableName);
        } catch (Exception exc) {
          log.warn("Failed to check if push-down table "+tempTableName+" is cached due to: "+exc);
        }

        if (isCached) {
          // The access check is repeated on a cache hit, so a reuse is still checked for the
          // current user.
          checkReadAccess(tableName, "solr");
          String replaceSql =
              new StringBuilder(sqlText).replace(matcher.start(g), matcher.end(g), cachedPushdownQuery).toString();
          log.info("Found push-down in cache, re-wrote SQL statement as ["+replaceSql+
              "] to use cached push-down sub-query; original query: "+sqlText);
          return replaceSql;
        }
      }

      // parse out the columns to pass to Solr
      Map<String, String> cols = SQLSupport.parseColumns(solrQueryStmt);
      if (log.isDebugEnabled())
        log.debug("Parsed columns: "+cols);

      // if we can't identify the columns to ask Solr to return, we can't push-down the query
      if (cols.isEmpty())
        return sqlText;

      log.info("Attempting to push-down sub-query into Solr collection '"+tableName+"': "+solrQueryStmt);

      // as long as the user has access to query the target collection, we'll allow them to pass arbitrary
      // queries to the collection
      checkReadAccess(tableName, "solr");

      // for field:"some value" escape the double-quotes
      int dqAt = solrQueryStmt.indexOf('"');
      // Only when the first double quote is not at the start and not already escaped are all
      // quotes escaped, e.g. q:"a b" becomes q:\"a b\".
      if (dqAt > 0) {
        if (solrQueryStmt.charAt(dqAt - 1) != '\\') {
          solrQueryStmt = solrQueryStmt.replace("\"", "\\\"");
          log.info("Escaped double-quotes in Solr SQL to be: "+solrQueryStmt);
        }
      }

      try {
        registerSolrSqlPushdown(tempTableName, solrQueryStmt, tableName);
        // The temporary table name is put into the template, and the result is both cached and
        // spliced into the statement.
        String newCachedPushdownQuery = String.format(pushdownQueryTemplate, tempTableName);
        cachedSQLQueries.put(cacheKey, newCachedPushdownQuery);
        String rewrittenSql = new StringBuilder(sqlText).
            replace(matcher.start(g), matcher.end(g), newCachedPushdownQuery).toString();

        log.info("Re-wrote SQL statement as {} to use cached push-down sub-query; original query: {}", rewrittenSql, sqlText);

        return rewrittenSql;
      } catch (Exception e) {
        if (log.isDebugEnabled())
          log.error("Failed to push-down sub-query ["+solrQueryStmt+"] to Solr due to: "+e, e);
        else
          log.error("Failed to push-down sub-query ["+solrQueryStmt+"] to Solr due to: "+e);
      }

      return sqlText;
    }

    /**
     * Tries the nested Solr sub-query pattern (group 1), then the direct-collection pattern (whole
     * match); the first match is pushed down. With neither, every table named in the SQL must pass
     * a read check before the text is returned unchanged.
     */
    protected String processSql(String sqlText) throws Exception {
      // check if the query is a Solr sub-query and if so, push it down;
      // otherwise verify access to the tables referenced in the SQL
      Matcher matcher = SQLSupport.nestedSolrSubQueryPattern.matcher(sqlText);
      if (matcher.find()) {
        if (log.isDebugEnabled())
          log.debug("Pattern [" + SQLSupport.nestedSolrSubQueryPattern.pattern() + "] matched: " + matcher.group(1));
        return pushdownAsSolrSubQuery(sqlText, matcher, 1);
      }

      // direct query on a Solr collection using the name as the table
      matcher = SQLSupport.solrSubQueryPattern.matcher(sqlText);
      if (matcher.find()) {
        if (log.isDebugEnabled())
          log.debug("Pattern [" + SQLSupport.solrSubQueryPattern.pattern() + "] matched: " + matcher.group(0));
        return pushdownAsSolrSubQuery(sqlText, matcher, 0); // matches the whole pattern
      }

      // TODO: Apply auth filters to tables...
      Set<String> accessedTables = SQLSupport.tablesInSQL(sqlText);

      // verify the user can read all tables referenced in the query
      for (String accessedTable : accessedTables) {
        checkReadAccess(accessedTable, "table");
      }

      return sqlText;
    }

    /**
     * Handles one client statement. Transport-mode USE, USE, catalog view creation, REFRESH,
     * DESCRIBE, liveness checks and SHOW SCHEMAS/TABLES are handled or rewritten first. Remaining
     * statements lose any SELECT * wrapper, pass access checks and processSql, and go to Spark. On
     * failure, a missing table that matches a catalog asset is registered or parked, and some
     * errors become empty frames.
     */
    @Override
    public Dataset<Row> sql(String sql) {

      // Always reset to null to know if processSql sets it to a different value
      solrDataFrameProvider.setCurrentSql(null);

      // Cleaning and schema stripping come first so every pattern below sees the normalised
      // statement.
      String sqlStmt = SQLSupport.cleanSQL(sql);
      sqlStmt = SQLSupport.stripSchemaFromTables(sqlStmt);

      Matcher useTransportMode = USE_TRANSPORT_MODE.matcher(sqlStmt);
      // A transport-mode hint on USE default is answered with an empty frame before any other
      // check runs on it.
      if (useTransportMode.matches())
        return super.emptyDataFrame();

      // if there are security checks to be done for accessing tables or Solr collections
      // occur in this method, they can meet up with the user context here
      if (log.isDebugEnabled()) {
        String userName = "?";
        try {
          UserGroupInformation ugi = UserGroupInformation.getCurrentUser();
          if (ugi != null) {
            userName = ugi.getUserName();
          } else {
            log.debug("No UGI");
          }
        } catch (IOException ioExc) {
          log.error("Failed to get current user from UserGroupInformation due to: " + ioExc, ioExc);
        }

        log.debug("User "+userName+" is executing SQL: "+sqlStmt);
      }

      // Check for any suspicious SQL
      SQLSupport.checkForSuspiciousSQL(sqlStmt);

      // if this regex matches the default schema, then just return an empty DF
      Matcher useSchemaMatcher = USE_DEFAULT_SCHEMA.matcher(sqlStmt);
      // Only USE default is short-circuited; any other schema goes to Spark, which decides whether
      // it exists.
      if (useSchemaMatcher.matches()) {
        String schema = useSchemaMatcher.group(2);
        if ("default".equalsIgnoreCase(schema)) {
          return super.emptyDataFrame();
        } else {
          return sendSqlToSpark(sqlStmt);
        }
      }

      // "proj.asset" gives project "proj" and asset "asset"; without a dot the project is null and
      // getDataAsset searches by name. A found asset is registered and answered with an empty
      // frame.
      Matcher createCatalogViewMatcher = SQLSupport.CREATE_CATALOG_VIEW.matcher(sqlStmt);
      if (createCatalogViewMatcher.matches()) {
        String assetId = createCatalogViewMatcher.group(2);
        int idx = assetId.indexOf(".");
        String projectId = (idx != -1) ? assetId.substring(0,idx) : null;
        String assetName = (idx != -1) ? assetId.substring(idx+1) : assetId;

        try {
          Optional<DataAsset> maybeDataAsset = getDataAsset(projectId, assetName);
          if (maybeDataAsset.isPresent()) {
            DataAsset da = maybeDataAsset.get();
            createOrReplaceTempView(da.projectId, da.name);
            return super.emptyDataFrame();
          } else {
            return sendSqlToSpark(sqlStmt); // let Spark raise the TableNotFound error
          }
        } catch (Exception exc) {
          log.warn("Failed to get DataAsset "+assetId+" due to "+exc);
          return sendSqlToSpark(sqlStmt); // let Spark raise the TableNotFound error
        }
      }

      // A table already registered is re-checked for access and rebuilt. An unregistered Solr
      // asset is registered only if its collection has data; any other format is registered
      // directly. An unknown name goes to Spark for its error.
      Matcher refreshTableMatcher = SQLSupport.REFRESH_TABLE.matcher(sqlStmt);
      if (refreshTableMatcher.matches()) {
        String tableName = refreshTableMatcher.group(1);
        log.info("Refreshing table: "+tableName);

        Optional<DataAsset> maybeDataAsset = safeFindAssetByName(tableName);
        if (!maybeDataAsset.isPresent())
          return sendSqlToSpark(sqlStmt); // error will come from Spark
        DataAsset asset = maybeDataAsset.get();
        if (knownTables().contains(asset.name)) {
          try {
            checkReadAccess(tableName, "table");
          } catch (Exception exc) {
            if (exc instanceof RuntimeException)
              throw (RuntimeException)exc;
            throw new RuntimeException(exc);
          }
          createOrReplaceTempView(asset.projectId, asset.name); // just re-create it
        } else {
          if ("solr".equals(asset.format)) {
            refreshTableIfSolrCollectionNotEmpty(asset);
          } else {
            createOrReplaceTempView(asset.projectId, asset.name);
          }
        }
        return hiveContext.emptyDataFrame();
      }

      // For an unregistered Solr asset, a collection that now has data is registered and described
      // by Spark; an empty one yields an empty description. All other cases fall through to the
      // code below.
      Matcher describeTableMatcher = SQLSupport.DESCRIBE_TABLE.matcher(sqlStmt);
      if (describeTableMatcher.matches()) {
        String tableName = describeTableMatcher.group(2);
        Optional<DataAsset> maybeDataAsset = safeFindAssetByName(tableName);
        if (!maybeDataAsset.isPresent())
          return sendSqlToSpark(sqlStmt); // let Spark raise the error

        DataAsset asset = maybeDataAsset.get();
        if (!knownTables().contains(asset.name)) {
          if ("solr".equals(asset.format)) {
            if (refreshTableIfSolrCollectionNotEmpty(asset)) {
              // let describe table fail if solr collection exists since that table should have a schema
              return sendSqlToSpark(sqlStmt);
            } else {
              return hiveContext.emptyDataFrame(); // describe returns empty
            }
          }
        }
      }

      // short-circuit the connection liveness check
      if ("SELECT * FROM (SELECT 1 -- validate still connected) LIMIT_ZERO LIMIT 0".equals(sqlStmt)) {
        // Statement sent by clients to test the connection; it gets an empty frame without
        // touching Spark.
        log.debug("Returning short-circuit (empty DataFrame) for connection liveness check: {}", sqlStmt);
        return hiveContext.emptyDataFrame();
      }

      // Any SHOW SCHEMAS variant matched by the pattern is sent as plain SHOW SCHEMAS.
      if (SQLSupport.SHOW_SCHEMAS_REGEX.matcher(sqlStmt).matches()) {
        return sendSqlToSpark("SHOW SCHEMAS");
      }

      // show tables like ...
      Matcher showTablesMatcher = SQLSupport.SHOW_TABLES_IN_REGEX.matcher(sqlStmt);
      // A LIKE value such as '*sales*' loses its quotes, backticks and stars and becomes the
      // case-insensitive regex ^.*sales.*$; a bare * means no filter. Only when a LIKE value is
      // present is the statement rewritten to SHOW TABLES IN group 2.
      if (showTablesMatcher.matches()) {
        String likeCriteria = (showTablesMatcher.groupCount() >= 4) ? showTablesMatcher.group(4) : null;
        Pattern tableNameFilter = null;
        if (likeCriteria != null) {
          likeCriteria = likeCriteria.replaceAll("`", "").replaceAll("'", "").trim();
          if (!likeCriteria.equals("*")) {
            likeCriteria = likeCriteria.replace("*", "").trim();
            if (!likeCriteria.isEmpty()) {
              tableNameFilter = Pattern.compile("^.*" + likeCriteria + ".*$", Pattern.CASE_INSENSITIVE);
              log.info("Constructed regex " + tableNameFilter.pattern() +
                  " to match tables for SQL: " + sqlStmt);
            }
          }

          sql = "SHOW TABLES IN " + showTablesMatcher.group(2);
        }

        // initialize projects (this syncs Fusion projects and their assets)
        Set<String> projectTables = null;
        // Projects and their assets are synced as the system identity before listing, so new
        // catalog assets show up.
        systemIdThreadLocal.set(fusionClient);
        try {
          projectTables = initializeProjects();
        } catch (Exception exc) {
          log.error("Failed to initialize projects due to: "+exc, exc);
        } finally {
          systemIdThreadLocal.remove();
        }

        // now run the SHOW TABLES with the regex filter that the client sent
        Dataset<Row> t = sendSqlToSpark(sql);
        boolean showTablesTableOnly = config.getBoolean("fusion.sql.show_tables_table_only", false);

        if (log.isDebugEnabled())
          log.debug("Show tables returned dataset with schema: {}; showTablesTableOnly? {}", t.schema(), showTablesTableOnly);

        // need to apply auth filters to the list of tables returned
        List<Row> results = new LinkedList<>();
        // Each row is expected as (database, table name, boolean). Project views, tables whose
        // names contain _sspd_, names outside the LIKE filter and tables failing the read check
        // are left out; access failures are only logged at debug.
        for (Row r : t.collectAsList()) {
          String database = r.getString(0);
          String tableName = r.getString(1); // TODO: what about temp tables ?
          if (projectTables.contains(tableName))
            continue;   // don't show temp tables for projects

          // don't show temp tables created to facilitate Solr push-down
          if (tableName.indexOf("_sspd_") != -1 || tableName.startsWith("_sspd_"))
            continue;

          // if the user provides a LIKE clause in their SHOW TABLES query, then we only show tables
          // that match the LIKE clause
          if (tableNameFilter != null) {
            if (!tableNameFilter.matcher(tableName).matches())
              continue; // filtered out by the SHOW TABLES client command
          }

          try {
            checkReadAccess(tableName, "table");
            results.add(showTablesTableOnly ? RowFactory.create(tableName) : RowFactory.create(database, tableName, r.getBoolean(2)));
          } catch (Exception ace) {
            if (log.isDebugEnabled())
              log.debug(ace.getMessage());
          }
        }

        StructType schema = t.schema();
        // With show_tables_table_only, the schema is cut to the name column to match the one-value
        // rows built above.
        if (showTablesTableOnly) {
          schema = new StructType(new StructField[]{t.schema().fields()[1]});
          log.debug("Show tables returning DF with schema: {}", schema);
        }

        return hiveContext.createDataFrame(results, schema);
      }

      // Remove any select * wrapper around the sqlStmt and apply the limit, if provided
      int selectStarLimit = -1;
      // Unwraps a SELECT * wrapper and keeps its limit for later; e.g. a group 3 of "LIMIT 100"
      // gives 100 once the first six characters are dropped.
      Matcher selectStarWrapperMatcher = SQLSupport.SELECT_STAR_WRAPPER.matcher(sqlStmt);
      if (selectStarWrapperMatcher.matches()) {
        sqlStmt = selectStarWrapperMatcher.group(1).trim();
        log.info("Removed select * wrapper around: "+sqlStmt);
        String limit = selectStarWrapperMatcher.group(3);
        if (limit != null) {
          limit = limit.trim();
          selectStarLimit = Integer.parseInt(limit.substring(6));
        }
      }

      // Statements on a named table, as identified by the pattern's group 2, are checked for read
      // access first; failures are rethrown unchecked.
      Matcher tableOpsQueryMatcher = SQLSupport.TABLE_OPS_QUERY_REGEX.matcher(sqlStmt);
      if (tableOpsQueryMatcher.find()) {
        String tableName = tableOpsQueryMatcher.group(2);
        if (tableName != null) {
          try {
            checkReadAccess(tableName, "table");
          } catch (Exception exc) {
            if (exc instanceof RuntimeException)
              throw (RuntimeException)exc;
            else
              throw new RuntimeException(exc);
          }
        }
      }

      String processedSql = null;
      try {
        processedSql = processSql(sqlStmt);
        Dataset<Row> df = sendSqlToSpark(processedSql);
        if (selectStarLimit != -1) {
          log.info("Applying select * wrapper limit: " + selectStarLimit);
          df = df.limit(selectStarLimit);
        }
        return df;
      } catch (Throwable thr) {
        // OutOfMemoryError is rethrown untouched; every other failure is reduced to its root cause
        // below.
        if (thr instanceof OutOfMemoryError)
          throw (OutOfMemoryError)thr;

        // uncache table for non-existent table is a no-op
        Throwable rootCause = Throwables.getRootCause(thr);
        // UNCACHE TABLE on a missing table is treated as done.
        if (rootCause instanceof NoSuchTableException) {
          if (processedSql != null && processedSql.toLowerCase().startsWith("uncache table ")) {
            return hiveContext.emptyDataFrame();
          }
        } else if (rootCause instanceof AnalysisException && rootCause.getMessage().startsWith("Table not found: ")) {
          // we may need to register a table on-the-fly if this aligns with an asset in the data catalog
          String tableName = rootCause.getMessage().substring("Table not found: ".length()).trim();
          // strip a trailing semicolon from the table name
          if (tableName.endsWith(";"))
            tableName = tableName.substring(0, tableName.length() - 1);

          Optional<DataAsset> maybeAsset = safeFindAssetByName(tableName);
          if (maybeAsset.isPresent()) {
            // user is trying to reference a table not registered?
            DataAsset asset = maybeAsset.get();
            log.info("Found asset " + asset.id + " (" + asset.format + ") for table: " + tableName);
            if ("solr".equals(asset.format) && refreshTableIfSolrCollectionNotEmpty(asset)) {
              // ok good, the underlying Solr collection is alive and now registered ...
              emptyTables.remove(asset.id);
              log.info("Re-trying SQL after refreshing asset: "+asset.id);
              Dataset<Row> df = sendSqlToSpark(processedSql);
              return (selectStarLimit != -1) ? df.limit(selectStarLimit) : df;
            } else {
              // might be a view or a table where the underlying Solr collection has no docs yet
              // register it as an empty table so we can detect when it gets data later and sync
              emptyTables.put(asset.id, asset.name);
              return hiveContext.emptyDataFrame(); // just return an empty DF
            }
          } else {
            log.info("No asset with name " + tableName + " found!");
          }
        }

        String msg = rootCause.getMessage();
        // A Solr query with no fields in its schema is answered with an empty frame instead of an
        // error.
        if (msg != null && msg.toLowerCase().contains("no fields defined in query schema for query")) {
          return hiveContext.emptyDataFrame();
        }

        // The root cause itself is thrown, unwrapped if unchecked and wrapped otherwise.
        if (rootCause instanceof RuntimeException)
          throw (RuntimeException)rootCause;
        else
          throw new RuntimeException(rootCause);
      }
    }

    /**
     * Final path into Spark for every statement. It marks unlimited-select handling, preprocesses
     * the SQL, records it on the data frame provider while Spark parses it, and clears it in
     * finally even when Spark throws.
     */
    protected final Dataset<Row> sendSqlToSpark(String sqlStmt) {

      solrDataFrameProvider.setHandleUnlimitedSelect(1);

      String processedSQL = SQLUtils.preprocessSql(sqlStmt);

      // Set the current sql query statement for managing solr cursor limit
      solrDataFrameProvider.setCurrentSql(processedSQL);

      log.info("Sending SQL to Spark: " + processedSQL);

      try {
        return super.sql(processedSQL);
      } finally {
        solrDataFrameProvider.setCurrentSql(null);
      }
    }
  }

  /**
   * Returns the newest local shaded JAR, or downloads one into [app home]/var/sql when none
   * exists; a REST error is rethrown as a plain Exception with the same message and cause.
   */
  protected String shadedJarPath() throws Exception {
    File appHome = config.getAppHomeDirectory();
    String jarPath = findShadedJar(appHome);
    File sqlWorkDir = new File(appHome, "var/sql");

    if (jarPath == null) {
      log.info("No shaded JAR file found in dir: {}/var/api/work; retrieving from the API service.", appHome.getAbsolutePath());
      try {
        return SparkUtil.downloadShadedJarIfNotExists(sqlWorkDir.getAbsolutePath(), curatorComponent);
      } catch (RESTError e) {
        throw new Exception(e.getMessage(), e.getCause());
      }
    }

    return jarPath;
  }


  /**
   * Among files in [app home]/var/api/work named spark-shaded-*.jar, returns the one modified most
   * recently; returns null when the directory or a matching file is missing.
   */
  protected String findShadedJar(File appHome) throws Exception {
    String jarPath = null;
    // look for existing shaded JAR file
    File apiWorkDir = new File(appHome, "var/api/work");
    if (apiWorkDir.isDirectory()) {
      // find shaded jars by name
      File[] shadedJars = apiWorkDir.listFiles(new FilenameFilter() {
        @Override
        public boolean accept(File dir, String name) {
          if (name.startsWith("spark-shaded-") && name.endsWith(".jar")) {
            return true;
          }
          return false;
        }
      });

      // TODO: This isn't right, if multiple shaded jars exist we don't know which to default to ...
      if (shadedJars != null && shadedJars.length > 0) {
        // just return the latest jar
        long maxLastModified = Long.MIN_VALUE;
        File latestJarFile = null;
        for (File jarFile : shadedJars) {
          if (latestJarFile == null || jarFile.lastModified() > maxLastModified) {
            latestJarFile = jarFile;
            maxLastModified = jarFile.lastModified();
          }
        }

        jarPath = latestJarFile.getAbsolutePath();
        log.info("Found existing shaded JAR file on local filesystem at: "+jarPath);
      }
    }
    return jarPath;
  }

  /**
   * Builds the SparkConf: copies spark.* config keys except three that are sized here, then sets
   * UI, cores, parallelism, memory, shuffle partitions, ZooKeeper and API system properties,
   * session, serializer and scheduler settings. Later sets replace the copied values for the same
   * keys.
   */
  SparkConf initSparkConf(String sparkUrl, String fusionApiBase) throws Exception {
    SparkConf sparkConf = new SparkConf();
    sparkConf.setMaster(sparkUrl);

    // pull all spark.* props out of the config and add to SparkConf
    Configuration fusionConfig = config.getConfiguration();
    Set<String> excludes = new HashSet<>();
    // Keys are relative to the "spark" prefix, so these skip spark.executor.memory,
    // spark.worker.memory and spark.cores.max, which are set from dedicated settings below.
    excludes.add("executor.memory");
    excludes.add("worker.memory");
    excludes.add("cores.max");

    addToSparkConf("spark", sparkConf, fusionConfig, excludes);

    if (sparkUrl.startsWith("local")) {
      // The UI switch from config applies only in local mode; otherwise any copied
      // spark.ui.enabled stays.
      sparkConf.set("spark.ui.enabled", String.valueOf(config.sqlEnableLocalModeUI.get()));
    }

    // only used if the spark UI is enabled
    sparkConf.set("spark.ui.port", config.sqlDriverUiPort.get());

    // A timestamp in the app name tells runs apart.
    sparkConf.setAppName("FusionSQLEngine-" + DateUtils.simpleFormat(System.currentTimeMillis()));

    sparkConf.set("spark.logConf", "true");

    // Non-positive cores become 1; parallelism is twice the cores but at least 16, e.g. 4 cores
    // give 16 and 12 give 24.
    int cores = config.sparkSqlCores.get();
    if (cores <= 0)
      cores = 1;
    String parallelism = Integer.toString(Math.max(cores*2, 16));
    String coresStr = Integer.toString(cores);

    sparkConf.set("spark.cores.max", coresStr);
    sparkConf.set("spark.default.parallelism", parallelism);

    // Non-positive executor cores also fall back to 1.
    Integer executorCores = config.sparkExecutorCores.get();
    if (executorCores <= 0)
      executorCores = 1;
    sparkConf.set("spark.executor.cores", String.valueOf(executorCores));

    String mem = config.sparkSQLMemory.get();
    sparkConf.set("spark.executor.memory", mem);
    // In local mode the driver runs the tasks, so it gets the same memory as an executor.
    if (sparkUrl.startsWith("local")) {
      sparkConf.set("spark.driver.memory", mem);
    }

    String partitions = config.getString("fusion.sql.default.shuffle.partitions", null);
    // Without fusion.sql.default.shuffle.partitions, 24 partitions are used.
    if (partitions != null) {
      sparkConf.set("spark.sql.shuffle.partitions", partitions);
    } else {
      sparkConf.set("spark.sql.shuffle.partitions", "24");
    }

    // Get everything set up to connect to Fusion
    String fusionZkHost = config.getString("curator.zk.connect", null);
    if (fusionZkHost == null)
      throw new IllegalStateException("Required property curator.zk.connect not found in the configuration!");

    String fusionZkChroot = config.getString("curator.namespace", null);
    // The namespace gets a leading slash and is appended as a chroot, e.g. host "h:2181" with
    // namespace "ns" gives "h:2181/ns".
    if (fusionZkChroot != null && !fusionZkChroot.startsWith("/"))
      fusionZkChroot = "/" + fusionZkChroot;

    String fusionZkHostWithChroot = (fusionZkChroot != null) ? fusionZkHost + fusionZkChroot : fusionZkHost;
    // fusion.sql.solr.zk overrides the Solr connect string, which otherwise defaults to the Solr
    // setting and then the app's own ZooKeeper.
    String defaultSolrZkHost = config.getString("com.ixsadex.apollo.solr.zk.connect", fusionZkHost);

    // this allows you to set the external zk connect string for Solr if it's different
    // from the ZK connect string used for Fusion
    String solrZkHost = config.getString("fusion.sql.solr.zk", defaultSolrZkHost);

    boolean singleSession = config.getBoolean("fusion.sql.single.session", true);
    // The same Solr host, ZooKeeper host with chroot, API base and [var dir]/work temp dir reach
    // driver and executors as system properties, and below are also set on this JVM.
    String extraJavaOptions =
            String.format(Locale.US, "-Dsolr.zkhost=%s -Dfusion.zkhost=%s -Dfusion.fusion=%s -Djava.io.tmpdir=%s",
                    solrZkHost, fusionZkHostWithChroot, fusionApiBase, Paths.get(getSparkVarDir(), "work").toString());

    // also expose these settings as system properties
    System.setProperty("solr.zkhost", solrZkHost);
    System.setProperty("fusion.zkhost", fusionZkHostWithChroot);
    System.setProperty("fusion.fusion", fusionApiBase);

    // allowMultipleContexts is enabled; the single-session setting defaults to true, and case
    // sensitivity comes from spark.sql.caseSensitive, defaulting to false.
    sparkConf.set("spark.driver.allowMultipleContexts", "true");
    sparkConf.set("spark.sql.hive.thriftServer.singleSession", String.valueOf(singleSession));
    sparkConf.set("spark.serializer", "org.apache.spark.serializer.KryoSerializer");
    sparkConf.set("spark.sql.caseSensitive", config.getConfiguration().getString("spark.sql.caseSensitive", "false"));

    // Appended rather than set, so options copied from spark.* config are kept ahead of these.
    appendToSparkConf(sparkConf, "spark.driver.extraJavaOptions", extraJavaOptions);
    appendToSparkConf(sparkConf, "spark.executor.extraJavaOptions", extraJavaOptions);

    SparkClientLocal.addToSparkJavaOptionsFromSystemProperty("curator.zk.connect", sparkConf);
    SparkClientLocal.addToSparkJavaOptionsFromSystemProperty("curator.namespace", sparkConf);

    // FAIR scheduling shares executors among concurrent queries; dynamic allocation stays off
    // unless configured.
    sparkConf.set("spark.scheduler.mode", "FAIR");
    sparkConf.set("spark.dynamicAllocation.enabled",
            String.valueOf(config.getBoolean("fusion.sql.dynamicAllocationEnabled", false)));

    if (log.isInfoEnabled()) {
      log.info("Configuring Spark Thriftserver (SQL engine) with conf: "+sparkConf.toDebugString());
    }

    return sparkConf;
  }

  /**
   * var.dir when set, else [app home]/var.
   */
  protected String getSparkVarDir() {
    String defaultVarDir = Paths.get(config.getAppHomeDirectory().getAbsolutePath(), "var").toString();
    String varDir = config.getString("var.dir", defaultVarDir); // var.dir overrides the default of [app home]/var
    return Paths.get(varDir).toString();
  }

  /**
   * Appends with a space and trims, so an absent property becomes just the new value, e.g. "a"
   * plus "b" gives "a b" and "" plus "b" gives "b".
   */
  protected void appendToSparkConf(SparkConf sparkConf, String propName, String toAppend) {
    String existingConfValue = sparkConf.get(propName, "");
    existingConfValue += " " + toAppend;
    sparkConf.set(propName, existingConfValue.trim());
  }

  /**
   * Copies each key under the prefix to sparkConf with the prefix put back, e.g. spark.ui.port as
   * "spark.ui.port"; keys in excludes and null values are skipped. With a null sparkConf the
   * values become system properties instead.
   */
  protected void addToSparkConf(String prefix, SparkConf sparkConf, Configuration config, Set<String> excludes) {
    Configuration confSubset = config.subset(prefix);
    Iterator<String> keyIter = confSubset.getKeys();
    while (keyIter.hasNext()) {
      String key = keyIter.next();
      if (excludes != null && excludes.contains(key))
        continue;

      Object value = confSubset.getProperty(key);
      if (value != null) {
        if (sparkConf != null) {
          sparkConf.set(prefix + "." + key, value.toString());
        } else {
          System.setProperty(prefix + "." + key, value.toString());
        }
      }
    }
  }

  /**
   * Entry point for syncing collections into the default project; it returns at once when the
   * feature is disabled. It is synchronized on this component, so it never overlaps
   * initializeProjects, and runs as the system identity only if the thread had none.
   */
  protected synchronized void syncDefaultCatalogProject() {

    boolean enabled = config.getBoolean("fusion.sql.default.project.enabled", true);
    if (!enabled)
      return;

    boolean setSystemClientOnThreadLocal = false;
    FusionPipelineClient systemClient = systemIdThreadLocal.get();
    if (systemClient == null) {
      systemIdThreadLocal.set(fusionClient);
      setSystemClientOnThreadLocal = true;
    }

    try {
      doSyncDefaultCatalogProject();
    } finally {
      if (setSystemClientOnThreadLocal)
        systemIdThreadLocal.remove();
    }
  }

  /**
   * Returns the cached connect string of a search cluster, looking it up over REST on a miss and
   * caching only a non-null result. A null id or a failed lookup falls back to the default Solr
   * connect string.
   */
  protected String getZkHostForSearchCluster(String searchClusterId) {
    String zkhost = (searchClusterId != null) ? zkHostsBySearchCluster.get(searchClusterId) : null;
    if (zkhost == null && searchClusterId != null) {
      SearchClusterClientResource searchClusterClientResource = FusionClient.clientFor(FusionClient.getZKConnection(curatorComponent), SearchClusterClientResource.class);
      try {
        zkhost = searchClusterClientResource.getSearchCluster(searchClusterId).getConnectString();
        if (zkhost != null) {
          zkHostsBySearchCluster.put(searchClusterId, zkhost);
          log.info("Found ZooKeeper connect string '" + zkhost + "' for search cluster: " + searchClusterId);
        }
      } catch (RESTError restError) {
        // didn't find that cluster, so notify and default to our own
        log.error("Failed to lookup search cluster '" + searchClusterId + "' due to: " + restError, restError);
      }
    }

    return zkhost != null ? zkhost : solrZkConnect;
  }

  /**
   * Finds the search cluster of a Solr collection, from the cache or by scanning getCollections,
   * then resolves its connect string. An unknown collection leaves the id null and so yields the
   * default Solr connect string.
   */
  protected String getSolrZkConnect(String solrCollectionId) {
    String searchClusterId = solrCollectionToSearchCluster.get(solrCollectionId);
    if (searchClusterId == null) {
      try {
        for (com.ixsadex.apollo.common.models.Collection next : getCollections()) {
          if (solrCollectionId.equals(next.solrParams.name)) {
            searchClusterId = next.searchClusterId;
            solrCollectionToSearchCluster.put(solrCollectionId, searchClusterId);
            break;
          }
        }
      } catch (Exception exc) {
        log.error("Failed to get search cluster ID for Solr collection "+solrCollectionId+" due to: "+exc, exc);
      }
    }
    return getZkHostForSearchCluster(searchClusterId);
  }

  /**
   * For each collection from ZooKeeper, an existing asset of the same table name gets its
   * collection or zkhost option repaired, or time-partition options added, when needed. A missing
   * asset is created as a Solr table unless the collection is a system, excluded, already listed
   * or _signals_aggr one. Failures per collection are logged and the loop goes on.
   */
  protected synchronized void doSyncDefaultCatalogProject() {

    if (defaultProject == null) {
      try {
        // see if it already exists ...
        Optional<DataAsset> maybeFusionProject = getDataAsset(defaultProjectName, null);
        if (maybeFusionProject.isPresent()) {
          defaultProject = maybeFusionProject.get();
        } else {
          // create it
          defaultProject = new DataAsset(defaultProjectName, "Default project for exposing Fusion collections as data assets.");
          defaultProject = upsertDataAsset(defaultProject, false);
        }
      } catch (Exception exc) {
        log.error("Get '" + defaultProjectName + "' project from catalog failed due to: " + exc +
                "! This prevents sync'ing Fusion collections with the SQL engine.");
        return;
      }
    }

    List<DataAsset> assets = null;
    try {
      assets = getAssets(defaultProject.id);
    } catch (Exception exc) {
      log.error("Failed to get list of assets for '" + defaultProjectName + "' project due to: " + exc, exc);
    }

    Set<String> tablesInFusionProject = null;
    // Only table and view asset names count; a failed asset listing leaves the set empty.
    if (assets != null) {
      tablesInFusionProject = new HashSet<>();
      for (DataAsset asset : assets) {
        if (asset.assetType == DataAsset.DataAssetType.table || asset.assetType == DataAsset.DataAssetType.view)
          tablesInFusionProject.add(asset.name);
      }
    } else {
      tablesInFusionProject = Collections.emptySet();
    }

    // provide a customizable list of collections that shouldn't be registered as tables
    Set<String> excludedCollectionsByConfig = new HashSet<>();
    // Comma-separated ids with blanks dropped, e.g. "a, b,," gives {a, b}.
    String excludedCollections = config.getString("fusion.sql.excluded.collections", "");
    if (excludedCollections != null && !excludedCollections.isEmpty()) {
      for (String c : excludedCollections.split(",")) {
        String trimmed = c.trim();
        if (!trimmed.isEmpty())
          excludedCollectionsByConfig.add(trimmed);
      }
    }

    List<com.ixsadex.apollo.common.models.Collection> fusionCollections = null;
    try {
      // A failed collection listing syncs nothing, but the run still completes.
      fusionCollections = getCollections();
    } catch (Exception exc) {
      log.error("Failed to get list of collections from Fusion due to: " + exc, exc);
      fusionCollections = Collections.emptyList();
    }

    // Sorted only so the log line lists collections in a stable order.
    Set<String> fusionCollectionNames = new TreeSet<>();
    for (com.ixsadex.apollo.common.models.Collection fusionCollection : fusionCollections) {
      fusionCollectionNames.add(fusionCollection.id);
    }

    log.info("Sync'ing "+fusionCollections.size()+" Fusion collections with SQL engine: "+fusionCollectionNames);

    for (com.ixsadex.apollo.common.models.Collection fusionCollection : fusionCollections) {
      String collectionName = fusionCollection.id;

      // while looping, build up a cache of collection -> search cluster mappings
      solrCollectionToSearchCluster.put(fusionCollection.solrParams.name, fusionCollection.searchClusterId);

      // does a data asset already exist for this Fusion collection?
      String assetName = SignalConstants.collectionToTableName(collectionName);
      // The search is by name across the whole catalog, so an asset of that name in any project
      // counts as existing.
      Optional<DataAsset> alreadyExists = safeFindAssetByName(assetName);
      if (alreadyExists.isPresent()) {
        DataAsset tmp = alreadyExists.get();
        log.debug("Data asset " + tmp.id + " already exists and related to: " + fusionCollection);

        // When a Solr asset in the default project points at a different Solr collection, its
        // options are rebuilt: other options kept, zkhost added when the cluster's string differs
        // from the default, then the current collection name.
        if (defaultProjectName.equals(tmp.projectId) && "solr".equals(tmp.format)) {
          Map<String, String> options = tmp.getOptionsMap();
          if (!fusionCollection.solrParams.name.equals(options.get("collection"))) {
            List<String> optionSet = new ArrayList<>();
            for (String opt : options.keySet()) {
              if (!"collection".equals(opt) && !"zkhost".equals(opt)) {
                optionSet.add(opt + " -> " + options.get(opt));
              }
            }

            String collZkHost = getSolrZkConnect(fusionCollection.solrParams.name);
            if (!collZkHost.equals(solrZkConnect) && StringUtils.isNotEmpty(collZkHost)) {
              if (!StringUtils.isNotEmpty(collZkHost)) {
                // This shouldn't be possible, but if it is, log an error and skip this collection; can't find  a zkhost
                log.error("Can't register asset for Fusion collection {} because its ZooKeeper connect string (search cluster:  {}) is unknown.", fusionCollection.id, fusionCollection.searchClusterId);
                continue;
              }

              // the search cluster must have a unique zk chroot
              optionSet.add("zkhost -> " + collZkHost);
            }

            optionSet.add("collection -> " + fusionCollection.solrParams.name);

            // The catalog needs the current version on update, so it is copied onto the rebuilt
            // asset before the PUT.
            long version = tmp.getVersion(); // required for updating
            tmp = new DataAsset(
                    tmp.projectId,
                    tmp.name,
                    tmp.assetType,
                    tmp.description,
                    tmp.sourceUri,
                    tmp.owner,
                    tmp.ownerEmail,
                    tmp.tags,
                    tmp.format,
                    optionSet,
                    tmp.filters,
                    tmp.sql,
                    false,
                    tmp.cacheStrategy,
                    tmp.dependsOn,
                    tmp.createdOn,
                    tmp.additionalSettings);

            tmp.setVersion(version);  // ensure we have latest version when updating
            tmp.setUpdatedOn(new Date());

            try {
              upsertDataAsset(tmp, true);
            } catch (Exception e) {
              log.error("Failed to update data asset for Fusion collection " + collectionName + " due to: " + e, e);
            }
            continue;
          }
        }

        // see if we need to update the asset to handle the collection becoming partitioned by time
        Optional<Feature> feature = fusionCollection.getFeature("partitionByTime");
        // When the collection is now partitioned by time and the asset has no partitionBy=time
        // option, every existing option is copied and the time options are appended; an asset
        // already marked time-partitioned is left alone.
        if (feature.isPresent() && feature.get().enabled) {
          // we need to check if any of the features are missing
          Map<String, String> options = tmp.getOptionsMap();
          if (options.containsKey(ConfigurationConstants.PARTITION_BY()) &&
              options.get(ConfigurationConstants.PARTITION_BY()).equals("time")) {
            continue;
          }

          List<String> optionSet = new ArrayList<>();
          for (String opt : options.keySet()) {
            addAsSolrOpts(opt, options.get(opt), optionSet);
          }

          // add the missing partitionBy options
          PartitionByTimeFeature timeFeature = PartitionByTimeFeature.fromFeature(feature.get());
          addAsSolrOpts(ConfigurationConstants.PARTITION_BY(), "time", optionSet);
          addAsSolrOpts(ConfigurationConstants.TIME_PERIOD(), timeFeature.timePeriod, optionSet);
          addAsSolrOpts(ConfigurationConstants.DATETIME_PATTERN(), timeFeature.getDateTimePattern(), optionSet);
          addAsSolrOpts(ConfigurationConstants.TIMESTAMP_FIELD_NAME(), timeFeature.timestampFieldName, optionSet);
          addAsSolrOpts(ConfigurationConstants.TIMEZONE_ID(), timeFeature.getTimezoneId(), optionSet);
          // Max active partitions is added only when the feature defines it.
          if (timeFeature.maxActivePartitions != null) {
            addAsSolrOpts(ConfigurationConstants.MAX_ACTIVE_PARTITIONS(), String.valueOf(timeFeature.maxActivePartitions), optionSet);
          }

          long version = tmp.getVersion(); // required for updating

          tmp = new DataAsset(
              tmp.projectId,
              tmp.name,
              tmp.assetType,
              tmp.description,
              tmp.sourceUri,
              tmp.owner,
              tmp.ownerEmail,
              tmp.tags,
              tmp.format,
              optionSet,
              tmp.filters,
              tmp.sql,
              false,
              tmp.cacheStrategy,
              tmp.dependsOn,
              tmp.createdOn,
              tmp.additionalSettings);

          tmp.setVersion(version);  // ensure we have latest version when updating
          tmp.setUpdatedOn(new Date());

          try {
            log.info("Updating asset " + tmp.name + " to add time partition features: " + tmp);
            upsertDataAsset(tmp, true);
          } catch (Exception e) {
            log.error("Failed to update data asset for Fusion collection " + collectionName + " due to: " + e, e);
          }
        }

        // Reached when the existing asset needed no repair or after a time-partition update; no
        // new asset is created for this collection.
        log.info("Skipping creation of data asset for Fusion collection " + collectionName +
                " as " + tmp.assetType + " " + tmp.id + " already exists.");
        continue;
      }

      // Checked only for collections without any asset of their table name.
      if (FUSION_SYSTEM_COLLECTIONS.contains(collectionName) ||
              tablesInFusionProject.contains(collectionName) ||
              excludedCollectionsByConfig.contains(collectionName) ||
              collectionName.endsWith("_signals_aggr")) {
        log.debug("Skipping creation for data asset for " + collectionName);
        continue; // ignore system collections in Fusion
      }

      // this collection doesn't exist in the Fusion project yet ... create a new asset for it as a table
      log.info("Creating new catalog asset for Fusion collection "+collectionName+
              " in the default "+defaultProject.id+" project.");

      List<String> solrOptions = new ArrayList<>();
      solrOptions.add("collection -> "+fusionCollection.solrParams.name);
      // New assets skip _lw_* fields, *_N_coordinate fields and the raw content field.
      solrOptions.add("exclude_fields -> _lw_*,*_\\d_coordinate,_raw_content_"); // ignore the large binary data field

      Optional<Feature> feature = fusionCollection.getFeature("partitionByTime");
      if (feature.isPresent() && feature.get().enabled) {
        PartitionByTimeFeature timeFeature = PartitionByTimeFeature.fromFeature(feature.get());
        addAsSolrOpts(ConfigurationConstants.PARTITION_BY(), "time", solrOptions);
        addAsSolrOpts(ConfigurationConstants.TIME_PERIOD(), timeFeature.timePeriod, solrOptions);
        addAsSolrOpts(ConfigurationConstants.DATETIME_PATTERN(), timeFeature.getDateTimePattern(), solrOptions);
        addAsSolrOpts(ConfigurationConstants.TIMESTAMP_FIELD_NAME(), timeFeature.timestampFieldName, solrOptions);
        addAsSolrOpts(ConfigurationConstants.TIMEZONE_ID(), timeFeature.getTimezoneId(), solrOptions);
        if (timeFeature.maxActivePartitions != null) {
          addAsSolrOpts(ConfigurationConstants.MAX_ACTIVE_PARTITIONS(), String.valueOf(timeFeature.maxActivePartitions), solrOptions);
        }
      }

      // sort by the collection's unique key
      String collectionZkhost = getZkHostForSearchCluster(fusionCollection.searchClusterId);
      // Rows are sorted ascending on the collection's unique key, which is read from Solr on the
      // collection's own cluster.
      String uniqueKey = SolrQuerySupport.getUniqueKey(collectionZkhost, fusionCollection.solrParams.name);
      solrOptions.add(String.format("solr.params -> sort=%s asc", uniqueKey));

      // A non-default cluster is recorded as a zkhost option; an empty connect string skips the
      // collection with an error.
      if (!solrZkConnect.equals(collectionZkhost)) {
        if (StringUtils.isNotEmpty(collectionZkhost)) {
          solrOptions.add("zkhost -> " + collectionZkhost);
        } else {
          // This shouldn't be possible, but if it is, log an error and skip this collection; can't find  a zkhost
          log.error("Can't register asset for Fusion collection " + fusionCollection.id +
                  " because its ZooKeeper connect string (search cluster: " + fusionCollection.searchClusterId + ") is unknown.");
          continue;
        }
      }

      // Created as a table asset in the default project with the Solr format and the options
      // gathered above; unset fields are null.
      DataAsset solrAsset = new DataAsset(defaultProject.id, assetName, DataAsset.DataAssetType.table,
              "Fusion collection " + collectionName, null, null, null, null,
              "solr", solrOptions, null, null,
              false, null, null, new Date(), null);

      try {
        upsertDataAsset(solrAsset, false);
      } catch (Exception e) {
        log.error("Failed to create data asset for Fusion collection " + collectionName + " due to: " + e, e);
      }
    }
  }

  /**
   * Appends one "name -> value" option; a null value is formatted as "null".
   */
  public static void addAsSolrOpts(String name, String value, List<String> options) {
    options.add(String.format(SOLR_OPTS_FORMAT_STRING, name, value));
  }

  /**
   * Deletes a project, or one asset when a name is given; a 404 counts as already deleted and the
   * response entity is always released.
   */
  protected void deleteDataAsset(String projectId, String assetName) throws Exception {
    String apiPath = getApiPath();
    String assetUri = apiPath + "/catalog/" + projectId;
    if (assetName != null)
      assetUri += "/assets/" + assetName;

    HttpDelete req = new HttpDelete(assetUri);
    HttpEntity respBody = null;
    try {
      respBody = fusionClient.sendRequestToFusion(req);
    } catch (SolrException solrExc) {
      if (solrExc.code() != 404)
        throw solrExc; // if not found - not an error
    } finally {
      closeEntity(respBody);
    }
  }

  /**
   * A null project falls back to a name search; a null asset name fetches the project. A 404 gives
   * an absent result, other errors propagate, and the entity is released in finally.
   */
  protected Optional<DataAsset> getDataAsset(String projectId, String assetName) throws Exception {
    if (projectId == null)
      return findAssetByName(assetName);

    String apiPath = getApiPath();
    String assetUri = apiPath + "/catalog/" + projectId;
    if (assetName != null)
      assetUri += "/assets/" + assetName;

    HttpGet req = new HttpGet(assetUri);
    DataAsset asset = null;
    HttpEntity respBody = null;
    try {
      respBody = fusionClient.sendRequestToFusion(req);
      asset = objectMapper.readValue(respBody.getContent(), DataAsset.class);
    } catch (SolrException solrExc) {
      if (solrExc.code() != 404)
        throw solrExc; // no asset found for the specified name
    } finally {
      closeEntity(respBody);
    }
    return Optional.fromNullable(asset);
  }

  /**
   * Same search as findAssetByName, but any failure is logged and reported as absent.
   */
  protected Optional<DataAsset> safeFindAssetByName(String assetName) {
    Optional<DataAsset> maybeAsset;
    try {
      maybeAsset = findAssetByName(assetName);
    } catch (Exception exc) {
      log.warn("Find asset named "+assetName+" failed due to: "+exc);
      maybeAsset = Optional.absent();
    }
    return maybeAsset;
  }

  /**
   * Queries the catalog _search endpoint by name and returns the first result; a 404 or an empty
   * list gives absent.
   */
  protected Optional<DataAsset> findAssetByName(String assetName) throws Exception {
    String apiPath = getApiPath();
    HttpGet httpGet = new HttpGet(apiPath+"/catalog/_search?name="+assetName);
    HttpEntity respBody = null;
    List<DataAsset> assets = null;
    try {
      respBody = fusionClient.sendRequestToFusion(httpGet);
      assets = objectMapper.readValue(respBody.getContent(),
        new TypeReference<List<DataAsset>>() {});
    } catch (SolrException solrExc) {
      if (solrExc.code() != 404)
        throw solrExc; // no asset found for the specified name
    } finally {
      closeEntity(respBody);
    }

    return (assets != null && assets.size() > 0) ? Optional.of(assets.get(0)) : Optional.absent();
  }

  /**
   * The catalog root lists projects, so a null project id means the project list.
   */
  protected List<DataAsset> getProjects() throws Exception {
    return getAssets(null);
  }

  /**
   * Lists the catalog root or a project's assets; unlike the lookups above, a 404 is not caught
   * and propagates.
   */
  protected List<DataAsset> getAssets(String projectId) throws Exception {
    String apiPath = getApiPath();
    String catalogUri = apiPath + "/catalog";
    if (projectId != null)
      catalogUri += "/" + projectId + "/assets";
    HttpGet req = new HttpGet(catalogUri);
    HttpEntity respBody = null;
    List<DataAsset> assets;
    try {
      respBody = fusionClient.sendRequestToFusion(req);
      assets = objectMapper.readValue(respBody.getContent(),
        new TypeReference<List<DataAsset>>() {});
    } finally {
      closeEntity(respBody);
    }
    return assets;
  }

  /**
   * Parses each cached collection znode and adds its features through the API client. Znodes with
   * no data and unparseable ones are skipped with a log line, so the list can be shorter than the
   * znode count.
   */
  protected List<com.ixsadex.apollo.common.models.Collection> getCollections() throws Exception {
    ZKConnection zkConnection = FusionUtil.getApiZKConnection();
    CollectionClientResource clientResource = FusionClient.clientFor(zkConnection, CollectionClientResource.class);

    List<com.ixsadex.apollo.common.models.Collection> collections = new ArrayList<com.ixsadex.apollo.common.models.Collection>();
    for (ChildData next : collectionZnode.getCurrentData()) {
      byte[] childData = next.getData();
      if (childData == null || childData.length == 0) {
        log.warn("Skipping collection "+next.getPath()+" as its data from ZK is null.");
        continue;
      }
      try {
        com.ixsadex.apollo.common.models.Collection collection =
                objectMapper.readValue(next.getData(), com.ixsadex.apollo.common.models.Collection.class);
        FusionUtil.updateCollectionWithFeatures(collection, zkConnection, clientResource);
        collections.add(collection);
      } catch (Exception exc) {
        log.error("Failed to parse collection from znode at path "+next.getPath()+" due to: "+exc);
      }
    }

    return collections;
  }

  /**
   * Serialises the asset as UTF-8 JSON and sends a PUT to the project or asset URL for updates or
   * a POST to the parent collection URL for creates. Returns the catalog's copy parsed from the
   * response, which callers keep for later updates.
   */
  protected DataAsset upsertDataAsset(final DataAsset asset, boolean isUpdate) throws Exception {
    String apiPath = getApiPath();
    String assetId = asset.projectId + "." + asset.name;
    HttpUriRequest req;
    EntityTemplate et = new EntityTemplate(new JacksonContentProducer(objectMapper, asset));
    et.setContentType("application/json");
    et.setContentEncoding(StandardCharsets.UTF_8.name());
    if (isUpdate) {
      String putUri =
              (asset.assetType == DataAsset.DataAssetType.project)
              ? apiPath + "/catalog/" + asset.name : apiPath+"/catalog/"+asset.projectId+"/assets/"+asset.name;
      HttpPut putReq = new HttpPut(putUri);
      putReq.setEntity(et);
      req = putReq;
      log.info("Updating catalog " + asset.assetType + " " + assetId + " in Fusion at: " + putUri);
    } else {
      String postUri =
              (asset.assetType == DataAsset.DataAssetType.project)
              ? apiPath + "/catalog" : apiPath+"/catalog/"+asset.projectId+"/assets";
      HttpPost postReq = new HttpPost(postUri);
      postReq.setEntity(et);
      req = postReq;
      log.info("Creating new catalog " + asset.assetType + " " + assetId + " in Fusion at: " + postUri+
              " using JSON: " + objectMapper.writeValueAsString(asset));
    }
    HttpEntity respBody = fusionClient.sendRequestToFusion(req);
    DataAsset upserted;
    try {
      upserted = objectMapper.readValue(respBody.getContent(), DataAsset.class);
      if (isUpdate) {
        log.info("Updated catalog " + upserted.assetType + ": " + upserted.id);
      } else {
        log.info("Created new catalog " + upserted.assetType + ": " + upserted.id);
      }
    } finally {
      closeEntity(respBody);
    }
    return upserted;
  }

  /**
   * Authenticated clients use the /api/apollo path and others /api/v1, on whichever server the
   * client reports as available.
   */
  protected String getApiPath() throws Exception {
    String apiPath = (fusionClient.getFusionUser() != null) ? "/api/apollo" : "/api/v1";
    String server = fusionClient.getAvailableServer();
    return server + apiPath;
  }

  /**
   * Streams the object as JSON straight into the HTTP request body when the entity is written.
   */
  private final class JacksonContentProducer implements ContentProducer {
    ObjectMapper mapper;
    Object jsonObj;

    JacksonContentProducer(ObjectMapper mapper, Object jsonObj) {
      this.mapper = mapper;
      this.jsonObj = jsonObj;
    }

    @Override
    public void writeTo(OutputStream outputStream) throws IOException {
      mapper.writeValue(outputStream, jsonObj);
    }
  }

  /**
   * Closes the client's response wrapper directly; any other entity is drained so its connection
   * is released, with failures only logged.
   */
  protected void closeEntity(HttpEntity httpEntity) {
    if (httpEntity != null) {
      if (httpEntity instanceof FusionPipelineClient.HttpEntityAndResponse) {
        ((FusionPipelineClient.HttpEntityAndResponse) httpEntity).close();
      } else {
        try {
          EntityUtils.consume(httpEntity);
        } catch (Exception ignore) {
          log.warn("Failed to consume entity due to: " + ignore);
        }
      }
    }
  }
}
