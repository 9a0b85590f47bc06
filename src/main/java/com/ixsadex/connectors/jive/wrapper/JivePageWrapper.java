package com.ixsadex.connectors.jive.wrapper;

import java.util.List;
import java.util.Map;

/**
 * One page of a Jive list response: the items and the paging links ("next", "previous").
 */
public class JivePageWrapper {
  public List<Map<String, Object>> list;
  public Map<String, Object> links;
}
