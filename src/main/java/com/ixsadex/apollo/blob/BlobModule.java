/*
 * Guice configuration that binds the blob storage interface and the blob event handler to their
 * implementations.
 */
package com.ixsadex.apollo.blob;

import com.google.inject.AbstractModule;
import com.ixsadex.apollo.blob.message.handler.DefaultBlobResourceMessageHandler;
import com.ixsadex.apollo.message.resources.blobs.BlobResourceMessageHandler;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class BlobModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(BlobStore.class).to(SolrBlobStore.class);
    // Eager, so the handler is built when the injector starts rather than on first injection, and
    // its WhenReady registration can run without anyone asking for it.
    bind(BlobResourceMessageHandler.class).to(DefaultBlobResourceMessageHandler.class).asEagerSingleton();
  }
}
