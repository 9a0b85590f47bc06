/*
 * Looks up supervisors by name, either as one optional entry or as the whole name-to-supervisor
 * map.
 */
package com.ixsadex.apollo.supervisor;

import com.google.common.base.Optional;
import com.ixsadex.apollo.agent.jackson.DiscoverableRegistry;

import java.util.Map;

public interface SupervisorRegistry extends DiscoverableRegistry {

  public Optional<Supervisor> getSupervisor(String name);

  public Map<String, Supervisor> getSupervisors();

}
