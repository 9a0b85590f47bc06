/*
 * Tells Guice to satisfy every DataSourceProvider injection with the blob-store-backed provider.
 */
package com.ixsadex.apollo.blob.sql;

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
