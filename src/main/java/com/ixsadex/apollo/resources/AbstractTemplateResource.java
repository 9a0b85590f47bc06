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
import java.util.function.Supplier;

import javax.ws.rs.core.Response;

/**
 * Serves the templates of default objects that ship with the server in a JSON resource (a list
 * of objects keyed by their "id"). The resource is read on each call.
 *
 * @param <T> the type of object the templates describe
 */
public abstract class AbstractTemplateResource<T> extends AbstractResource implements AbstractTemplateClientResource<T> {

  private final Supplier<Map<String, T>> templates;
  private final Class<T> clazz;
  private final ObjectMapper objectMapper;

  protected AbstractTemplateResource(ConfigResourceLoaderFactory resourceLoaderFactory, String resourceName, Class<T> clazz,
                                     ServiceInstanceFactory serviceFactory, ObjectMapper objectMapper) throws Exception {
    super(serviceFactory);
    this.templates = resourceLoaderFactory.loadConfigsFromResource(resourceName, clazz, getClass().getClassLoader());
    this.clazz = clazz;
    this.objectMapper = objectMapper;
  }

  /** The templates by id; empty when the resource is missing. */
  protected Map<String, T> loadTemplates() {
    return templates.get();
  }

  /** A copy of the template under another id. */
  protected T setId(T template, String id) throws RESTError {
    try {
      ObjectNode node = objectMapper.valueToTree(template);
      node.put("id", id);
      return objectMapper.treeToValue(node, clazz);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not give the template the id '" + id + "'", e);
    }
  }
}
