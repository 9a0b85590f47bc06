/*
 * Hands out pooled JDBC data sources whose driver jars are fetched from the blob store, keyed by
 * data source descriptor. init must run first: it builds a Guava loading cache, and get and close
 * both read that cache. On a miss the loader lists every JDBC_DRIVER blob, adds each one's bytes
 * to a single shared JarClassLoader, and configures a new BasicDataSource to load its driver class
 * through that loader. Entries idle for 60 minutes are evicted, and a removal listener closes the
 * evicted pool.
 */
package com.ixsadex.apollo.com.ixsadex.apollo.sql;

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

/**
 * The default implementation
 */
@Singleton
public class BlobStoreBackedDataSourceProvider implements DataSourceProvider {

    private static final Logger LOG = LoggerFactory.getLogger(BlobStoreBackedDataSourceProvider.class);
    /**
     * Shared by every load, so jars added for one descriptor are visible to all later data
     * sources, and each cache miss adds the listed driver jars again.
     */
    private JarClassLoader jarClassLoader = new JarClassLoader();

    /**
     * Stays null until init runs, so calling get or close earlier throws a NullPointerException.
     */
    private LoadingCache<DataSourceDescriptor, BasicDataSource> dataSourceCache;

    private LoadingCache<DataSourceDescriptor, BasicDataSource> createDataSourceCache(BlobClientResource blobClientResource) {
        return CacheBuilder.newBuilder()
                .expireAfterAccess(60, TimeUnit.MINUTES)
                .removalListener(new RemovalListener<DataSourceDescriptor, BasicDataSource>() {
                    // Runs on expiry and on invalidateAll, so each evicted pool's connections are
                    // closed; a close failure is only logged and does not stop other removals.
                    public void onRemoval(RemovalNotification<DataSourceDescriptor, BasicDataSource> p) {
                        if (p != null && p.getValue() != null) {
                            try {
                                p.getValue().close();
                            } catch (SQLException e) {
                                LOG.warn("Failed to close BasicDataSource due to", e);
                            }
                        }
                    }
                })
                .build(
                        new CacheLoader<DataSourceDescriptor, BasicDataSource>() {
                            // Descriptors that compare equal share one pool; a descriptor
                            // differing in any field used by equals gets its own pool and its own
                            // copy of the driver setup.
                            public BasicDataSource load(DataSourceDescriptor dataSourceDescriptorAsKey) throws Exception {
                                BasicDataSource basicDataSource = new BasicDataSource();
                                try {

                                    // get the jdbc driver from the blob store
                                    for (Blob driverBlobManifest : blobClientResource.listBlobManifests(null, false, false, BlobFilterParams.forType(BlobResourceType.JDBC_DRIVER))) {
                                        Response driverBlobResp = blobClientResource.getBlob(driverBlobManifest.getId());
                                        try {
                                            // The finally block releases the HTTP response even
                                            // when adding the jar fails.
                                            jarClassLoader.add(driverBlobResp.readEntity(InputStream.class));
                                        } finally {
                                            driverBlobResp.close();
                                        }
                                    }

                                    // BasicDataSource creates its pool lazily, so a wrong driver
                                    // name or URL only fails on the first getConnection, not here.
                                    basicDataSource.setDriverClassName(dataSourceDescriptorAsKey.getDriver());

                                    // Make sure we always pass the dynamic classloader
                                    basicDataSource.setDriverClassLoader(jarClassLoader);
                                    basicDataSource.setUsername(dataSourceDescriptorAsKey.getUsername());
                                    basicDataSource.setPassword(dataSourceDescriptorAsKey.getPassword());
                                    basicDataSource.setUrl(dataSourceDescriptorAsKey.getConnection());
                                    basicDataSource.setValidationQueryTimeout(dataSourceDescriptorAsKey.getValidationQueryTimeout());

                                    LOG.debug("BasicDataSource validationQueryTimeout was set to " + dataSourceDescriptorAsKey.getValidationQueryTimeout());

                                    return basicDataSource;
                                } catch (RESTError restError) {
                                    // Wrapping the REST failure lets the cache report it, and get
                                    // then throws it as the cause of an ExecutionException.
                                    throw new Exception(restError);
                                }
                            }
                        });
    }

    @PreDestroy
    public void close() {
        // Triggers the removal listener for every cached entry, closing all pools when the
        // container shuts down.
        dataSourceCache.invalidateAll();
    }


    @WhenReady
    public void init(BlobClientResource blobClientResource) {
        this.dataSourceCache = createDataSourceCache(blobClientResource);
    }

    @Override
    public BasicDataSource get(DataSourceDescriptor dsd) throws ExecutionException {
        return dataSourceCache.get(dsd);
    }

}
