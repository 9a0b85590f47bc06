/*
 * Static helpers for event listeners. One picks an unused resource ID by probing a lookup the
 * caller supplies. The other turns request parameters into constraint query params. The ID search
 * counts only a NOT_FOUND response as free and tries the base ID first. It then tries up to ten
 * variants with random suffixes and throws if every one of them is taken.
 */
package com.ixsadex.apollo.orchestrator.listeners;

import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.constraints.Constraint;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.RandomStringUtils;

public class ResourceIdHelper {

  /**
   * Any status other than NOT_FOUND, including server errors, counts as taken, so at most eleven
   * lookups are made. For example, if "sales" exists, candidates look like "sales-a9Xk". The
   * returned resource has the requested type and the winning ID.
   */
  public static FusionResource findFreeResourceId(String resourceId, FusionResourceType targetType,
                                                  Function<String, FusionValueResponse<?>> idCheckFunction) {
    FusionValueResponse<?> resp = idCheckFunction.apply(resourceId);
    if (resp.getStatus().equals(Response.Status.NOT_FOUND)) {
      return FusionResource.create(targetType, resourceId);
    } else {
      for (int i = 1; i <= 10; i++) {
        // randomAlphanumeric(4) draws from upper- and lower-case letters and digits. Despite the
        // variable's name, the candidate is for whatever targetType was passed.
        String collectionId = resourceId + "-" + RandomStringUtils.randomAlphanumeric(4);
        resp = idCheckFunction.apply(collectionId);
        if (resp.getStatus().equals(Response.Status.NOT_FOUND)) {
          return FusionResource.create(targetType, collectionId);
        }
      }
      throw new RuntimeException("Could not find free " + targetType.getPrettyName() + " ID in 10 tries for given base ID '" + resourceId + "'");
    }
  }

  /**
   * Convert some or all event parameters to constraint parameters.
   * @param keyFilter A filter to determine which key-values to copy
   */
  public static List<Constraint.QueryParam> copyEventParamsToQueryParams(MultivaluedMap<String, String> eventParams, Predicate<String> keyFilter) {
    // The filter tests keys only, and each value under a kept key becomes its own QueryParam. For
    // example, key "x" with values "1" and "2" gives two params named "x". Order follows the map's
    // key set and each value list.
    return eventParams.keySet().stream()
      .filter(keyFilter)
      .flatMap(key -> eventParams.get(key).stream()
        .map(value -> new Constraint.QueryParam(key, value))
      ).collect(Collectors.toList());
  }

}
