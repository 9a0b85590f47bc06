/*
 * Obtains Hadoop-auth cookies for Solr nodes through the given Authenticator and caches one per
 * Solr admin endpoint. Each incoming URL is first reduced to scheme, host, port and a path built
 * from the node's Solr base path plus "admin", so all URLs on one node share a cookie. The base
 * path comes from the connect string's path for a non-cloud cluster, or from ZooKeeper live nodes
 * for a cloud cluster, and is cached per host:port. Both public methods are synchronized, so
 * creation and refresh run one at a time.
 */
package com.ixsadex.apollo.common.auth.kerberos;

import com.ixsadex.apollo.common.models.SearchCluster;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.hadoop.security.authentication.client.AuthenticatedURL;
import org.apache.hadoop.security.authentication.client.AuthenticationException;
import org.apache.hadoop.security.authentication.client.Authenticator;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KrbCookieGenerator implements KerberosCookieGenerator {
    private static Logger LOG = LoggerFactory.getLogger(KrbAuthenticator.class);
    private static final String ZK_LIVE_NODES_ZNODE = "/live_nodes";

    private Authenticator authenticator;
    /**
     * Keyed by the normalized admin endpoint from getSolrEndpoint, not by the raw request URL.
     */
    private ConcurrentHashMap<String, String> cookiePerHost;
    /**
     * Base paths ending in "/", keyed by "host:port"; filled lazily, and for a cloud cluster
     * filled for every live node in one scan.
     */
    private ConcurrentHashMap<String, String> solrBasePathPerHost;
    private final SearchCluster searchCluster;

    public KrbCookieGenerator(Authenticator authenticator, SearchCluster searchCluster) {
        this.authenticator = authenticator;
        this.searchCluster = searchCluster;
        this.cookiePerHost = new ConcurrentHashMap<>();
        this.solrBasePathPerHost = new ConcurrentHashMap<>();
    }

    /**
     * Returns the cached cookie for the URL's endpoint, or on a miss authenticates and caches a
     * new one.
     */
    @Override
    public synchronized String createOrGetKerberosCookie(String url) throws IOException, AuthenticationException {

        String key = getSolrEndpoint(url);

        String cookie = this.cookiePerHost.get(key);
        if (cookie != null) {
            LOG.debug(String.format("Get Kerberos Cookie for url [%s]", key));
            return cookie;
        } else {
            return  this.refreshKerberosCookie(key);
        }
    }
    /**
     * Always authenticates anew and overwrites the cached cookie; an already normalized endpoint
     * maps to itself, so callers may pass either form.
     */
    @Override
    public synchronized String refreshKerberosCookie(String url) throws IOException, AuthenticationException {

        String key = getSolrEndpoint(url);

        URL urlConn = new URL(key);
        AuthenticatedURL.Token token = new AuthenticatedURL.Token();
        authenticator.authenticate(urlConn, token);

        String authToken = token.toString();
        // Quotes the token unless it already starts with a quote, so the cookie reads
        // hadoop.auth="token".
        if(authToken != null && !authToken.startsWith("\"") ) {
            authToken = "\"" + authToken + "\"";
        }
        String cookie = "hadoop.auth="+ authToken;

        LOG.debug(String.format("Refresh Kerberos Cookie for url [%s]", key));

        this.cookiePerHost.put(key, cookie);
        return cookie;
    }

    /**
     * Rebuilds the URL from its scheme, host and port, replacing any path and query with the
     * node's base path followed by "admin". Any failure, including an unknown host in ZooKeeper,
     * is logged and rethrown as IOException.
     */
    String getSolrEndpoint(String url) throws IOException{
        try {
            URI uri = new URI(url);
            URI solrEndpoint = (new URIBuilder())
                    .setScheme(uri.getScheme())
                    .setHost(uri.getHost())
                    .setPort(uri.getPort())
                    .setPath(String.format("/%sadmin", getSolrBasePath(uri.getHost(), uri.getPort()))).build();
            return solrEndpoint.toString();
        } catch(Exception e) {
            LOG.error("Exception for url [" + url + "] ", e);
            throw new IOException(e.getMessage());
        }
    }

    String getSolrBasePath(String host, int port) throws Exception {
        String solrBasePath = this.solrBasePathPerHost.get(String.format("%s:%s", new Object[] { host, Integer.valueOf(port)}));

        if ( solrBasePath != null ) {
            return solrBasePath;
        } else if (!this.searchCluster.isCloud()){
            String solrUrl = this.searchCluster.getConnectString();
            URI uri = new URI(solrUrl);
            solrBasePath = uri.getPath();
            if(!solrBasePath.endsWith("/")){
                solrBasePath = solrBasePath + "/";
            }
            this.solrBasePathPerHost.put(String.format("%s:%s", new Object[]{host, Integer.valueOf(port)}), solrBasePath);
            LOG.debug(String.format("Solr path form url [%s] -> [%s]", solrUrl, solrBasePath));
            return solrBasePath;
        } else {
            return getBasePathFromZK(String.format("%s:%s", host, port));
        }
    }

    /**
     * Opens a short-lived Curator client on the connect string, retrying with exponential backoff
     * from 1000 ms up to 3 times, and closes it in finally whether or not the lookup succeeds.
     */
    String getBasePathFromZK(String key) throws IOException {

        CuratorFramework curator = null;
        try {
            curator = CuratorFrameworkFactory.builder()
                    .connectString(this.searchCluster.getConnectString())
                    .retryPolicy(new ExponentialBackoffRetry(1000, 3))
                    .build();
            curator.start();
            return getBasePathFromZK(curator, key);
        } finally {
            if(curator != null) {
                curator.close();
            }
        }
    }

    /**
     * Reads the children of /live_nodes once, caches a base path for each node's host:port, then
     * returns the one for key or throws IOException when that host is not live.
     */
    String getBasePathFromZK(CuratorFramework curator, String key) throws IOException {

        PathChildrenCache pathCache = null;
        try {

            pathCache = new PathChildrenCache(curator, ZK_LIVE_NODES_ZNODE, true);
            pathCache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
            for(ChildData child : pathCache.getCurrentData()) {
                String liveNode = child.getPath().replace(ZK_LIVE_NODES_ZNODE + "/", "");
                int splitPointBetweenHostPortAndContext = liveNode.indexOf("_");
                try {
                    String solrUrl = "http://" +
                            liveNode.substring(0, splitPointBetweenHostPortAndContext) +"/" +
                            URLDecoder.decode(liveNode,"UTF-8").substring(splitPointBetweenHostPortAndContext+1);
                    URI uri = new URI(solrUrl);
                    String solrBasePath = uri.getPath();
                    if(!solrBasePath.endsWith("/")){
                        solrBasePath = solrBasePath + "/";
                    }
                    this.solrBasePathPerHost.put(String.format("%s:%s", new Object[]{uri.getHost(), Integer.valueOf(uri.getPort())}), solrBasePath);
                    LOG.info(String.format("Solr path form url [%s] -> [%s]", solrUrl, solrBasePath));
                } catch (UnsupportedEncodingException e) {
                    LOG.warn("Could not decode SolrCloud node address from ZNode's name", e);
                }
            }
        } catch(Exception ex) {
            // Any other failure ends the whole scan and surfaces as IOException; the path cache is
            // still closed in finally.
            LOG.error("Error getting Solr's path form Zk", ex);
            throw new IOException(ex.getMessage());
        } finally {
            if (pathCache != null) {
                pathCache.close();
            }
        }

        // The lookup runs after the scan so the key is matched against every node just cached.
        String solrBasePath = this.solrBasePathPerHost.get(key);
        if ( solrBasePath != null ) {
            return solrBasePath;
        } else {
            String error = String.format("Solr's host [%s] has not found in ZK live_nodes", key);
            LOG.error(error);
            throw new IOException(error);
        }

    }

}
