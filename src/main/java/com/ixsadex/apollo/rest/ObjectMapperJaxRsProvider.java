package com.ixsadex.apollo.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Gives JAX-RS (server or client) the Fusion ObjectMapper, which knows the named subtypes of the
 * polymorphic objects. One mapper per provider instance.
 */
@Provider
public class ObjectMapperJaxRsProvider implements ContextResolver<ObjectMapper> {

  private final ObjectMapper mapper = ObjectMapperFactory.create();

  @Override
  public ObjectMapper getContext(Class<?> type) {
    return mapper;
  }
}
