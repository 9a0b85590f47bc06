/*
 * Sends STATUS requests to Solr's core admin handler and binds the JSON reply to nested classes: a
 * response maps core names to SolrCoreStatus entries, each with an IndexStatus. getCoreStatus
 * calls getAllCoreStatus and picks one entry out of that map, and each bound class ignores JSON
 * properties it does not declare.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Solr's core admin handler (/admin/cores), used here to read core status.
 */
public class CoreAdminAPI extends BaseSolrAPI {

  /**
   * Package-visible so StandaloneSolrClient can send its own STATUS request to the same path.
   */
  static final String CORES_PATH = "/admin/cores";

  public CoreAdminAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
    super(client, metricRegistry, baseUri);
  }

  /**
   * Load-balanced variant, visible only inside the package.
   */
  CoreAdminAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
    super(client, metricRegistry, loadBalancer);
  }

  /**
   * STATUS of one core: its status and any init failures on the node.
   */
  public CoreStatusResponse getAllCoreStatus(String core) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("action", "STATUS");
    // With a null core no core parameter is sent, so the request is not narrowed to one core.
    if (core != null) {
      params.putSingle("core", core);
    }
    return doGetRequest(CORES_PATH, params, CoreStatusResponse.class);
  }

  /**
   * Status of one core, or null when the node does not know it.
   */
  public SolrCoreStatus getCoreStatus(String core) throws SolrAPIException, IOException {
    CoreStatusResponse resp = getAllCoreStatus(core);
    // Both a missing status section and a core absent from the map give null rather than an
    // exception.
    return resp.status == null ? null : resp.status.get(core);
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class CoreStatusResponse {
    public Map<String, String> initFailures;
    public Map<String, SolrCoreStatus> status;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class SolrCoreStatus {
    public String name;
    public String instanceDir;
    public String dataDir;
    public Date startTime;
    public Long uptime;
    public IndexStatus index;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class IndexStatus {
    public Long numDocs;
    public Long maxDoc;
    public Long deletedDocs;
    public Long version;
    public Integer segmentCount;
    public Boolean current;
    public Long sizeInBytes;
    public String size;
    public Date lastModified;
  }
}
