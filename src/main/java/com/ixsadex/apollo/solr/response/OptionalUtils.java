/*
 * Turns an optional value into an optional Long: strings are parsed and other Numbers are cut down
 * with longValue. Anything else, or an unparsable string, gives absent; "42" gives 42 and 3.9
 * gives 3.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;

public class OptionalUtils {
  public static Optional<Long> castToLong(Optional<Object> optional) {
    try {
      if (optional.isPresent()) {
        if (optional.get() instanceof String) {
          return Optional.of(Long.parseLong((String) optional.get()));
        } else if (optional.get() instanceof Number) {
          return Optional.of(((Number) optional.get()).longValue());
        }
      }
    }
    catch (Exception exc) {
      // unparsable values are treated as absent
    }
    return Optional.absent();
  }
}
