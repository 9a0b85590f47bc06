/*
 * Supplies pooled JDBC data sources whose driver classes come from jar blobs in the blob store.
 * init builds a Guava loading cache, and each get looks up a DataSourceDescriptor in it. On a
 * miss, the loader downloads every blob of type JDBC_DRIVER into one shared JarClassLoader and
 * configures a BasicDataSource from the descriptor's driver, credentials, URL and validation
 * timeout. Entries unused for an hour are removed, as are all entries on close, and the removal
 * listener closes each removed pool. init must run before get or close, since both use the cache
 * it creates.
 */
package com.ixsadex.apollo.blob.sql;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.inject.Singleton;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.sql.DataSourceDescriptor;
import com.ixsadex.apollo.sql.DataSourceProvider;
import com.ixsadex.apollo.startup.WhenReady;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.ws.rs.core.Response;

import org.apache.commons.dbcp2.BasicDataSource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xeustechnologies.jcl.JarClassLoader;

@Singleton
public class BlobStoreBackedDataSourceProvider implements DataSourceProvider {
    
    private static final Logger LOG = LoggerFactory.getLogger(BlobStoreBackedDataSourceProvider.class);
    /**
     * Shared by every data source the cache builds, so jars added during one load are visible
     * through the same loader to pools created before and after it.
     */
    private JarClassLoader jarClassLoader = new JarClassLoader();

    private LoadingCache<DataSourceDescriptor, BasicDataSource> dataSourceCache;

    private LoadingCache<DataSourceDescriptor, BasicDataSource> createDataSourceCache(final BlobClientResource blobClientResource) {
        return CacheBuilder.newBuilder()
            .expireAfterAccess(60, TimeUnit.MINUTES)
            .removalListener(new RemovalListener<DataSourceDescriptor, BasicDataSource>() {
                @Override
                public void onRemoval(RemovalNotification<DataSourceDescriptor, BasicDataSource> notification) {
                    // Closing the pool on removal releases its connections; a close failure is
                    // only logged, so the removal itself still completes.
                    if (notification != null && notification.getValue() != null) {
                        try {
                            notification.getValue().close();
                        } catch (SQLException e) {
                            LOG.warn("Failed to close BasicDataSource due to", e);
                        }
                    }
                }
            })
            .build(
                new CacheLoader<DataSourceDescriptor, BasicDataSource>() {
                    @Override
                    public BasicDataSource load(DataSourceDescriptor dataSourceDescriptorAsKey) throws Exception {
                        final BasicDataSource basicDataSource = new BasicDataSource();
                        
                        try {
                            // we may need more than one driver, so we'll add jars to the custom classloader
                            for (Blob driverBlobManifest : blobClientResource.listBlobManifests(null, false, false, BlobFilterParams.forType(BlobResourceType.JDBC_DRIVER))) {
                                Response driverBlobResp = blobClientResource.getBlob(driverBlobManifest.getId());
                                // Closing the response in finally frees it even when reading the
                                // entity or adding the jar throws.
                                try {
                                    jarClassLoader.add(driverBlobResp.readEntity(InputStream.class));
                                } finally {
                                    driverBlobResp.close();
                                }
                            }
                        
                            // The driver is named by class and resolved through the jar loader set
                            // on the next line.
                            basicDataSource.setDriverClassName(dataSourceDescriptorAsKey.getDriver());
                            basicDataSource.setDriverClassLoader(jarClassLoader);
                            basicDataSource.setUsername(dataSourceDescriptorAsKey.getUsername());
                            basicDataSource.setPassword(dataSourceDescriptorAsKey.getPassword());
                            basicDataSource.setUrl(dataSourceDescriptorAsKey.getConnection());
                            basicDataSource.setValidationQueryTimeout(dataSourceDescriptorAsKey.getValidationQueryTimeout());
                            LOG.debug("BasicDataSource validationQueryTimeout was set to " + dataSourceDescriptorAsKey.getValidationQueryTimeout());
                            
                        } catch (RESTError restError) {
                            // Wrapping keeps the REST failure as the cause; Guava then wraps it
                            // again in the ExecutionException that get throws.
                            throw new Exception(restError);
                        }
                        
                        return basicDataSource;
                    }
                }
            );
    }

    @PreDestroy
    public void close() {
        // Invalidating every entry fires the removal listener for each one, closing all pools when
        // the provider is destroyed.
        dataSourceCache.invalidateAll();
    }

    @WhenReady
    public void init(BlobClientResource blobClientResource) {
        dataSourceCache = createDataSourceCache(blobClientResource);
    }

    @Override
    public BasicDataSource get(DataSourceDescriptor dsd) throws ExecutionException {
        // Concurrent gets for the same absent key wait on a single load rather than building two
        // pools.
        return dataSourceCache.get(dsd);
    }
}
