package com.ixsadex.apollo.agent.jackson;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.ixsadex.apollo.launcher.LauncherRegistryImpl;
import com.ixsadex.apollo.supervisor.SupervisorRegistryImpl;
import java.util.Map;

/**
 * The mapper the agent, its launchers and its HTTP client share. Launch and supervision configs
 * are read by their "type", with the subtypes that the launcher and supervisor registries find.
 */
public class AgentObjectMapperFactory {

  private final ObjectMapper objectMapper;

  public AgentObjectMapperFactory() {
    objectMapper = new ObjectMapper();
    // A service section holds the "default" keys too, and not every config type reads all of them.
    objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    objectMapper.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);
    register(new LauncherRegistryImpl().getConfigTypes());
    register(new SupervisorRegistryImpl().getConfigTypes());
  }

  private void register(Map<String, ? extends Class> types) {
    for (Map.Entry<String, ? extends Class> entry : types.entrySet()) {
      objectMapper.registerSubtypes(new NamedType(entry.getValue(), entry.getKey()));
    }
  }

  public ObjectMapper getObjectMapper() {
    return objectMapper;
  }
}
