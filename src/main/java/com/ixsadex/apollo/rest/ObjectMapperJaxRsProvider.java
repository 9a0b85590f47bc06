package com.ixsadex.apollo.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

/**
 * Gives Jackson's JAX-RS provider the platform's ObjectMapper (the one of
 * {@link ObjectMapperFactory}, with the platform's named types) unless another is set.
 */
@Provider
public class ObjectMapperJaxRsProvider implements ContextResolver<ObjectMapper> {
  private volatile ObjectMapper mapper;

  public ObjectMapperJaxRsProvider() {
    this(ObjectMapperFactory.create());
  }

  public ObjectMapperJaxRsProvider(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  public void setMapper(ObjectMapper mapper) {
    this.mapper = mapper;
  }

  @Override
  public ObjectMapper getContext(Class<?> type) {
    return mapper;
  }
}
