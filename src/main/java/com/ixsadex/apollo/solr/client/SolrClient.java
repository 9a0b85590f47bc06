/*
 * Base for Solr cluster clients: subclasses supply the collection list, base URIs and the per-API
 * objects, while this class keeps the shared Jersey client and metric registry and builds a few
 * helpers on them. getServerVersion reads system info through getInfoAPI once and caches the
 * version for the version checks.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;

import java.io.Closeable;
import java.util.Collection;

import javax.ws.rs.client.Client;

/**
 * Client of one Solr search cluster (SolrCloud or a standalone server) through its HTTP APIs.
 */
public abstract class SolrClient implements Closeable {

  protected final Client client;
  protected final MetricRegistry metricRegistry;

  /**
   * Cache for getServerVersion; volatile so a version stored by one thread is seen by others.
   */
  private volatile InfoAPI.Version serverVersion;

  protected SolrClient(Client client, MetricRegistry metricRegistry) {
    this.client = client;
    this.metricRegistry = metricRegistry;
  }

  public abstract Collection<String> listCollections() throws Exception;

  public abstract boolean isCloud();

  public abstract String getBaseUri(boolean lb);

  public abstract CoreAdminAPI getCoreAdminAPI();

  public abstract InfoAPI getInfoAPI();

  public abstract PingAPI getPingAPI();

  public abstract SchemaAPI getSchemaAPI();

  public abstract SearchAPI getSearchAPI();

  public abstract MBeanAPI getMBeanAPI();

  public String getBaseUri() {
    return getBaseUri(false);
  }

  public Client getJerseyClient() {
    return client;
  }

  public boolean collectionExists(String collection) throws Exception {
    return listCollections().contains(collection);
  }

  /**
   * Version of the Solr server, read once and then kept.
   */
  public InfoAPI.Version getServerVersion() throws Exception {
    // The volatile field is read once so the null check and the return use the same value;
    // concurrent first calls may each fetch the info and each store what it read.
    InfoAPI.Version version = serverVersion;
    if (version == null) {
      InfoAPI.SystemInfo info = getInfoAPI().getSystemInfo();
      if (info == null || info.version == null) {
        throw new IllegalStateException("Solr at " + getBaseUri() + " did not report its version");
      }
      version = info.version;
      serverVersion = version;
    }
    return version;
  }

  public boolean isServerVersionAtLeast(int major, int minor, int bugfix) throws Exception {
    return getServerVersion().isSolrVersionAtLeast(major, minor, bugfix);
  }
}
