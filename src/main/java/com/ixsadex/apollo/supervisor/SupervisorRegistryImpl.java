/*
 * Finds supervisors with ServiceLoader and keys them by their SupervisorType annotation value. The
 * name lookup and the config-type map are both built from that map.
 */
package com.ixsadex.apollo.supervisor;

import com.google.common.base.Optional;

import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SupervisorRegistryImpl implements SupervisorRegistry {

  private static final Logger log = LoggerFactory.getLogger(SupervisorRegistryImpl.class);

  @Override
  public Optional<Supervisor> getSupervisor(final String name) {
    return Optional.fromNullable(getSupervisors().get(name));
  }

  @Override
  public Map<String, Supervisor> getSupervisors() {
    // A new loader is created on each call, so every call instantiates fresh supervisor objects.
    // If two providers share an annotation value, only the later one is kept.
    ServiceLoader<Supervisor> loader = ServiceLoader.load(Supervisor.class);
    Map<String, Supervisor> map = new HashMap<>();
    for (Supervisor supervisor : loader) {
      SupervisorType sv = supervisor.getClass().getAnnotation(SupervisorType.class);
      if (sv != null) {
        map.put(sv.value(), supervisor);
      } else {
        log.error("supervisor'" + supervisor + "' doesn't have a @SupervisorType annotation. This is non-terminal, but it could suggest a corrupt installation or bad plugin.");
      }
    }

    return map;
  }

  @Override
  public Map<String, Class> getConfigTypes() {
    // Maps each supervisor name to the configuration class that supervisor declares.
    return getSupervisors().entrySet().stream().collect(Collectors.toMap(e -> e.getKey(), e -> e.getValue().getConfigType()));
  }

}
