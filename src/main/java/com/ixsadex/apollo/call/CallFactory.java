/*
 * Indexes the injected builders by lower-cased URI scheme once, then sends each call to the
 * builder for its scheme.
 */
package com.ixsadex.apollo.call;

import com.ixsadex.apollo.common.models.CallParams;

import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Builds a call with the builder that serves the scheme of its URI, e.g. "solr://coll/update"
 * or "service://apollo/collections".
 */
@Singleton
public class CallFactory {
  private final Map<String, CallBuilder> buildersByScheme = new HashMap<>();

  @Inject
  public CallFactory(Set<CallBuilder> builders) {
    for (CallBuilder builder : builders) {
      for (String scheme : builder.getSchemes()) {
        // Lower-casing makes lookup case-insensitive ("HTTP" finds "http"); if two builders name
        // one scheme, the one iterated last wins.
        buildersByScheme.put(scheme.toLowerCase(Locale.ROOT), builder);
      }
    }
  }

  public Call buildCall(CallParams callParams) throws Exception {
    if (callParams == null || callParams.uri == null) {
      throw new IllegalArgumentException("A call needs a URI");
    }
    // A malformed URI throws URISyntaxException; one without a scheme, such as "coll/update",
    // gives null and is rejected below with the supported schemes.
    String scheme = new URI(callParams.uri).getScheme();
    CallBuilder builder = scheme == null ? null : buildersByScheme.get(scheme.toLowerCase(Locale.ROOT));
    if (builder == null) {
      throw new IllegalArgumentException("Unsupported call scheme '" + scheme + "' in " + callParams.uri
          + ", supported: " + buildersByScheme.keySet());
    }
    return builder.build(callParams);
  }
}
