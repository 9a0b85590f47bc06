package com.ixsadex.fusion.connector.plugin.api;

/**
 * Identifies the request a fetcher call answers.
 */
public class RequestInfo {

  private final String id;

  public RequestInfo(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  @Override
  public String toString() {
    return "RequestInfo{id='" + id + "'}";
  }
}
