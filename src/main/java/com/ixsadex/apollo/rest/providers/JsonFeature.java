package com.ixsadex.apollo.rest.providers;

import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.core.Feature;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.jackson.JacksonFeature;

/**
 * JSON for the REST API: Jackson reads and writes the entities with the application's
 * ObjectMapper (the one bound in the injector), and Jackson failures are left to the API's own
 * exception mappers.
 */
public class JsonFeature implements Feature {

  @Override
  public boolean configure(FeatureContext context) {
    context.register(JacksonFeature.withoutExceptionMappers());
    context.register(ObjectMapperResolver.class);
    return true;
  }

  /**
   * Hands the injected ObjectMapper to the Jackson provider.
   */
  public static class ObjectMapperResolver implements ContextResolver<ObjectMapper> {
    private final Provider<ObjectMapper> mapper;

    @Inject
    public ObjectMapperResolver(Provider<ObjectMapper> mapper) {
      this.mapper = mapper;
    }

    @Override
    public ObjectMapper getContext(Class<?> type) {
      return mapper.get();
    }
  }
}
