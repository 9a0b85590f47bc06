package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Hands out REST clients of the platform's resources (client resource interfaces), found through
 * service discovery.
 */
public interface ClientFactory {

  <T> Optional<T> getResourceClient(Class<T> clazz);

  <T> Optional<T> getResourceClientWithQueryParams(Class<T> clazz, MultivaluedMap<String, String> queryParams);

  <T> Optional<T> getResourceClient(Class<T> clazz, AuthorizationContext authorizationContext);

  <T> Optional<T> getResourceClient(Class<T> clazz, MultivaluedMap<String, String> headers);

  <T> Optional<T> getResourceClient(String className) throws RESTError;

  <T> Optional<T> getResourceClient(String className, MultivaluedMap<String, String> headers) throws RESTError;

  <T> Optional<List<T>> getAllResourceClients(Class<T> clazz);

  <T> Optional<List<T>> getAllResourceClients(Class<T> clazz, MultivaluedMap<String, String> headers);

  <T> List<T> getAllResourceClients(String className) throws RESTError;

  /**
   * Runs the call on a client of the resource.
   */
  @Deprecated
  <T> void executeWithRetries(Class<T> clientResourceClass, RemoteRunnable<T> toExecute) throws RESTError;

  /**
   * Runs the call on a client of the resource and returns its result.
   */
  @Deprecated
  <T, R> R getWithRetries(Class<T> clientResourceClass, RemoteFunction<T, R> toExecute) throws RESTError;

  @FunctionalInterface
  interface RemoteRunnable<T> {
    void run(T client) throws RESTError;
  }

  @FunctionalInterface
  interface RemoteFunction<T, R> {
    R apply(T client) throws RESTError;
  }
}
