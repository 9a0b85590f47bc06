/*
 * Connects to a SolrCloud cluster through ZooKeeper using Curator. It then builds a set of Solr
 * API wrappers, and all of them send requests through one SolrLoadBalancer fed by a
 * SolrLiveNodesCache. Some wrappers are chosen by the server version read during construction.
 * Cluster information comes either from the ZooKeeper info servlet or from the Collections API,
 * and the choice is made once, on first use. Creating and deleting a collection combines config
 * set handling in ZooKeeper with Collections API calls, and the client also serves as its own node
 * filter, narrowing live nodes to a collection's nodes through a bounded, periodically refreshed
 * cache of per-collection cluster state.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.ws.rs.client.Client;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrCloudClient extends SolrClient implements NodeFilterSupport
{
    private static final Logger LOG = LoggerFactory.getLogger(SolrCloudClient.class);

    /**
     * ZooKeeper path holding cluster-wide properties; getUrlScheme reads only its urlScheme field.
     */
    private static final String CLUSTER_PROPS = "/clusterprops.json";

    private final CollectionsAPI collectionsAPI;
    private final CoreAdminAPI coreAdminAPI;
    /**
     * Empty when the server version is below 7.0 or cannot be read; createCollection uses it only
     * when present.
     */
    private final Optional<AutoScalingAdminAPI> autoScalingAdminAPI;
    private final InfoAPI infoAPI;
    private final PingAPI pingAPI;
    private final SchemaAPI restSchemaAPI;
    private final SchemaAPI xmlSchemaAPI;
    private final SearchAPI searchAPI;
    private final MBeanAPI mbeanAPI;
    private final LukeAPI lukeAPI;
    private final ConfigSetUploader configSetUploader;
    private final ConfigSetManager configSetManager;
    private final SolrConfigAPI solrConfigAPI;
    private final CuratorFramework curator;
    private final SolrLoadBalancer loadBalancer;
    private final SolrLiveNodesCache nodesCache;

    /**
     * Three states: null means not yet decided, empty means the Collections API is used, and
     * present means the ZooKeeper info servlet is used; it is set on the first getZookeeperAPI
     * call.
     */
    private Optional<ZookeeperAPI> zookeeperAPI = null;

    /**
     * Per-collection cluster state keyed by collection name, read only by the node filtering path
     * below.
     */
    private final LoadingCache<String, CachedClusterState> clusterStateCache;

    public SolrCloudClient(final ZkConnectConfig zkConfig, final Client client, MetricRegistry metricRegistry) throws Exception {
        super(client, metricRegistry);

        CuratorFrameworkFactory.Builder cfb = CuratorFrameworkFactory.builder().connectString(zkConfig.getConnectStr());
        if (zkConfig.getClientTimeout() != null) {
            cfb.sessionTimeoutMs(zkConfig.getClientTimeout());
        }
        if (zkConfig.getConnectTimeout() != null) {
            cfb.connectionTimeoutMs(zkConfig.getConnectTimeout());
        }
        // Exponential backoff with the given values is used only when both base sleep and retry
        // count are set; if either is null, the fallback is a 1000 ms base sleep with 3 retries.
        // Each null timeout leaves Curator's default in place.
        if (zkConfig.getBaseSleepMs() != null && zkConfig.getMaxRetries() != null) {
            cfb.retryPolicy(new ExponentialBackoffRetry(zkConfig.getBaseSleepMs(), zkConfig.getMaxRetries()));
        }
        else {
            cfb.retryPolicy(new ExponentialBackoffRetry(1000, 3));
        }
        curator = cfb.build();
        // Curator must be started here because getUrlScheme and the nodes cache read ZooKeeper
        // during construction; any failure in the try block closes it again and rethrows.
        curator.start();
        try {

        // Built before the load balancer because filterLiveNodes, reached through the balancer,
        // reads this cache; its loader reads collectionsAPI only when a load runs, after
        // construction has assigned that field. Entries refresh after 300 seconds.
        clusterStateCache = initClusterStateCache(300);

        nodesCache = new SolrLiveNodesCache(curator, getUrlScheme());
        // Passes this client as the NodeFilterSupport, so filtered endpoint requests end up in
        // filterLiveNodes below.
        loadBalancer = new SolrLoadBalancer(nodesCache, this);

        searchAPI = new SearchAPI(this.client, this.metricRegistry, loadBalancer);
        pingAPI = new PingAPI(searchAPI);
        collectionsAPI = new CollectionsAPI(this.client, this.metricRegistry, loadBalancer, pingAPI);
        coreAdminAPI = new CoreAdminAPI(this.client, this.metricRegistry, loadBalancer);
        infoAPI = new InfoAPI(this.client, this.metricRegistry, loadBalancer);
        // If the version cannot be read, the two-argument isServerVersionAtLeast returns false, so
        // this falls back to RestSchemaAPI and leaves autoScalingAdminAPI empty.
        restSchemaAPI = isServerVersionAtLeast(6,0) ?
                new BulkRestSchemaAPI(this.client, this.metricRegistry, loadBalancer) : new RestSchemaAPI(this.client, this.metricRegistry, loadBalancer);

        autoScalingAdminAPI = isServerVersionAtLeast(7,0) ?
                Optional.of(new AutoScalingAdminAPI(this.client, this.metricRegistry, loadBalancer)) : Optional.empty();

        lukeAPI = new LukeAPI(this.client, this.metricRegistry, loadBalancer);

        configSetUploader = new ConfigSetUploader(curator, infoAPI);
        configSetManager = new ConfigSetManager(curator);

        // These two are built on the Curator client and config set manager, and xmlSchemaAPI is
        // layered on solrConfigAPI, so they must stay in this order.
        solrConfigAPI = new XmlSolrConfigAPI(curator, configSetManager, collectionsAPI, getServerVersion());
        xmlSchemaAPI = new XmlSchemaAPI(solrConfigAPI, configSetManager);

        mbeanAPI = new MBeanAPI(this.client, this.metricRegistry, loadBalancer, getServerVersion());
        } catch (Throwable t) {
            curator.close();
            throw t;
        }
    }

    /**
     * Closes the live nodes cache first, logging its IOException instead of propagating it, then
     * pauses one second before closing Curator; an interrupt during the pause is swallowed and
     * closing continues.
     */
    private void shutdown() throws Exception {

        if (nodesCache != null) {
            try {
                nodesCache.close();
            } catch (IOException e) {
                LOG.error("SolrCloudClient.shutdown(): exception while closing nodesCache: " + e.getLocalizedMessage());
            }
        }
        // wait a second before closing the curator client
        try {
            Thread.sleep(1000);
        } catch (InterruptedException ignore) {}

        curator.close();
    }

    /**
     * Wraps any failure from shutdown in an IOException to fit the close signature.
     */
    @Override
    public void close() throws IOException {
        try {
            shutdown();
        } catch (Exception e) {
            throw new IOException("Error while closing SolrCloudClient: ", e);
        }
    }

    /**
     * Reads collection names from the ZooKeeper info servlet on servers older than 4.8 or of
     * unknown version, otherwise from the Collections API.
     */
    @Override
    public Collection<String> listCollections() throws Exception {
        return (getZookeeperAPI().isPresent()) ?
            zookeeperAPI.get().getClusterState().collections.keySet() :
            getCollectionsAPI().listCollections();
    }

    public ZookeeperAPI.ClusterState getClusterState() throws SolrAPIException, IOException {
        return (getZookeeperAPI().isPresent()) ?
                zookeeperAPI.get().getClusterState() :
                getCollectionsAPI().getClusterState();
    }

    /**
     * Returns null when the collection is absent from the cluster state; on the Collections API
     * path only that collection's state is requested.
     */
    public ZookeeperAPI.CollectionInfo getCollectionInfo(String collection) throws SolrAPIException, IOException {
        return (getZookeeperAPI().isPresent()) ?
                zookeeperAPI.get().getClusterState().collections.get(collection) :
                getCollectionsAPI().getClusterState(collection).collections.get(collection);
    }

    @Override public boolean isCloud() {
        return true;
    }

    /**
     * With lb true each call may pick a different live node; otherwise the balancer keeps
     * returning the same node while it stays live.
     */
    @Override
    public String getBaseUri(boolean lb) {
        if (lb) {
            return loadBalancer.getRandomEndpoint();
        }

        return loadBalancer.getEndpoint();
    }

    /**
     * Takes an optional config template name from the command's additional properties under
     * configTemplate; when absent it is null, which selects the template-less upload in the
     * overload below.
     */
    public void createCollection(CollectionsAPI.CreateCollectionCmd cmd) throws Exception {
        String template = (String)cmd.getAdditionalProperties().getOrDefault("configTemplate", null);
        createCollection(cmd, template);
    }

    /**
     * Create collection via Solr's Collections API, uploading the configSets to ZK if needed.
     */
    public void createCollection(CollectionsAPI.CreateCollectionCmd command, String template) throws Exception {
        final long startMs = System.currentTimeMillis();
        CollectionsAPI.CreateCollectionCmd cmd = new CollectionsAPI.CreateCollectionCmd(command);
        autoScalingAdminAPI.ifPresent(api -> {
            // with a cluster policy on Solr older than 7.6, don't limit shards per node
            if (api.isClusterPolicyDefined() && !isServerVersionAtLeast(7, 6))
                cmd.additionalProperties.put("maxShardsPerNode", -1);
        });
        // A config set is uploaded only when the command names none, and the name returned by the
        // upload becomes the collection's config name; e.g. collection books with no config name
        // and a null template goes through uploadConfigsForCollection(books).
        if (cmd.collectionConfigName == null) {
            if (template == null) {
                cmd.collectionConfigName = getConfigSetUploader().uploadConfigsForCollection(cmd.name);
            }
            else {
                cmd.collectionConfigName = getConfigSetUploader().uploadConfigsForCollection(cmd.name, template);
            }
        }
        getCollectionsAPI().createCollection(cmd);
        // Waits for the new collection to answer an OK ping before the elapsed time is measured
        // and logged.
        getPingAPI().waitForOkPing(cmd.name, 60, 500);

        long tookMs = System.currentTimeMillis() - startMs;
        LOG.info("Solr collection {} created, took {} ms", cmd.name, tookMs);
    }

    /**
     * Elapsed time covers only the Collections API reload call and is logged only when that call
     * returns without throwing.
     */
    public void reloadCollection(String collectionName) throws Exception {
        final long startMs = System.currentTimeMillis();
        getCollectionsAPI().reloadCollection(collectionName, true);
        long tookMs = System.currentTimeMillis() - startMs;
        LOG.info("Solr collection {} reloaded, took {} ms", collectionName, tookMs);
    }

    public void deleteCollection(String collection, boolean deleteConfigs) throws Exception
    {
        // we want to know the config set before deleting the collection, to determine if we can safely delete the configs
        String configSet = getConfigSetManager().getConfigSetForCollection(collection);
        getCollectionsAPI().deleteCollection(collection);
        if (!deleteConfigs)
        {
            return;
        }

        // The config set is deleted only if no other remaining collection uses it. Example: books
        // and books2 both use config set cfg; deleting books with deleteConfigs true finds cfg on
        // books2, so cfg is kept and a warning is logged.
        boolean shared = false;

        // Listed after the delete, so the deleted collection normally no longer appears; the name
        // check below skips it anyway.
        Collection<String> collections = listCollections();
        for (String collectionName : collections)
        {
            // A collection whose config set cannot be read counts as not sharing, so a failed
            // lookup does not stop the check.
            try {
                if (!collectionName.equals(collection))
                {
                    if (configSet.equals(getConfigSetManager().getConfigSetForCollection(collectionName)))
                    {
                        shared = true;
                    }
                }
            }
            catch (Exception e) {
                // ignore and check the next collection
            }
        }
        if (shared)
        {
            LOG.warn("Not removing configSet {} for collection {} because it is shared with other collections", configSet, collection);
        }
        else
        {
            getConfigSetUploader().deleteConfigSet(configSet);
        }
    }

    public CollectionsAPI getCollectionsAPI() {
        return collectionsAPI;
    }

    @Override
    public CoreAdminAPI getCoreAdminAPI() {
        return coreAdminAPI;
    }

    @Override
    public InfoAPI getInfoAPI() {
        return infoAPI;
    }

    /**
     * Gets a list of InfoApis, each with a distinct Solr endpoint.
     * @return A map from Solr endpoints to InfoApis
     */
    public Map<String, InfoAPI> getInfoAPIs() {
        // Each live node gets its own InfoAPI bound to that node's URL, so calls through it bypass
        // the load balancer; the map is empty if no nodes are live.
        Map<String, InfoAPI> apis = new HashMap<>();
        if (nodesCache != null) {
            for (String endpoint : nodesCache.getLiveNodes()) {
                apis.put(endpoint, new InfoAPI(client, metricRegistry, endpoint));
            }
        } else {
            // fallback to using default endpoint
            apis.put(getBaseUri(), infoAPI);
        }
        return apis;
    }

    /**
     * Pairs a CoreAdminAPI bound to one replica's node with the core name to query on that node.
     */
    public static class CoreAdminAPIEndpointAndCoreName {
        public final CoreAdminAPI coreAdminApi;
        public final String coreName;

        public CoreAdminAPIEndpointAndCoreName(CoreAdminAPI coreAdminApi, String coreName) {
            this.coreAdminApi = coreAdminApi;
            this.coreName = coreName;
        }
    }

    /**
     * Gets a CoreAdminAPIEndpointAndCoreName for each active replica of the given collection.
     * @return A List of CoreAdminAPIEndpointAndCoreName objects for the active Solr cores of a given collection
     */
    public List<CoreAdminAPIEndpointAndCoreName> getCoreAdminApis(String collection) throws SolrAPIException, IOException {
        // Walks every shard and replica of the collection and keeps only replicas whose state is
        // exactly active. An unknown collection, or null shard or replica maps, gives an empty
        // list rather than an error.
        List<CoreAdminAPIEndpointAndCoreName> res = new ArrayList<>();
        ZookeeperAPI.CollectionInfo collectionInfo = getCollectionInfo(collection);
        if(collectionInfo != null && collectionInfo.shards != null){
            for (ZookeeperAPI.ShardInfo shardInfo : collectionInfo.shards.values()) {
                if(shardInfo.replicas != null) {
                    for (ZookeeperAPI.ReplicaInfo replicaInfo : shardInfo.replicas.values()) {
                        if ("active".equals(replicaInfo.state)) {
                            CoreAdminAPI api = new CoreAdminAPI(client, metricRegistry, replicaInfo.baseUrl);
                            CoreAdminAPIEndpointAndCoreName item = new CoreAdminAPIEndpointAndCoreName(api, replicaInfo.core);
                            res.add(item);
                        }
                    }
                }
            }
        }

        return res;
    }

    /**
     * Returns the first init failure message, across active replicas in map order, whose core key
     * starts with the collection name; e.g. collection books matches key books_shard1_replica_n1.
     * Returns null when nothing matches or when the API calls fail, and the failure is logged.
     */
    public String getCoresInitFailures(String collection) {
        try {
            final List<CoreAdminAPIEndpointAndCoreName> items = getCoreAdminApis(collection);
            for (CoreAdminAPIEndpointAndCoreName item : items) {
                // the core status call may fail with an IllegalStateException if another thread is making
                // the same call at the moment; in that case it is retried once
                Map<String, String> initFailures;
                try {
                    initFailures = item.coreAdminApi.getAllCoreStatus(item.coreName).initFailures;
                }
                catch (SolrAPIException e) {
                    // Only this exact IllegalStateException message is retried, and only once; a
                    // second failure propagates to the outer catch.
                    if (e.getCause() != null && e.getCause() instanceof IllegalStateException && e.getMessage().contains("appears both in delegate and in cache")) {
                        // retry
                        initFailures = item.coreAdminApi.getAllCoreStatus(item.coreName).initFailures;
                    }
                    else {
                        throw e;
                    }
                }
                // A core status with no initFailures map is skipped, and the search continues with
                // the next replica.
                if (null == initFailures) {
                    continue;
                }
                for (String key : initFailures.keySet()) {
                    if (key.startsWith(collection)) {
                        return initFailures.get(key);
                    }
                }
            }
        }
        catch (SolrAPIException | IOException e) {
            LOG.warn("Could not check Solr cores init failures using Solr API-s", e);
        }

        return null;
    }

    @Override
    public PingAPI getPingAPI() {
        return pingAPI;
    }

    @Override
    public SchemaAPI getSchemaAPI() {
        // the xml based schema API is the default
        return xmlSchemaAPI;
    }

    public SchemaAPI getRestSchemaAPI() {
        return restSchemaAPI;
    }

    public SchemaAPI getXmlSchemaAPI() { return xmlSchemaAPI; }

    @Override
    public SearchAPI getSearchAPI() {
        return searchAPI;
    }

    @Override
    public MBeanAPI getMBeanAPI() {
        return mbeanAPI;
    }

    public LukeAPI getLukeAPI() {
        return lukeAPI;
    }

    public ConfigSetUploader getConfigSetUploader() {
        return configSetUploader;
    }

    public SolrConfigAPI getSolrConfigAPI() { return solrConfigAPI; }

    public ConfigSetManager getConfigSetManager() {
        return configSetManager;
    }

    public SolrLiveNodesCache getSolrLiveNodesCache() {
        return nodesCache;
    }

    public CuratorFramework getCuratorFramework() {
        return curator;
    }

    /**
     * Servers at 4.8.0 or later use the Collections API; older servers, and any case where the
     * version cannot be read, fall back to the ZooKeeper info servlet.
     */
    private boolean useZookeeperAPI() {
        try {
            if (isServerVersionAtLeast(4,8,0)) {
                LOG.debug("Solr server '"+getBaseUri()+"' is "+getServerVersion().solrSpecVersion+", will use Collections API to read collections info");
                return false;
            }
            else {
                LOG.debug("Solr server '"+getBaseUri()+"' is "+getServerVersion().solrSpecVersion+", will use ZookeeperAPI (ZookeeperInfoServlet) to read collections info");
                return true;
            }
        }
        catch (Exception e) {
            LOG.warn("Cannot get Solr version, will use ZookeeperAPI (ZookeeperInfoServlet) to read collections info", e);
            return true;
        }
    }

    public Optional<ZookeeperAPI> getZookeeperAPI() {
        // Decided once; later calls return the same Optional without asking the server again.
        if (zookeeperAPI==null) {
            zookeeperAPI = useZookeeperAPI() ?
                    Optional.of(new ZookeeperAPI(client, metricRegistry, loadBalancer)) : Optional.empty();
        }
        return zookeeperAPI;
    }

    /**
     * Two-part variant that treats any error while reading the version as an older server and
     * returns false.
     */
    protected boolean isServerVersionAtLeast(int major, int minor) {
        try {
            return isServerVersionAtLeast(major, minor, 0);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Target for parsing the cluster properties JSON; unknown fields are ignored, so only
     * urlScheme is read.
     */
    @SuppressWarnings("unused")
    @JsonIgnoreProperties(ignoreUnknown=true)
    private static class ClusterProps {
        public String urlScheme;
    }

    /**
     * Returns http unless the cluster properties node exists and holds a non-null urlScheme; e.g.
     * a stored https is returned as is and handed to the nodes cache by the constructor. Any
     * ZooKeeper or JSON error is logged and also yields http.
     */
    public String getUrlScheme() {
        String urlScheme = "http";
        try {
            if(curator.checkExists().forPath(CLUSTER_PROPS) != null){
                // get /clusterprops.json to see if we'll need https while talking to nodes
                byte[] clusterPropsJson = curator.getData().forPath(CLUSTER_PROPS);
                if (clusterPropsJson != null) {
                    ObjectMapper mapper = new ObjectMapper();
                    ClusterProps props = mapper.readValue(clusterPropsJson, ClusterProps.class);
                    if (props != null && props.urlScheme != null) {
                        urlScheme = props.urlScheme;
                    }
                }
            }
        }
        catch (Exception e) {
            LOG.warn("Could not read Solr "+CLUSTER_PROPS+" file", e);
        }
        return urlScheme;
    }

    /**
     * ZooKeeper connection settings where only the connect string is required; each null Integer
     * either leaves the matching Curator setting at its default or, for the retry values, selects
     * the constructor's fallback policy.
     */
    public static class ZkConnectConfig
    {
        private final String connectStr;
        private Integer clientTimeout;
        private Integer connectTimeout;
        private Integer baseSleepMs;
        private Integer maxRetries;

        private ZkConnectConfig(String connectStr, Integer clientTimeout, Integer connectTimeout, Integer baseSleepMs, Integer maxRetries)
        {
            this.connectStr = connectStr;
            this.clientTimeout = clientTimeout;
            this.connectTimeout = connectTimeout;
            this.baseSleepMs = baseSleepMs;
            this.maxRetries = maxRetries;
        }

        public String getConnectStr()
        {
            return connectStr;
        }

        public Integer getClientTimeout()
        {
            return clientTimeout;
        }

        public Integer getConnectTimeout()
        {
            return connectTimeout;
        }

        public Integer getBaseSleepMs()
        {
            return baseSleepMs;
        }

        public Integer getMaxRetries()
        {
            return maxRetries;
        }

        /**
         * Fluent builder; values never set stay null.
         */
        public static class Builder
        {
            private final String connectStr;
            private Integer clientTimeout;
            private Integer connectTimeout;
            private Integer baseSleepMs;
            private Integer maxRetries;

            public Builder(String connectStr)
            {
                this.connectStr = connectStr;
            }

            public Builder clientTimeout(Integer clientTimeout)
            {
                this.clientTimeout = clientTimeout;
                return this;
            }

            public Builder connectTimeout(Integer connectTimeout)
            {
                this.connectTimeout = connectTimeout;
                return this;
            }

            public Builder baseSleepMs(Integer baseSleepMs)
            {
                this.baseSleepMs = baseSleepMs;
                return this;
            }

            public Builder maxRetries(Integer maxRetries)
            {
                this.maxRetries = maxRetries;
                return this;
            }

            public ZkConnectConfig build()
            {
                return new ZkConnectConfig(connectStr, clientTimeout, connectTimeout, baseSleepMs, maxRetries);
            }
        }
    }

    // Cached cluster state of a collection; an empty state expires early so it gets refreshed sooner
    private static class CachedClusterState {
        ZookeeperAPI.ClusterState clusterState;
        /**
         * Minus one marks a valid state that waits for the normal cache refresh; otherwise this is
         * the wall-clock millisecond after which an empty state should be reloaded.
         */
        long expiryTimeIfEmpty = -1L;
    }

    /**
     * Returns the cached state for a collection, or empty for a null or empty id or a failed cache
     * lookup. Lookups slower than 80 ms are logged as warnings.
     */
    protected Optional<ZookeeperAPI.ClusterState> getClusterStateForCollection(String collectionId) {
        if (collectionId == null || collectionId.isEmpty()) {
            return Optional.empty();
        }

        CachedClusterState ccs = null;
        long startMs = System.currentTimeMillis();
        try {
            ccs = clusterStateCache.get(collectionId);
        } catch (ExecutionException e) {
            LOG.warn("Failed to get ClusterState from cache for "+collectionId+" due to: "+e);
        }
        long diffMs = System.currentTimeMillis() - startMs;
        if (diffMs > 80) {
            LOG.warn("Took {}ms to lookup ClusterState for {}", diffMs, collectionId);
        }

        if (ccs == null) {
            return Optional.empty();
        }

        // An empty state past its early expiry triggers a cache refresh, but this call still
        // returns the empty state; e.g. a state loaded at t gets expiry t+30000, and a lookup at
        // t+31000 refreshes and returns the old value.
        if (ccs.expiryTimeIfEmpty > 0 && startMs > ccs.expiryTimeIfEmpty) {
            LOG.warn("Refreshing cached ClusterState for "+collectionId+": "+ccs.clusterState);
            clusterStateCache.refresh(collectionId);
        }

        return Optional.of(ccs.clusterState);
    }

    /**
     * Holds at most 100 collections and reloads an entry on access once it is older than the given
     * number of seconds. Load errors and invalid states are logged rather than thrown, and the
     * loaded entry gets a non-null clusterState with a non-null collections map, so callers can
     * index it directly.
     */
    protected LoadingCache initClusterStateCache(int clusterStateCacheTTL) {
        return CacheBuilder.newBuilder().maximumSize(100).refreshAfterWrite(clusterStateCacheTTL, TimeUnit.SECONDS).build(
                new CacheLoader<String, CachedClusterState>() {
                    @Override
                    public CachedClusterState load(String solrCollectionId) throws Exception {

                        CachedClusterState ccs = new CachedClusterState();
                        try {
                            ccs.clusterState = collectionsAPI.getClusterState(solrCollectionId);
                            if (ccs.clusterState == null ||
                                    ccs.clusterState.collections == null ||
                                    !ccs.clusterState.collections.containsKey(solrCollectionId) ||
                                    ccs.clusterState.collections.get(solrCollectionId).assignedNodes().isEmpty())
                            {
                                LOG.warn("ClusterState for {} read from Solr is invalid: {}", solrCollectionId, ccs.clusterState);
                            }
                        } catch (Exception exc) {
                            LOG.warn("Failed to load ClusterState for collection {} due to: {}", solrCollectionId, exc);
                        }

                        if (ccs.clusterState == null) {
                            ccs.clusterState = new ZookeeperAPI.ClusterState();
                            // NB: we can just leave the nodes empty here as we ensure collections is not null below
                        }

                        if (ccs.clusterState.collections == null) {
                            ccs.clusterState.collections = Collections.emptyMap();
                        }

                        // A missing collection, or one with no assigned nodes, is cached with a
                        // 30-second early expiry, so getClusterStateForCollection reloads it long
                        // before the normal refresh interval.
                        if (!ccs.clusterState.collections.containsKey(solrCollectionId) ||
                                ccs.clusterState.collections.get(solrCollectionId).assignedNodes().isEmpty())
                        {
                            ccs.expiryTimeIfEmpty = System.currentTimeMillis() + 30000;
                        }

                        return ccs;
                    }
                });
    }

    @Override
    public List<String> filterLiveNodes(List<String> liveNodes, String nodeFilter) {
        // Only filters of the form coll:name narrow the list; e.g. coll:books filters by
        // collection books, while a null or any other filter returns the live nodes unchanged.
        if (nodeFilter == null || !nodeFilter.startsWith("coll:")) {
            return liveNodes;
        }

        String solrCollectionId = nodeFilter.substring("coll:".length());
        return filterLiveNodesByCollection(solrCollectionId, liveNodes);
    }

    /**
     * Keeps the collection's assigned nodes that are currently live, in assigned-node order.
     * Example: live a, b, c with assigned b, d gives b; assigned d alone matches nothing, so all
     * of a, b, c are returned, as they also are when no state or collection info exists.
     */
    protected List<String> filterLiveNodesByCollection(String solrCollectionId, List<String> liveNodes) {
        // filter live nodes by the collection
        Optional<ZookeeperAPI.ClusterState> maybeClusterState = getClusterStateForCollection(solrCollectionId);
        if (maybeClusterState.isPresent()) {
            ZookeeperAPI.CollectionInfo collectionInfo = maybeClusterState.get().collections.get(solrCollectionId);
            if (collectionInfo != null) {
                List<String> liveNodesForCollection = collectionInfo.assignedNodes().stream()
                        .filter(liveNodes::contains)
                        .collect(Collectors.toList());
                if (!liveNodesForCollection.isEmpty()) {
                    return liveNodesForCollection;
                }
            }
        }

        // return all live nodes
        return liveNodes;
    }
}
