package com.ixsadex.apollo.component.crud;

import com.ixsadex.apollo.store.ItemReadStore;

import java.util.function.Supplier;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;

/**
 * Sets the ETag response header to the version of the entity read or written, so a client can
 * send it back as If-Match.
 */
public class HttpHeaderUpdateStrategy<E> implements UpdateFunction.PostUpdate<E> {
  private final Supplier<HttpServletResponse> responseSupplier;

  public HttpHeaderUpdateStrategy(Supplier<HttpServletResponse> responseSupplier) {
    this.responseSupplier = responseSupplier;
  }

  @Override
  public ItemReadStore.ItemAndVersion<E> apply(ItemReadStore.ItemAndVersion<E> entityAndVersion) {
    HttpServletResponse response = responseSupplier.get();
    if (response != null && entityAndVersion.isPresent()) {
      response.setHeader(HttpHeaders.ETAG, "\"" + entityAndVersion.version() + "\"");
    }
    return entityAndVersion;
  }
}
