package com.ixsadex.apollo.rest.providers;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.ixsadex.apollo.rest.ObjectTypesWithIds;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.glassfish.hk2.api.Factory;

/**
 * Expose the {@code ObjectTypesWithIds} of the incoming request, read from its query parameters.
 */
public class ObjectTypesWithIdsProvider implements Factory<ObjectTypesWithIds> {

  private final UriInfo uriInfo;

  @Inject
  public ObjectTypesWithIdsProvider(UriInfo uriInfo) {
    this.uriInfo = uriInfo;
  }

  @Override
  public ObjectTypesWithIds provide() {
    return fromQueryParams(uriInfo.getQueryParameters());
  }

  @Override
  public void dispose(ObjectTypesWithIds instance) {
    // do nothing
  }

  /**
   * "{type}.ids" parameters become the ids of that type (comma separated, repeats allowed); all
   * other parameter names are kept as such.
   */
  public static ObjectTypesWithIds fromQueryParams(MultivaluedMap<String, String> params) {
    Map<String, List<String>> data = new LinkedHashMap<>();
    Set<String> other = new HashSet<>();
    for (Map.Entry<String, List<String>> param : params.entrySet()) {
      String name = param.getKey();
      if (name.endsWith(ObjectTypesWithIds.IDS_SUFFIX) && name.length() > ObjectTypesWithIds.IDS_SUFFIX.length()) {
        List<String> ids = new ArrayList<>();
        for (String value : param.getValue()) {
          ids.addAll(Splitter.on(',').trimResults().splitToList(value));
        }
        data.put(name.substring(0, name.length() - ObjectTypesWithIds.IDS_SUFFIX.length()), ids);
      } else {
        other.add(name);
      }
    }
    return new ObjectTypesWithIds(data, other);
  }

  /**
   * The query parameters that carry the selection, for forwarding it to another service.
   */
  public static MultivaluedMap<String, String> convertToQueryParams(ObjectTypesWithIds objectTypesWithIds) {
    MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
    for (Map.Entry<String, List<String>> entry : objectTypesWithIds.getData().entrySet()) {
      params.add(entry.getKey() + ObjectTypesWithIds.IDS_SUFFIX, Joiner.on(',').join(entry.getValue()));
    }
    return params;
  }
}
