/*
 * Builds per-request BlobMetadata from the HTTP request headers. Each header whose name starts
 * with "fusion-blob-", other than the resource type, subtype and plain type headers, is stored
 * under its name with the prefix stripped, keeping only its first value.
 */
package com.ixsadex.apollo.common.blobs;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;

import org.glassfish.hk2.api.Factory;

/**
 * This class add the metadata from the HTTP headers
 */
public class BlobMetadataProvider implements Factory<BlobMetadata> {
    private final HttpHeaders httpHeaders;

    @Inject
    BlobMetadataProvider(final HttpHeaders httpHeaders) {
        this.httpHeaders = httpHeaders;
    }

    @Override
    public BlobMetadata provide() {
        BlobMetadata blobMetadata = new BlobMetadata();

        httpHeaders.getRequestHeaders().entrySet().stream()
                .filter(entry -> entry.getKey().startsWith("fusion-blob-"))
                .filter(entry -> !entry.getKey().equals(BlobHeaders.addPrefix("resourceType")))
                .filter(entry -> !entry.getKey().equals(BlobHeaders.addPrefix("subtype")))
                .filter(entry -> !entry.getKey().equals("fusion-blob-type"))
                .forEach(entry -> {
                    // A header sent several times contributes only its first value.
                    blobMetadata.put(BlobHeaders.stripPrefix(entry.getKey()), entry.getValue().get(0));
                });

        return blobMetadata;
    }

    @Override
    public void dispose(final BlobMetadata instance) {

    }
}
