package com.ixsadex.connectors.jive.wrapper;

import java.util.List;
import java.util.Map;

/**
 * The answer of Jive's version resource: the product version and the core API versions it
 * serves (each with "version" and "revision").
 */
public class JiveApiVersionWrapper {
  public String jiveVersion;
  public List<Map<String, Object>> jiveCoreVersions;

  @Override
  public String toString() {
    return "JiveApiVersion{jiveVersion=" + jiveVersion + ", jiveCoreVersions=" + jiveCoreVersions + "}";
  }
}
