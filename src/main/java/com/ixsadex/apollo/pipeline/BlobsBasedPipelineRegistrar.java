/*
 * Extends the default registrar so that missing default blobs of one blob type are uploaded and
 * linked into the shared group before stages and pipelines are registered. Subclasses supply the
 * blob type and the blobs, each as an id, content type, metadata and open stream. The
 * four-argument init runs blob upload, stage creation and pipeline creation in that order under
 * the inherited ZooKeeper lock; the inherited three-argument init is overridden to do nothing.
 */
package com.ixsadex.apollo.pipeline;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.AbstractPipelineClientResource;
import com.ixsadex.apollo.client.resources.AbstractStageClientResource;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobFilterParams;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.rest.IfMatchHeader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logic for uploading default blobs on startup to ensure default configuration is present
 */
public abstract class BlobsBasedPipelineRegistrar<T extends PipelineDefinition<T>> extends AbstractDefaultPipelineRegistrar<T> {

    /**
     * A separate logger, because the parent's is private; it is also named after the runtime
     * class.
     */
    private final Logger LOG = LoggerFactory.getLogger(getClass());

    public BlobsBasedPipelineRegistrar(CuratorComponent curatorComponent, ObjectMapper mapper) {
        super(curatorComponent, mapper);
    }

    @Override
    public void init(AbstractPipelineClientResource pipelineClientResource, AbstractStageClientResource stageClientResource, LinkManager linkManager) {
        // Does nothing; initialization goes through the overload that also takes a BlobClientResource
    }

    public void init(AbstractPipelineClientResource pipelineClientResource, AbstractStageClientResource stageClientResource, BlobClientResource
                     blobClientResource, LinkManager linkManager) throws Exception {
        runInMutex(() -> {
            uploadBlobs(blobClientResource, linkManager);
            createStages(stageClientResource);
            createPipelines(pipelineClientResource, linkManager);
            return null;
        });
    }

    private void uploadBlobs(BlobClientResource blobClientResource, LinkManager linkManager) throws Exception {
        try {
            BlobFilterParams filterParams = new BlobFilterParams();
            filterParams.setBlobType(blobType());
            // Only blobs of this registrar's type are listed, so a blob of another type with the
            // same id is not in this set.
            Set<String> currentBlobIdentifiers = blobClientResource
                    .listBlobManifests(null, false, false, filterParams)
                    .stream().map(Blob::getId).collect(Collectors.toSet());
            for(BlobToUpload blob: blobsToUpload()) {
                if(!currentBlobIdentifiers.contains(blob.id)) {
                    // Each stream is owned here and closed by try-with-resources whether the blob
                    // is uploaded or skipped. An IOException in this block is logged, and the loop
                    // moves on to the next blob.
                    try (InputStream is = blob.is) {
                        LOG.info("Uploading blob '" + blob.id + "'");
                        blobClientResource.putBlob(blob.id, IfMatchHeader.BLOB_DEFAULT, blob.contentType, blobType(), blob.metadata, true, "both", is);
                        // The shared-group link is added only for blobs uploaded in this call.
                        linkManager.addLinkIfNotExists(FusionResource.blob(blob.id), FusionResource.group("_shared"), LinkType.IsPartOf);
                    } catch (IOException e) {
                        LOG.warn("Got IOException closing the stream", e);
                    }
                } else {
                    // This block exists only to close the stream of a blob that is not uploaded.
                    try (InputStream is = blob.is) {
                        LOG.debug("Blob '" + blob.id + "' already exists, not uploading");
                    } catch (IOException e) {
                        LOG.warn("Got IOException closing the stream", e);
                    }
                }
            }
        } catch (RESTError | IOException e) {
            // A RESTError or IOException that escapes the per-blob handling ends the whole upload
            // and is wrapped here. Exceptions from blobsToUpload are not caught and propagate
            // unchanged.
            throw new PipelineRegistrarException("Could not upload blobs", e);
        }
    }

    protected abstract String blobType();
    protected abstract List<BlobToUpload> blobsToUpload() throws Exception;

    /**
     * Each instance holds one open stream, which is either read once by putBlob or just closed, so
     * a list from blobsToUpload serves a single run.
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
    }

    @Override
    protected List<? extends StageConfig> stageConfigsToRegister() {
        // No stages to register by default
        return Collections.emptyList();
    }
}
