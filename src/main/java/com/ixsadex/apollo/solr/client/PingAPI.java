package com.ixsadex.apollo.solr.client;

import java.io.IOException;
import java.util.Map;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solr's ping handler (/{collection}/admin/ping), sent through the search API.
 */
public class PingAPI {
  private static final Logger LOG = LoggerFactory.getLogger(PingAPI.class);

  private final SearchAPI searchAPI;

  public PingAPI(SearchAPI searchAPI) {
    this.searchAPI = searchAPI;
  }

  /**
   * True when the collection answers the ping with status "OK".
   */
  public boolean ping(String collection) throws SolrAPIException, IOException {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    params.putSingle("distrib", "true");
    SearchAPI.SearchResponse resp = searchAPI.doSearch("/" + collection + "/admin/ping", params);
    Map<String, Object> props = resp.getAdditionalProperties();
    return "OK".equals(props.get("status"));
  }

  /**
   * Pings until the collection answers OK, at most maxTries times with sleepMs between tries.
   * Throws when it never does.
   */
  public void waitForOkPing(String collection, int maxTries, long sleepMs) throws Exception {
    Exception last = null;
    for (int i = 0; i < maxTries; i++) {
      try {
        if (ping(collection)) {
          return;
        }
      } catch (SolrAPIException | IOException | RuntimeException e) {
        last = e;
        LOG.debug("Ping of {} failed (try {}): {}", collection, i + 1, e.toString());
      }
      Thread.sleep(sleepMs);
    }
    throw new IllegalStateException("Collection " + collection + " did not answer ping after " + maxTries + " tries", last);
  }
}
