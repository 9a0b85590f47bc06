package com.ixsadex.apollo.blob;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.InterProcessLockFactory;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.util.BlobPathUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for registering bundled classpath resources as FILE blobs under getBlobPrefix(). Blobs
 * whose id already exists are left untouched, never overwritten.
 */
public abstract class AbstractBlobsRegistrar {
    private final Logger LOG = LoggerFactory.getLogger(AbstractBlobsRegistrar.class);

    /**
     * Subclasses that use the CuratorComponent init must override this. Otherwise that init throws
     * before any blob is listed or uploaded.
     */
    public String getLockZnode() {
        throw new UnsupportedOperationException();
    }

    public void init(CuratorComponent curatorComponent, BlobClientResource blobClientResource, LinkManager linkManager, InterProcessLockFactory lockFactory) throws Exception, RESTError {
        // The lock is held across both listing and uploading, so processes sharing this znode
        // cannot interleave the existence check with uploads.
        try(AutoCloseable lock = lockFactory.acquireClosableLock(getLockZnode())) {
            uploadBlobs(blobIdListSupplier(blobClientResource), blobToUploadInputStreamConsumer(blobClientResource), linkManager);

        }
    }

    /**
     * Lists the ids of FILE blobs under getBlobPrefix(). It only runs when uploadBlobs calls
     * get(), which happens after all resource streams are open.
     */
    protected Supplier<Set<String>> blobIdListSupplier(BlobClientResource blobClientResource) {
        return () -> {
            BlobFilterParams filterParams = new BlobFilterParams();
            filterParams.setBlobType(BlobResourceType.FILE.getName());

            return blobClientResource
                    .listBlobManifests(getBlobPrefix(), false, false, filterParams)
                    .stream().map(b -> b.getId()).collect(Collectors.toSet());
        };
    }

    /**
     * Each call uploads one blob with its content type and metadata, sending the blob's stream as
     * the body.
     */
    protected BiConsumer<BlobToUpload, InputStream> blobToUploadInputStreamConsumer(BlobClientResource blobClientResource) {
        return (blob, inputStream) -> blobClientResource.putBlob(
                blob.id, IfMatchHeader.BLOB_DEFAULT, blob.contentType, BlobResourceType.FILE.getName(), blob.metadata, true, "both", inputStream);
    }

    /**
     * Same flow as the other init, but goes through FusionClient and takes no lock.
     */
    public void init(FusionClient fusionClient, LinkManager linkManager) throws RESTError {
        Supplier<Set<String>> blobIdListSupplier = () -> {
            BlobFilterParams filterParams = new BlobFilterParams();
            filterParams.setBlobType(BlobResourceType.FILE.getName());

            return fusionClient
                    .target(BlobClientResource.class)
                    .get(resource -> resource.listBlobManifests(getBlobPrefix(), false, false, filterParams))
                    .get()
                    .stream().map(blob -> blob.getId()).collect(Collectors.toSet());
        };

        BiConsumer<BlobToUpload, InputStream> blobInputStreamBiConsumer = (blob, inputStream) -> fusionClient.target(BlobClientResource.class)
                .get(resource -> resource.putBlob(blob.id, IfMatchHeader.BLOB_DEFAULT, blob.contentType, BlobResourceType.FILE.getName(), blob.metadata, true, "both", inputStream));

        uploadBlobs(blobIdListSupplier, blobInputStreamBiConsumer, linkManager);
    }

    /**
     * Called with the listing of what the current blobs are and what we plan to load into the blobstore.
     *
     * By default, this returns true. Implementations can override this to only load into the blobstore under
     * certain circumstances.
     *
     * @param currentBlobIdentifiers ids of the blobs already in the blobstore
     * @param blobsToLoadIdentifiers ids of the blobs planned to be loaded
     * @return whether the blobs should be loaded
     */
    protected boolean loadingDecider(Set<String> currentBlobIdentifiers, Set<String> blobsToLoadIdentifiers) {
        return true;
    }

