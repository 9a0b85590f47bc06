/*
 * Guice module that binds DataSourceProvider to the blob-store-backed implementation,
 * auto-registered as a singleton.
 */
package com.ixsadex.apollo.com.ixsadex.apollo.sql;

import com.google.inject.AbstractModule;
import com.ixsadex.apollo.sql.DataSourceProvider;
import com.netflix.governator.annotations.AutoBindSingleton;

@AutoBindSingleton
public class DataSourceProviderModule extends AbstractModule {
  @Override
  protected void configure() {
    bind(DataSourceProvider.class).to(BlobStoreBackedDataSourceProvider.class);
  }
}
