package com.ixsadex.apollo.rest.providers;

/**
 * Blanks the secret values (passwords, keys) of an entity in place before it is written to a
 * response.
 */
public interface MessageBodyRedactor<T> {

  void redactEntity(T entity);
}
