/*
 * Saves, checks and loads Spark ML models as zip blobs in a blob service, reached through a client
 * looked up from a ZooKeeper connection. The save methods add model metadata, build a local
 * archive and hand it to uploadBlob, which streams the archive up and then deletes it.
 * loadSparkMLPipelineModel downloads the blob and unpacks it under the temp directory's
 * "work/<modelId>" folder. It then loads either a plain Spark PipelineModel or an MLeap bundle,
 * depending on a metadata header on the response. The client is transient and created lazily, so a
 * deserialized instance rebuilds it from the serialized zkConnection.
 */
package com.ixsadex.spark.services;

import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobMetadata;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.names.BlobResourceType;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.util.BlobPathUtils;
import com.ixsadex.spark.FusionClient;
import com.ixsadex.spark.ZKConnection;
import com.ixsadex.spark.job.ml.MleapModel;
import com.ixsadex.spark.job.ml.ModelStorageHelper;
import com.ixsadex.spark.ml.MleapSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.apache.spark.SparkContext;
import org.apache.spark.ml.Model;
import org.apache.spark.ml.PipelineModel;
import org.apache.spark.ml.Transformer;
import org.apache.spark.ml.bundle.SparkBundleContext;
import org.apache.spark.ml.feature.IndexToString;
import org.apache.spark.ml.mleap.SparkUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlobModelStore implements ModelStore, Serializable {

    public static Logger log = LoggerFactory.getLogger(BlobModelStore.class);

    /**
     * The only state that is serialized; the blob client is rebuilt from it on demand.
     */
    private final ZKConnection zkConnection;

    public BlobModelStore(ZKConnection zkConnection) {
        this.zkConnection = zkConnection;
    }

    /**
     * Transient, so it is null after deserialization until getBlobClientResource runs again.
     */
    private transient BlobClientResource t_blobClientResource = null;

    /**
     * Synchronized so that concurrent callers on one instance share a single lazily created
     * client.
     */
    synchronized private BlobClientResource getBlobClientResource() {
        if (t_blobClientResource == null) {
            if (log.isDebugEnabled()) {
                log.debug("Looking up BlobClientResource using zkConnection: " + zkConnection);
            }
            t_blobClientResource = FusionClient.clientFor(zkConnection, BlobClientResource.class);
        }
        return t_blobClientResource;
    }

    @Override
    public boolean modelExists(String modelId) throws Exception {

        // Null or empty ids return false without contacting the blob service.
        if (modelId == null || modelId.isEmpty()) return false;

        try {
            Response response = getBlobClientResource().getBlobMetadata(BlobPathUtils.cleanPath(modelId));
            if (log.isDebugEnabled()) {
                log.debug("Get blob for ML model " + modelId + " returned response: " + response + "; " + response.getStatus());
            }
            // Only status 200 counts as present; any other status that doesn't throw yields false.
            return (response != null && response.getStatus() == 200);
        } catch (RESTError restError) {
            // A 404 means the model is absent. Any other REST error is rethrown as a
            // RuntimeException carrying the error's message and cause.
            if (restError.getHttpStatus() != 404) {

                log.error("Failed to load ML model " + modelId + " from blob store due to: " + restError, restError);
                throw new RuntimeException(restError.getMessage(), restError.getCause());
            } else {
                // didn't exist ...
                return false;
            }
        }
    }

    @Override
    public Model<?> loadSparkMLPipelineModel(String modelId) throws Exception {

        String modelType;
        Response blobResponse;
        try {
            BlobClientResource blobClientResource = getBlobClientResource();
            blobResponse = blobClientResource.getBlob(BlobPathUtils.cleanPath(modelId));
        } catch (RESTError restError) {
            log.error("Failed to load ML model " + modelId + " from blob store due to: " + restError, restError);
            throw new RuntimeException(restError.getMessage(), restError.getCause());
        }


        InputStream blobIn = (InputStream) blobResponse.getEntity();
        MultivaluedMap<String, Object> metadata = blobResponse.getMetadata();
        // A missing "fusion-blob-modelType" header defaults the model to the "spark-ml" format.
        if (metadata.containsKey("fusion-blob-modelType")) {
            modelType = (String) metadata.getFirst("fusion-blob-modelType");
        } else {
            modelType = "spark-ml";
        }

        PipelineModel pmodel = null;
        // A null entity skips loading entirely, and the method returns null.
        if (blobIn != null) {
            try {

                // Canonicalizing both paths rejects ids that escape the work folder. For example,
                // "../x" resolves to <tmp>/x, which does not start with "<tmp>/work/", so an
                // IllegalArgumentException is thrown. The appended separator also rejects an empty
                // id, and a sibling such as "work2".
                File workDir = new File(FileUtils.getTempDirectory(), "work");
                File outDir = new File(FileUtils.getTempDirectory(), "work/" + modelId);
                String workPath = workDir.getCanonicalPath() + File.separator;
                if (!outDir.getCanonicalPath().startsWith(workPath)) {
                    throw new IllegalArgumentException("Invalid ML model id: " + modelId);
                }

                // Old extracted files are removed first so that the new unzip can't mix with files
                // from an earlier model version.
                if (outDir.isDirectory()) {
                    // cleanup the directory first
                    if (log.isDebugEnabled()) {
                        log.debug("Deleting existing ML model directory: " + outDir.getAbsolutePath());
                    }
                    FileUtils.deleteDirectory(outDir);
                }

                if (!outDir.isDirectory()) {
                    outDir.mkdirs();
                    log.info("Created new ML model directory: " + outDir.getAbsolutePath());
                }

                ModelStorageHelper.unzipToLocal(outDir, blobIn);
                // A model type that is neither "spark-ml" nor the MLeap type leaves pmodel null,
                // which is then returned.
                if (modelType.equals("spark-ml")) {
                    pmodel = PipelineModel.load(outDir.getAbsolutePath());
                } else if (modelType.equals(MleapModel.TYPE)) {
                    // The same directory is read twice: once as a Spark transformer and once as an
                    // MLeap runtime transformer. The MLeap one is needed only to rebuild a
                    // trailing IndexToString stage.
                    Transformer sparkTransformer = MleapSupport.loadSparkModelFromMleapDir(outDir.getAbsolutePath(), modelId);
                    ml.combust.mleap.runtime.frame.Transformer mleapTrasformer = MleapSupport.loadMleapModelFromBundle(outDir.getAbsolutePath(), modelId);
                    if (!(sparkTransformer instanceof PipelineModel)) {
                        throw new Exception("Unknown transformer type");
                    }

                    PipelineModel mleapPipelineModel = (PipelineModel) sparkTransformer;

                    Transformer lastTransformer = mleapPipelineModel.stages()[mleapPipelineModel.stages().length - 1];

                    // When the last stage is IndexToString, it is swapped for one built from the
                    // MLeap transformer, and all other stages keep their order. For example,
                    // stages [A, B, IndexToString] become [A, B, rebuilt].
                    if (lastTransformer instanceof IndexToString) {
                        IndexToString indexToString = MleapSupport.createIndexToStringTransformer(mleapTrasformer, (IndexToString) lastTransformer);
                        Transformer[] transformers = new Transformer[mleapPipelineModel.stages().length];
                        for (int i = 0; i < mleapPipelineModel.stages().length; i++) {
                            if (i == mleapPipelineModel.stages().length - 1) {
                                transformers[i] = indexToString;
                            } else {
                                transformers[i] = mleapPipelineModel.stages()[i];
                            }
                        }
                        pmodel = SparkUtil.createPipelineModel(transformers);
                    } else {
                        pmodel = mleapPipelineModel;
                    }
                }

            } finally {
                // The blob stream is closed whether or not loading succeeded, and close errors are
                // ignored.
                try {
                    blobIn.close();
                } catch (Exception ignore) {
                }
            }
        }

        return pmodel;
    }

    @Override
    public void saveSparkMLPipelineModel(final SparkContext sc,
                                         final String modelId,
                                         final Model<?> model,
                                         final Map<String, String> sourceMetadata) throws Exception {
        // The caller's map is copied so that it isn't modified; "resourceType" overrides any value
        // the caller supplied for that key.
        HashMap<String, String> mutableMetadata = new HashMap<>();
        mutableMetadata.putAll(sourceMetadata);
        mutableMetadata.put("resourceType", BlobResourceType.ML_MODEL.getName());

        log.info("Saving model as Spark model with metadata {}", mutableMetadata);
        // The archive file is deleted by uploadBlob once the upload finishes or fails.
        File zipFile = ModelStorageHelper.buildModelArchive(sc, modelId, model, mutableMetadata);
        uploadBlob(modelId, mutableMetadata, zipFile);
    }

    @Override
    public void saveAsMleapBundle(SparkBundleContext sc, String modelId, Model<?> model, Map<String, String> sourceMetadata) throws Exception {
        HashMap<String, String> mutableMetadata = new HashMap<>();
        mutableMetadata.putAll(sourceMetadata);
        mutableMetadata.put("resourceType", BlobResourceType.ML_MODEL.getName());
        // The MLeap path also records the model type and the spec file name in the blob metadata.
        mutableMetadata.put("modelType", MleapModel.TYPE);
        mutableMetadata.put("modelSpec", "mleap.json");

        log.info("Saving model as mleap bundle with metadata {}", mutableMetadata);
        // The archive is built from the caller's original metadata, while the uploaded blob
        // metadata carries the added keys.
        File archivePath = MleapSupport.buildMleapArchive(sc, modelId, model, sourceMetadata);
        try {
            uploadBlob(modelId, mutableMetadata, archivePath);
        } finally {
            FileUtils.deleteQuietly(archivePath);
        }
    }

    /**
     * Streams the zip file to the blob service under modelId and converts a REST error into a
     * RuntimeException. Afterwards, the stream is closed and the file deleted on every path, so
     * the caller must not reuse the file.
     */
    private void uploadBlob(String modelId, Map<String, String> mutableMetadata, File zipFile) throws FileNotFoundException {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(zipFile);
            BlobClientResource blobClientResource = getBlobClientResource();
            blobClientResource.putBlob(modelId,
                    IfMatchHeader.BLOB_DEFAULT,
                    "application/zip",
                    BlobResourceType.ML_MODEL.getName(),
                    new BlobMetadata(mutableMetadata),
                    true,
                    "both",
                    fis);

        } catch (RESTError restError) {
            log.error("Failed to save ML model " + modelId + " to blob store due to: " + restError, restError);
            throw new RuntimeException(restError.getMessage(), restError.getCause());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception ignore) {
                }
            }

            // The result of delete is ignored, so a file that can't be deleted stays on disk
            // silently.
            if (zipFile != null) {
                // delete the zipped up archive
                zipFile.delete();
            }
        }
    }
}
