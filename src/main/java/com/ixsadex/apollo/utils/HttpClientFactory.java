package com.ixsadex.apollo.utils;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * HTTP clients for the agent side, which runs without the REST layer's pooled, instrumented
 * clients (those are made by com.ixsadex.apollo.common.HttpClientFactory).
 */
public class HttpClientFactory {

  /**
   * A plain client with default settings, for status probes.
   */
  public static CloseableHttpClient createMinimal() {
    return HttpClients.createMinimal();
  }
}
