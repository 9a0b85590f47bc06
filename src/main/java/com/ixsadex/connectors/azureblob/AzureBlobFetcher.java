/*
 * Crawls one Azure Blob Storage container and feeds each blob into the job's processing pipeline
 * as a PipelineDocument. init must run first to capture the job's pipeline, context, data source
 * and size limit; start then opens the storage account, lists the container, flattens nested
 * directories into a single list and walks it. Image blobs become metadata-only documents, blobs
 * larger than the limit are counted as filter_denied, and other blobs are downloaded whole into
 * memory by getContent. The volatile stopped flag, set by stop, is checked before each blob, and
 * start's finally block reports STOPPED or FINISHED.
 */
package com.ixsadex.connectors.azureblob;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.common.models.Checkpoint;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.Defaults;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.microsoft.windowsazure.services.blob.client.BlobInputStream;
import com.microsoft.windowsazure.services.blob.client.BlobProperties;
import com.microsoft.windowsazure.services.blob.client.CloudBlob;
import com.microsoft.windowsazure.services.blob.client.CloudBlobClient;
import com.microsoft.windowsazure.services.blob.client.CloudBlobContainer;
import com.microsoft.windowsazure.services.blob.client.CloudBlobDirectory;
import com.microsoft.windowsazure.services.blob.client.ListBlobItem;
import com.microsoft.windowsazure.services.core.storage.CloudStorageAccount;
import com.microsoft.windowsazure.services.core.storage.StorageException;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AzureBlobFetcher extends Fetcher {

    private static final Logger logger = LoggerFactory.getLogger(AzureBlobFetcher.class);

    /**
     * Largest blob length in bytes that is downloaded; a negative configured value is replaced by
     * Long.MAX_VALUE in init.
     */
    private long maxSize;
    private DataSource ds;
    private PipelineProcessor pipeline;
    private Context ctx;
    /**
     * Volatile so that a write from stop is seen by the crawl loop even when the loop runs on a
     * different thread.
     */
    private volatile boolean stopped = false;

    /*
     * The whole Azure container is crawled; crawling a specific directory
     * inside the container is not supported.
     */

    private static final String source = "azureblob";

    /**
     * Must run before start: every later method reads the pipeline, context and data source stored
     * here.
     */
    public void init(ConnectorJob job) throws ConnectorException
    {
        this.pipeline = job.getPipeline();
        this.ctx = job.getPipelineContext();
        this.ds = job.getDataSource();

        // The data source's own max_bytes wins; otherwise the shared datasource default for
        // max_bytes is used.
        maxSize = ds.getLong("max_bytes", Defaults.INSTANCE.getLong(Defaults.Group.datasource,"max_bytes"));

        // A negative limit means no limit, e.g. max_bytes = -1 lets every non-image blob pass the
        // size check in traverseBlobFiles.
        if(maxSize < 0) {
            maxSize = Long.MAX_VALUE;
        }
    }

    /**
     * Runs the whole crawl synchronously; initialCheckpoint is not used, so each run lists the
     * container from the beginning.
     */
    public void start(Checkpoint initialCheckpoint) {
        try {

            getAzureData();

        } catch (Throwable t) {
            // Any error, including runtime ones, is recorded on the job status rather than thrown
            // to the caller.
            logger.warn("Exception in azure blob crawl.", t);
            job.getJobStatus().failed(t);
        } finally {
            // The end state is set even after a failure; the stopped flag alone decides between
            // STOPPED and FINISHED.
            if(stopped) {
                job.getJobStatus().end(JobStatus.State.STOPPED);
            } else {
                job.getJobStatus().end(JobStatus.State.FINISHED);
            }
        }
    }

    /**
     * Only raises the flag; the blob being handled finishes, and the loop in traverseBlobFiles
     * returns before the next one.
     */
    public synchronized void stop()
    {
        stopped = true;
    }


    /**
     * Builds an Azure storage connection string from the data source's account name and its
     * token_secret as the account key, then parses it; malformed values surface as
     * InvalidKeyException or URISyntaxException.
     */
    private CloudStorageAccount getAzureConnection() throws InvalidKeyException, URISyntaxException {

        // The connection always uses https.
        String azureAccount = ds.getString(AzureBlobType.AZURE_STORAGE_ACCOUNT);
        final String azurePwd = ds.getString("token_secret");

        final String storageConnectionString =
                new StringBuilder().append("DefaultEndpointsProtocol=https;AccountName=").
                        append(azureAccount).append(";").
                        append("AccountKey=").append(azurePwd).toString();

        final CloudStorageAccount account = CloudStorageAccount.parse(storageConnectionString);

        return account;
    }

    /**
     * Resolves the configured container and crawls it; the Azure-specific checked exceptions are
     * logged and rethrown as IOException, so start sees a single failure type.
     */
    private void getAzureData() throws FileNotFoundException, IOException {
        try {

            final String azureContainer = ds.getString(AzureBlobType.AZURE_STORAGE_CONTAINER);

            final CloudStorageAccount account = getAzureConnection();

            final CloudBlobClient blobClient = account.createCloudBlobClient();
            logger.info("Blob-client end point uri : " + blobClient.getEndpoint());

            final CloudBlobContainer blobContainer = blobClient.getContainerReference(azureContainer);
            logger.info("Blob container URI : " + blobContainer.getUri());

            // The listing can hold directory entries as well as blobs; addAllBlobs expands the
            // directories.
            final Iterable<ListBlobItem> blobItems = blobContainer.listBlobs();

            if(null != blobItems) {
                traverseBlobFiles(blobItems);
            }
        } catch (InvalidKeyException ike) {
            logger.error(ike.getMessage(), ike);
            throw new IOException(ike.getMessage(), ike);
        } catch (URISyntaxException use) {
            logger.error(use.getMessage(), use);
            throw new IOException(use.getMessage(), use);
        } catch (StorageException se) {
            logger.error(se.getMessage(), se);
            throw new IOException(se.getMessage(), se);
        }
    }

     /**
     * Collects all blobs, descending into directories.
     */
    private void addAllBlobs(final Iterable<ListBlobItem> blobItems, final List<CloudBlob> blobs) throws StorageException, URISyntaxException {
        for (final ListBlobItem listBlobItem : blobItems) {
            // Recurses into each directory, so blobs at any depth end up in one flat list;
            // anything that is not a directory is cast to CloudBlob.
            if(listBlobItem instanceof CloudBlobDirectory) {
                final CloudBlobDirectory blobDirectory = (CloudBlobDirectory) listBlobItem;
                addAllBlobs(blobDirectory.listBlobs(), blobs);
            } else { // it is a CloudBlob
                final CloudBlob blob = (CloudBlob) listBlobItem;
                blobs.add(blob);
            }
        }
    }

    /**
     * The complete blob list is gathered before any blob is handled, so a stop request only takes
     * effect once listing is done.
     */
    private void traverseBlobFiles(final Iterable<ListBlobItem> blobItems) throws StorageException, URISyntaxException {

        final List<CloudBlob> blobs = new LinkedList<CloudBlob>();
        addAllBlobs(blobItems, blobs);

        for (final CloudBlob blob : blobs) {

            // Checked once per blob; a stop between two checks lets the current blob run to
            // completion.
            if(stopped) {
                return;
            }

            long startTime = System.nanoTime();
            try {
                // Fills the blob's properties and metadata from the service; on failure the blob
                // is still processed with whatever properties the object already holds.
                blob.downloadAttributes();
            } catch (StorageException ex) {
                logger.warn("Unable to retrieve metadata for blob: " + blob.getName(), ex);
            }
            long endTime = System.nanoTime();
            // Attribute fetch time in nanoseconds, added to the download time below to form the
            // fetch time field.
            long time1 = (endTime - startTime);

            final BlobProperties blobProperties = blob.getProperties();
            long contentLength = blobProperties.getLength();
            final String  contentType   = blobProperties.getContentType();
            logger.info("Blob name: " + blob.getName());
            logger.info("Blob type: " + blob.getClass().getName());
            logger.info("Blob length: " + contentLength);
            logger.info("Blob mime-type: " + contentType);
            logger.info("Blob metadata: " + blob.getMetadata());

            // Images skip both the size limit and the download, so they are sent even when larger
            // than maxSize.
            if (contentType.startsWith("image/")) {

                String dateString = null;
                final Date date = blobProperties.getLastModified();
                if (date != null) {
                    dateString = DateUtils.solrFormat(date);
                }

                // Images are sent with their metadata only, without content
                final PipelineDocument document = new PipelineDocument();
                // The blob URI is the document id, the same id getContent sets for non-image
                // blobs.
                document.addField("id", blob.getUri().toString());
                document.addField("Content-Type", contentType);
                if (dateString != null) {
                    document.addField("Last-Modified", dateString);
                }

                document.addField("Content-Length", String.valueOf(contentLength));

                HashMap<String, String> blobMetadata = blob.getMetadata();
                if (blobMetadata != null) {
                    // Each user metadata pair becomes a document field of the same name.
                    for (Map.Entry<String, String> entry : blobMetadata.entrySet()) {
                        document.addField(entry.getKey(), entry.getValue());
                    }
                }

                try {
                    // input is counted before processing, new and output only when process returns
                    // without throwing; a throw counts failed instead.
                    job.getJobStatus().incrementCounter("input");
                    pipeline.process(document, ctx);
                    job.getJobStatus().incrementCounter("new");
                    job.getJobStatus().incrementCounter("output");
                } catch (Throwable t) {
                    logger.error("Error while sending document to processor", t);
                    job.getJobStatus().incrementCounter("failed");
                }
                continue;
            }


            // Blobs over the limit are counted as filter_denied and never downloaded, e.g. maxSize
            // 1000 and length 1001 skips the blob.
            if(contentLength > maxSize) {
                logger.info("Skipping blob: " + blob.getName() + " (bigger than the specified limit)");
                job.getJobStatus().incrementCounter("filter_denied");
                continue;
            }

            startTime = System.nanoTime();

            final PipelineDocument content = getContent(blob);

            endTime = System.nanoTime();
            long time2 = (endTime - startTime);
            // Fetch time is attribute fetch plus download, e.g. 2,000,000 ns + 30,000,000 ns gives
            // 32,000,000 ns.
            addFetchTimeField(content, (time1+ time2));

            // getContent returns null after any download error or an unopened stream, which is
            // counted as failed.
            if(content == null) {
                job.getJobStatus().incrementCounter("failed");
                logger.info("Couldn't retrieve content for blob: " + blob.getName());
                continue;
            }

            try {
                pipeline.process(content, ctx);
            } catch (Throwable t) {
                logger.error("Error while processing blob's content", t);
                logger.error("Content for " + blob.getName() + " couldn't be processed.");
                job.getJobStatus().incrementCounter("failed");
            }
        }
    }


    /**
     * Returns a document carrying the blob's fields, each tagged with creator and the source name,
     * plus its full bytes; returns null if the stream could not be opened or any error occurred.
     */
    private PipelineDocument getContent(final CloudBlob blob) {

        final BlobProperties blobProperties = blob.getProperties();
        final long contentLength = blobProperties.getLength();
        final String  contentType   = blobProperties.getContentType();

        try {

           final PipelineDocument content = new PipelineDocument();
            content.setId(blob.getUri().toString());

            String dateString = null;
            final Date date = blobProperties.getLastModified();
            if (date != null) {
                dateString = DateUtils.solrFormat(date);
            }
            content.addField("Content-Type", contentType, new String[]{"creator", source});
            if (null != dateString) {
                content.addField("Last-Modified", dateString, new String[]{"creator", source});
            }

            content.addField("Content-Length", String.valueOf(contentLength), new String[]{"creator", source});

            final HashMap<String, String> blobMetadata = blob.getMetadata();
            if (blobMetadata != null) {
                for (Map.Entry<String, String> entry : blobMetadata.entrySet()) {
                    content.addField(entry.getKey(), entry.getValue(), new String[]{"creator", source});
                }
            }

            // The buffer is sized from the length in the blob's properties, so the whole blob is
            // held in memory at once.
            byte[] data = new byte[(int)contentLength];

            BlobInputStream blobInputStream = null;
            BufferedInputStream bis = null;

            try {
                blobInputStream = blob.openInputStream();

                if (null != blobInputStream) {
                    bis = new java.io.BufferedInputStream(blobInputStream);
                    // A single read may return fewer bytes than requested
                    int offset = 0;
                    int read;
                    // Reads until the buffer is full or the stream ends, e.g. length 10 and a
                    // first read of 4 leave offset 4, so the next read asks for 6 bytes; if the
                    // stream ends early the unfilled tail stays zero.
                    while (offset < data.length && (read = bis.read(data, offset, data.length - offset)) != -1) {
                        offset += read;
                    }

                    content.setContent(data);
                    return content;
                }
            } catch (StorageException se) {
                logger.error(se.getMessage(), se);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
            } finally {
                // Closing the buffered wrapper also closes the stream beneath it; the second close
                // covers a stream opened before the wrapper was created.
                if (null != bis) {
                    bis.close();
                }
                if (null != blobInputStream) {
                    blobInputStream.close();
                }
            }

        } catch (Exception ex) {
            // Catches errors from building the fields and from closing the streams in the inner
            // finally block.
            logger.error(ex.getMessage(), ex);
        }

        // Reached after any caught error or when openInputStream returned null.
        return null;
    }
}
