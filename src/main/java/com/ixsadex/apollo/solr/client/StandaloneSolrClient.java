/*
 * Builds every API object once, up front, against a single base URI, except MBeanAPI, which is
 * made on first use because it needs the server version. Collections are listed from a core admin
 * STATUS call, and the load-balancing flag has no effect since there is one server.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;

/**
 * Client of a single, non-cloud Solr server; collections are its cores.
 */
public class StandaloneSolrClient extends SolrClient {

  private final String baseUri;
  private final CoreAdminAPI coreAdminAPI;
  private final InfoAPI infoAPI;
  private final SearchAPI searchAPI;
  private final PingAPI pingAPI;
  private final SchemaAPI schemaAPI;
  private final LukeAPI lukeAPI;
  private volatile MBeanAPI mbeanAPI;

  public StandaloneSolrClient(String baseUri, Client client, MetricRegistry metricRegistry) {
    super(client, metricRegistry);
    // Drops one trailing slash so paths such as "/admin/cores" join without doubling it: a base
    // ending in "/solr/" becomes "/solr"; only one slash is removed.
    this.baseUri = baseUri.endsWith("/") ? baseUri.substring(0, baseUri.length() - 1) : baseUri;
    this.coreAdminAPI = new CoreAdminAPI(client, metricRegistry, this.baseUri);
    this.infoAPI = new InfoAPI(client, metricRegistry, this.baseUri);
    this.searchAPI = new SearchAPI(client, metricRegistry, this.baseUri);
    // Ping requests go through the same SearchAPI instance.
    this.pingAPI = new PingAPI(searchAPI);
    this.schemaAPI = new RestSchemaAPI(client, metricRegistry, this.baseUri);
    this.lukeAPI = new LukeAPI(client, metricRegistry, this.baseUri);
  }

  @Override
  public Collection<String> listCollections() throws SolrAPIException, IOException {
    MultivaluedHashMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("action", "STATUS");
    // The reply is read as a plain map since only the keys under "status", which are the core
    // names, are needed; no core parameter is sent, so the status is not narrowed to one core.
    Map<?, ?> resp = coreAdminAPI.doGetRequest(CoreAdminAPI.CORES_PATH, params, Map.class);
    Collection<String> res = new ArrayList<>();
    // A reply without a status map gives an empty list.
    if (resp.get("status") instanceof Map) {
      for (Object core : ((Map<?, ?>) resp.get("status")).keySet()) {
        res.add(String.valueOf(core));
      }
    }
    return res;
  }

  @Override
  public boolean isCloud() {
    return false;
  }

  @Override
  public String getBaseUri(boolean lb) {
    // lb is ignored: there is only one server to use.
    return baseUri;
  }

  @Override
  public CoreAdminAPI getCoreAdminAPI() {
    return coreAdminAPI;
  }

  @Override
  public InfoAPI getInfoAPI() {
    return infoAPI;
  }

  @Override
  public PingAPI getPingAPI() {
    return pingAPI;
  }

  @Override
  public SchemaAPI getSchemaAPI() {
    return schemaAPI;
  }

  @Override
  public SearchAPI getSearchAPI() {
    return searchAPI;
  }

  public LukeAPI getLukeAPI() {
    return lukeAPI;
  }

  /**
   * Built on first use, since it needs the server version.
   */
  @Override
  public MBeanAPI getMBeanAPI() {
    // Check-then-set without a lock, so racing first calls may each build an MBeanAPI; the last
    // assignment is kept.
    if (mbeanAPI == null) {
      try {
        mbeanAPI = new MBeanAPI(client, metricRegistry, baseUri, getServerVersion());
      } catch (Exception e) {
        // The checked exception from the version lookup is wrapped because this method declares
        // none.
        throw new IllegalStateException("Cannot read the version of Solr at " + baseUri, e);
      }
    }
    return mbeanAPI;
  }

  @Override
  public void close() {
    // The Jersey client is shared and closed by its owner.
  }
}
