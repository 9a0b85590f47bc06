package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.ixsadex.apollo.client.resources.AbstractTemplateClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.config.ConfigResourceLoaderFactory;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.Map;

import javax.ws.rs.core.Response;

/**
 * Serves built-in configuration templates (pipelines, parsers) read from a JSON array on the
 * classpath, keyed by their id. The resource is read on every call, so a template handed out can be
 * changed by the caller without touching the others.
 *
 * @param <T> the template type
 */
public abstract class AbstractTemplateResource<T> extends AbstractResource implements AbstractTemplateClientResource<T> {

  private final ConfigResourceLoaderFactory.ConfigResourceLoader<T> loader;
  private final Class<T> clazz;
  private final ObjectMapper objectMapper;

  protected AbstractTemplateResource(ConfigResourceLoaderFactory resourceLoaderFactory, String resourceName, Class<T> clazz,
                                     ServiceInstanceFactory serviceFactory, ObjectMapper objectMapper) throws Exception {
    super(serviceFactory);
    this.loader = resourceLoaderFactory.loadConfigsFromResource(resourceName, clazz, getClass().getClassLoader());
    this.clazz = clazz;
    this.objectMapper = objectMapper;
  }

  /**
   * The templates by id; empty when the resource is missing.
   */
  protected Map<String, T> loadTemplates() throws RESTError {
    try {
      return loader.get();
    } catch (RuntimeException e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not read the " + clazz.getSimpleName() + " templates", e);
    }
  }

  /**
   * A copy of the template with the given id.
   */
  protected T setId(T template, String id) throws RESTError {
    try {
      ObjectNode node = objectMapper.valueToTree(template);
      node.put("id", id);
      return objectMapper.treeToValue(node, clazz);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not set the id of a " + clazz.getSimpleName() + " template", e);
    }
  }
}
