/*
 * Reads and writes feature specifications kept as JSON in ZooKeeper under /features/<name>,
 * through the client of CuratorComponent and a Jackson mapper. A lookup turns a missing node into
 * a NOT_FOUND RESTError and any other failure into INTERNAL_SERVER_ERROR. Listing first makes sure
 * the /features node exists, then loads each child by name. Writes hold an inter-process lock on a
 * znode under /locks and merge the new defaults into an existing spec rather than replacing it.
 */
package com.ixsadex.apollo.component;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FeatureSpec;
import com.netflix.governator.annotations.AutoBindSingleton;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.zookeeper.data.Stat;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoBindSingleton
@Singleton
public class FeatureStore
{
    private static final Logger LOG = LoggerFactory.getLogger(FeatureStore.class);

    /**
     * Derived from the simple class name, giving "/locks/FeatureStore".
     */
    private final String LOCK_ZNODE = "/locks/" + getClass().getSimpleName();

    private final CuratorComponent curator;
    private final ObjectMapper mapper;

    private final InterProcessLockFactory lockFactory;

    @Inject
    public FeatureStore(CuratorComponent curator, ObjectMapper mapper, InterProcessLockFactory interProcessLockFactory)
    {
        this.lockFactory = interProcessLockFactory;
        LOG.debug("Initializing {}", FeatureStore.class);
        this.curator = curator;
        this.mapper = mapper;
    }

    public FeatureSpec getDefaultFeature(String featureId) throws RESTError
    {
        // For featureId "search" this expands the template to "/features/search".
        URI uri = UriBuilder.fromPath("/features/{feature}").build(featureId);
        String path = uri.getPath();
        try
        {
            // The node can disappear between this check and the read below; the read then throws
            // and the caller gets a 500 rather than a 404.
            if (curator.get().checkExists().forPath(path) == null)
            {
                throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "No such feature: " + featureId);
            }
            byte[] jsonBytes = curator.get().getData().forPath(path);
            return mapper.readValue(jsonBytes, FeatureSpec.class);
        }
        catch (RESTError e)
        {
            // Rethrown as is so the generic catch below does not turn the 404 into a 500.
            throw e;
        }
        catch (Exception e)
        {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
    }

    public List<FeatureSpec> listDefaultFeatures() throws RESTError
    {
        URI uri = UriBuilder.fromPath("/features").build();
        String path = uri.toString();

        List<String> children;
        try
        {
            // Creating /features when absent lets getChildren return an empty list on a fresh
            // store instead of failing.
            curator.get().newNamespaceAwareEnsurePath(path).ensure(curator.get().getZookeeperClient());
            children = curator.get().getChildren().forPath("/features");
        }
        catch (Exception e)
        {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
        }
        List<FeatureSpec> features = new LinkedList<>();
        for(String id : children)
        {
            // Each child is read with its own request, and one failing read aborts the whole
            // listing.
            features.add(getDefaultFeature(id));
        }
        return features;
    }

    public void putDefaultFeature(FeatureSpec spec) throws Exception
    {

        // try-with-resources releases the lock even when the write throws.
        try (AutoCloseable lock = lockFactory.acquireClosableLock(LOCK_ZNODE))
        {
            _putDefaultFeature(spec);
        }

    }

    private void _putDefaultFeature(FeatureSpec spec) throws Exception
    {
        String path = UriBuilder.fromPath("/features/{feature}").build(spec.name).toString();
        Stat stat = curator.get().checkExists().forPath(path);
        if (stat == null)
        {
            byte[] data = mapper.writeValueAsBytes(spec);
            curator.get().create().creatingParentsIfNeeded().forPath(path, data);
        }
        else {
            byte[] data = curator.get().getData().forPath(path);
            FeatureSpec existing = mapper.readValue(data, FeatureSpec.class);
            // Keys in the new defaults overwrite stored ones and other stored keys remain, so
            // stored {a:1, b:2} plus new {b:3} gives {a:1, b:3}; other fields of the stored spec
            // are kept.
            existing.defaults.putAll(spec.defaults);
            data = mapper.writeValueAsBytes(existing);
            // The version check makes the write fail if the node changed after it was read, so a
            // concurrent change raises an exception instead of being silently overwritten.
            curator.get().setData()
                    .withVersion(stat.getVersion())
                    .forPath(path, data);
        }
    }
}
