package com.ixsadex.apollo.call;

import java.util.Map;

/**
 * A prepared call to a service, Solr or an HTTP endpoint. The result map holds "status",
 * "headers", and "entity" or "error".
 */
public interface Call {

  Map<String, Object> execute() throws Exception;

  /** True when the current user may make this call. */
  boolean isAuthorized() throws Exception;
}
