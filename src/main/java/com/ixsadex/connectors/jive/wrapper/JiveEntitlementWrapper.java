package com.ixsadex.connectors.jive.wrapper;

import java.util.List;
import java.util.Map;

/**
 * One page of the entitlements (people and groups allowed to see a place) returned by Jive.
 */
public class JiveEntitlementWrapper {
  public List<Map<String, Object>> list;
  public Map<String, Object> links;
}
