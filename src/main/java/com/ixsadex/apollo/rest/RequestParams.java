package com.ixsadex.apollo.rest;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

/**
 * The query (and form) parameters of a REST request, passed on to the components and pipelines
 * that serve it. Resources receive it with {@code @Context RequestParams}; {@link RequestParamsFactory}
 * builds it per request.
 */
public class RequestParams extends MultivaluedHashMap<String, String> {

  public RequestParams() {
    super();
  }

  /**
   * Copies the given parameters; the lists are copied too, so later changes don't leak back.
   */
  public RequestParams(MultivaluedMap<String, String> params) {
    super();
    if (params != null) {
      params.forEach((k, v) -> {
        if (v != null) {
          addAll(k, v);
        } else {
          put(k, null);
        }
      });
    }
  }

  public static RequestParams emptyParams() {
    return new RequestParams();
  }

  public static RequestParams singletonParams(String key, String value) {
    RequestParams params = new RequestParams();
    params.putSingle(key, value);
    return params;
  }

  /**
   * The first value of the parameter, or the default when it is absent or has no value.
   */
  public String getFirst(String key, String defaultValue) {
    String value = getFirst(key);
    return value != null ? value : defaultValue;
  }
}
