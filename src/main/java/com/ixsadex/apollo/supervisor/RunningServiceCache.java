package com.ixsadex.apollo.supervisor;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Caches a bunch of <code>FusionProcess</code> objects by service name.
 */

// NOTE: this doesn't actually care about running state; caches everything!
public class RunningServiceCache {
  private static final Logger log = LoggerFactory.getLogger(RunningServiceCache.class);

  /**
   * Keyed by service name. Registering another service under the same name replaces the earlier
   * one, which can then no longer be found.
   */
  Map<String, FusionProcess> cache = new ConcurrentHashMap<>();

  public void register(final LocalFusionProcess service) {
    FusionProcess prev = cache.put(service.name, service);
    if (prev != null) {
      log.debug("There was a '" + service.name + "' service already in the map: " + service.toString());
    }
  }

  public Optional<FusionProcess> get(final String serviceName) {
    return Optional.fromNullable(cache.get(serviceName));
  }

  /**
   * @return all services that aren't in a terminal state
   */
  public List<String> getRunningServiceNames() {
    // Returns a new list. ConcurrentHashMap iteration is weakly consistent, so services registered
    // during the loop may or may not appear.
    List<String> names = new ArrayList<String>();
    for (Map.Entry<String,FusionProcess> service : cache.entrySet()) {
      if (!service.getValue().isInTerminalState())
        names.add(service.getKey());
    }
    return names;
  }

}
