package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Hands out clients of the REST resources that the services register (a {@code *ClientResource}
 * interface proxied to one of the instances that serve it).
 */
public interface ClientFactory {

  /**
   * A call on a resource client that returns nothing.
   */
  @FunctionalInterface
  interface RemoteRunnable<T> {
    void run(T client) throws RESTError;
  }

  /**
   * A call on a resource client that returns a value.
   */
  @FunctionalInterface
  interface RemoteFunction<T, R> {
    R apply(T client) throws RESTError;
  }

  <T> Optional<T> getResourceClient(Class<T> clazz);

  <T> Optional<T> getResourceClientWithQueryParams(Class<T> clazz, MultivaluedMap<String, String> queryParams);

  <T> Optional<T> getResourceClient(Class<T> clazz, AuthorizationContext authorizationContext);

  <T> Optional<T> getResourceClient(Class<T> clazz, MultivaluedMap<String, String> headers);

  <T> Optional<T> getResourceClient(String className) throws RESTError;

  <T> Optional<T> getResourceClient(String className, MultivaluedMap<String, String> headers) throws RESTError;

  <T> Optional<List<T>> getAllResourceClients(Class<T> clazz);

  <T> Optional<List<T>> getAllResourceClients(Class<T> clazz, MultivaluedMap<String, String> headers);

  <T> List<T> getAllResourceClients(String className) throws RESTError;

  <T> void executeWithRetries(Class<T> clientResourceClass, RemoteRunnable<T> toExecute) throws RESTError;

  <T, R> R getWithRetries(Class<T> clientResourceClass, RemoteFunction<T, R> toExecute) throws RESTError;
}
