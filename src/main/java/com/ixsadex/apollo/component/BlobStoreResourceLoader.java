/*
 * Implements ResourceLoader on top of the blob service, treating blob ids as resource names. get
 * streams one blob's content, listResources returns every blob id, and exists checks a cleaned
 * path against that list. The blob client is looked up on each call, and a missing service raises
 * IllegalStateException. RESTErrors are turned into IOExceptions.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.util.BlobPathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class BlobStoreResourceLoader implements ResourceLoader {
    private final ClientComponent clientComponent;

    @Inject
    public BlobStoreResourceLoader(ClientComponent clientComponent) {
        this.clientComponent = clientComponent;
    }

    protected BlobClientResource getBlobClient() {
        // Looked up on each call, so availability is checked at each use rather than once at
        // construction.
        Optional<BlobClientResource> clientResourceOptional = clientComponent.getResourceClient(BlobClientResource.class);
        if (clientResourceOptional.isPresent()) {
            return clientResourceOptional.get();
        } else {
            throw new IllegalStateException("Blob service is not available");
        }
    }

    @Override
    public InputStream get(String name) throws IOException {
        try {
            return getBlobClient().getBlob(name).readEntity(InputStream.class);
        } catch (RESTError e) {
            // A 404 gives an IOException that names the resource. Any other status keeps the
            // RESTError as the cause.
            if (e.getHttpStatus() == 404) {
                throw new IOException("No resource named '" + name + "' exists in Blob store");
            } else {
                throw new IOException("Could not get resource's InputStream from Blob store", e);
            }
        }
    }

    @Override
    public boolean exists(String name) throws IOException {
        // Fetches the full manifest list on each call and compares the cleaned path with the blob
        // ids, so the cost grows with the number of blobs.
        return listResources().contains(BlobPathUtils.cleanPath(name));
    }

    @Override
    public List<String> listResources() throws IOException {
        Collection<Blob> blobs;
        try {
            // Uses default filter parameters with null and false options, listing all manifests up
            // to whatever the service returns.
            blobs = getBlobClient().listBlobManifests(null, false, false, new BlobFilterParams());
        } catch (RESTError e) {
            throw new IOException("Could not list resources in Blob store", e);
        } catch (Exception e) {
            throw new IOException("Could not list resources in Blob store", e);
        }
        // Sized to the manifest count, since each blob adds exactly one id.
        List<String> names = new ArrayList<>(blobs.size());
        for (Blob blob : blobs) {
            names.add(blob.getId());
        }
        return names;
    }

}