    /**
     * Opens every resource first, then lists existing ids and asks loadingDecider. After that it
     * uploads only the missing ids and registers a link for each one uploaded.
     */
    protected void uploadBlobs(Supplier<Set<String>> blobListSupplier,
                               BiConsumer<BlobToUpload, InputStream> blobInputStreamBiConsumer,
                               LinkManager linkManager) throws RESTError {
        // This runs before the try, so a missing resource throws IllegalStateException before the
        // blob store is queried.
        final List<BlobToUpload> blobToUploadList = blobsToUpload();
        try {
            final Set<String> currentBlobIdentifiers = blobListSupplier.get();
            final Set<String> blobsToLoadIdentifiers = blobToUploadList.stream().map(blob -> blob.id).collect(Collectors.toSet());

            if (!loadingDecider(currentBlobIdentifiers, blobsToLoadIdentifiers)) {
                LOG.info(String.format("Not loading into the blob store %s", blobsToLoadIdentifiers.stream().collect(Collectors.joining(","))));
                return;
            }

            for (BlobToUpload blob : blobToUploadList) {
                // Matching is by id only. An existing blob with the same id keeps its old content.
                if (!currentBlobIdentifiers.contains(blob.id)) {
                    LOG.info("Uploading blob '" + blob.id + "'");
                    blobInputStreamBiConsumer.accept(blob, blob.is);
                    // A link is only added after this run uploads the blob. Blobs that already
                    // exist get no link here.
                    Optional<Link> maybeBlobLink = getBlobLink(blob);
                    if (maybeBlobLink.isPresent()) {
                        linkManager.addLinkIfNotExists(maybeBlobLink.get());
                    }
                } else {
                    LOG.info("Blob '" + blob.id + "' already exists, not uploading");
                }
            }
        } catch (RESTError e) {
            // The first RESTError from listing or uploading stops the loop and is reported as 500
            // with the original as cause. Blobs uploaded before it stay.
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Could not upload blobs", e);
        } finally {
            // This runs on every exit, including the early return from loadingDecider, so every
            // opened stream is closed.
            blobToUploadList.stream().forEach(b -> b.close());
        }
    }

    public abstract Optional<Link> getBlobLink(BlobToUpload blobName);

    public abstract Map<String, String> getBlobData();

    /**
     * The name is resolved by this.getClass(), so a relative name is looked up in the subclass's
     * package. Returns empty when no resource has that name.
     */
    protected Optional<InputStream> getBlobToUploadInputStream(String blobToUploadResourceName) {
        return Optional.ofNullable(this.getClass().getResourceAsStream(blobToUploadResourceName));
    }

    /**
     * Each getBlobData entry maps a resource name to a content type. For example, with parent
     * "/b", key "x.json" and prefix "p", the resource is cleanPath("/b/x.json") and the id is "p"
     * + PATH_SEPARATOR_STRING_VALUE + "x.json".
     */
    private List<BlobToUpload> blobsToUpload() {
        final List<BlobToUpload> result = new LinkedList<>();
        for (final Map.Entry<String,String> entry: this.getBlobData().entrySet()) {
            String resource = BlobPathUtils.cleanPath(getResourceParentPath() + "/" + entry.getKey());
            Optional<InputStream> maybeIs = this.getBlobToUploadInputStream(resource);
            if (!maybeIs.isPresent()) {
                throw new IllegalStateException("Could not find blob " + resource);
            }
            LOG.info(String.format("Found the blob %s", resource));
            result.add(new BlobToUpload(getBlobPrefix() + BlobPathUtils.PATH_SEPARATOR_STRING_VALUE + entry.getKey(), entry.getValue(), new BlobMetadata(), maybeIs.get()));
        }

        return result;
    }

    protected abstract String getResourceParentPath();

    protected abstract String getBlobPrefix();

    /**
     * Like java.util.function.Supplier, but may throw RESTError, so uploadBlobs can catch and wrap
     * it.
     */
    @FunctionalInterface
    public interface Supplier<T> {
        T get() throws RESTError;
    }

    /**
     * Like java.util.function.BiConsumer, but may throw RESTError.
     */
    @FunctionalInterface
    public interface BiConsumer<T, U> {
        void accept(T first, U second) throws RESTError;
    }

    /**
     * Holds an open stream. Whoever builds the list must call close().
     */
    protected static class BlobToUpload {
        final String id;
        final String contentType;
        final BlobMetadata metadata;
        final InputStream is;

        public BlobToUpload(String id, String contentType, BlobMetadata metadata, InputStream is) {
            this.id = id;
            this.contentType = contentType;
            this.metadata = metadata;
            this.is = is;
        }

        public String getId() {
            return id;
        }

        public String getContentType() {
            return contentType;
        }

        public BlobMetadata getMetadata() {
            return metadata;
        }

        public InputStream getIs() {
            return is;
        }

        /**
         * Null-safe and swallows IOException, so closing one blob cannot stop the others from
         * closing.
         */
        public void close() {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    // noop
                }
            }
        }

        @Override
        public String toString() {
            // The stream is left out; only descriptive fields are printed.
            final StringBuilder sb = new StringBuilder("BlobToUpload{");
            sb.append("id='").append(id).append('\'');
            sb.append(", contentType='").append(contentType).append('\'');
            sb.append(", metadata=").append(metadata);
            sb.append('}');
            return sb.toString();
        }
    }

}
