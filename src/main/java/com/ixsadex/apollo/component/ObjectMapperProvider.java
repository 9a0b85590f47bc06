package com.ixsadex.apollo.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import javax.inject.Provider;

/**
 * The services' ObjectMapper: the platform's configuration of Jackson, with the registered named
 * types. Bound as a singleton provider, so every injection point shares one mapper.
 */
public class ObjectMapperProvider implements Provider<ObjectMapper> {

  private final ObjectMapper mapper = ObjectMapperFactory.create();

  @Override
  public ObjectMapper get() {
    return mapper;
  }
}
