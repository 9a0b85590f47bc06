/*
 * Stores archived document versions as chunk objects in one S3 bucket, laid out as root + document
 * name + "/version_N/" + chunk number. It overrides the base class's chunk-level operations:
 * writing one chunk, reading one chunk back with its size and last-chunk flag, and deleting every
 * chunk of a version. The last chunk of a version carries the user metadata last_chunk=true, which
 * is how a reader knows the version ends there.
 */
package com.ixsadex.apollo.archiving.s3;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.archiving.AbstractArchivingComponentImpl;
import com.ixsadex.apollo.archiving.ArchivingConfiguration;
import com.ixsadex.apollo.archiving.ArchivingException;
import com.ixsadex.apollo.archiving.ChunkInputStream;
import com.ixsadex.apollo.archiving.MetadataStore;
import com.ixsadex.apollo.common.error.ArchivingErrors;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;

import javax.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixsadex.apollo.archiving.ArchivingChecks.checkArgument;
import static com.ixsadex.apollo.archiving.ArchivingChecks.checkPreCondition;

public class S3ArchivingComponentImpl extends AbstractArchivingComponentImpl {

    private static final Logger LOG = LoggerFactory.getLogger(S3ArchivingComponentImpl.class);

    private static final String VERSION = "version_";
    private static final String LAST_CHUNK = "last_chunk";
    private static final String TRUE = "true";

    private final AmazonS3 s3client;

    private String root;
    private String bucketName;

    @Inject
    public S3ArchivingComponentImpl(ArchivingConfiguration conf, ObjectMapper mapper, MetadataStore metadataStore) {
        super(conf, metadataStore, mapper);
        bucketName = conf.bucket;
        AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard()
                .withCredentials(
                        new AWSStaticCredentialsProvider(new BasicAWSCredentials(conf.acessKey, conf.secretKey))
                );
        // With a custom endpoint the bucket goes in the URL path instead of the host name and the
        // region serves only as the signing region; without one the standard regional endpoint is
        // used.
        if (conf.s3Endpoint != null) {
            builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(conf.s3Endpoint, conf.region)).withPathStyleAccessEnabled(true);
        } else {
            builder.withRegion(conf.region);
        }
        s3client = builder.build();
        root = conf.root;
    }

    @Override
    protected void deleteVersion(String rawDocumentName, int version) throws IOException {
        checkArgument(rawDocumentName, "raw document name");
        checkArgument(version, "version");
        // The folder ends in "/", so listing version 1 does not also match keys under version_10.
        ObjectListing listing = s3client.listObjects(bucketName, getVersionFolder(rawDocumentName, version));
        // Listings come back in pages; each page's keys are deleted before fetching the next,
        // until a page reports it is not truncated.
        while (true) {
            for (S3ObjectSummary file : listing.getObjectSummaries()) {
                s3client.deleteObject(bucketName, file.getKey());
            }
            if (!listing.isTruncated()) {
                break;
            }
            listing = s3client.listNextBatchOfObjects(listing);
        }
    }

    @Override
    protected ChunkInputStream readChunk(String rawDocumentName, int version, int chunkNumber) throws ArchivingException {
        String chunkPath = getChunkPath(rawDocumentName, version, chunkNumber);
        S3Object object;
        try {
            object = s3client.getObject(new GetObjectRequest(bucketName, chunkPath));
        } catch (AmazonS3Exception ex) {
            // A missing first chunk means the version itself does not exist, while a missing later
            // chunk means the version is incomplete; any other S3 error is rethrown unchanged.
            if ("NoSuchKey".equals(ex.getErrorCode())) {
                if (chunkNumber == 1) {
                    throw new ArchivingException(ArchivingErrors.VerNotExist, "No chunk 1 for version " + version + " of raw document " + rawDocumentName);
                }
                throw new ArchivingException(ArchivingErrors.ChunkNotExist, "No chunk " + chunkNumber + " for version " + version + " of raw document " + rawDocumentName);
            }
            throw ex;
        }
        // The open content stream is handed to the caller together with the size narrowed to int
        // and the last-chunk flag, which is false when the metadata entry is absent.
        return new ChunkInputStream(
                object.getObjectContent(),
                (int)object.getObjectMetadata().getContentLength(),
                TRUE.equals(object.getObjectMetadata().getUserMetadata().get(LAST_CHUNK))
        );
    }

    @Override
    protected void saveNextChunk(byte[] chunk, int offset, int size, String rawFileName, int version, int chunkNumber, boolean lastChunk) throws IOException {
        // The requested slice must lie inside the array: with a 10-byte chunk, offset 4 and size 6
        // pass while size 7 fails.
        checkPreCondition(offset >= 0, "invalid offset");
        checkArgument(chunk, "chunk");
        checkPreCondition(offset + size <= chunk.length, "invalid offset or size to save");

        ObjectMetadata s3Metadata = new ObjectMetadata();
        // Setting the length up front tells the upload its size from the metadata instead of the
        // stream.
        s3Metadata.setContentLength(size);
        if (lastChunk) {
            s3Metadata.setUserMetadata(Collections.singletonMap(LAST_CHUNK, TRUE));
        }
        s3client.putObject(new PutObjectRequest(
                bucketName,
                getChunkPath(rawFileName, version, chunkNumber),
                new ByteArrayInputStream(chunk, offset, size),
                s3Metadata)
        );
    }

    @NotNull
    private String getVersionFolder(String rawFileName, int version) throws ArchivingException {
        checkArgument(rawFileName, "version");
        checkArgument(version, "version");
        // The root is joined without a separator, so any separator must be part of root; e.g. root
        // "archive/", document "a.pdf" and version 3 give "archive/a.pdf/version_3/".
        return root + rawFileName + "/" + VERSION + version + "/";
    }

    @NotNull
    private String getChunkPath(String rawDocumentName, int version, int chunkNumber) throws ArchivingException {
        // Chunk 2 of the example above is stored at "archive/a.pdf/version_3/2".
        return getVersionFolder(rawDocumentName, version) + String.valueOf(chunkNumber);
    }
}
