/*
 * Crawls one blob container and feeds each blob through the pipeline. start opens the container,
 * puts it on a queue and runs discoveryMethod on its own thread. That thread lists each queued
 * container or directory, puts subdirectories back on the queue and submits every other listed
 * item as a BlobTask. The starting thread waits until discovery has ended and the pool is idle,
 * then commits database updates and removes deleted items. Each BlobTask loads the blob's
 * attributes first, then skips unchanged or oversized blobs and builds a document from its
 * properties, metadata and downloaded content.
 */
package com.ixsadex.connectors.azure.service.impl;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.common.models.Defaults;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.Fetcher;
import com.ixsadex.connectors.azure.AzureFilterDeniedException;
import com.ixsadex.connectors.azure.service.AzureService;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobProperties;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.util.ArrayDeque;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.output.ByteArrayOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the AzureService to handle Azure Blobs
 */
public class AzureBlobService extends AzureService {

    private static final Logger LOG = LoggerFactory.getLogger(AzureBlobService.class);

    private static final String SOURCE = "azureblob";

    private String azureStorageContainer;
    private long maxSize;
    /**
     * This ArrayDeque is not synchronized. start adds the container before the discovery thread
     * starts, and after that only the discovery thread reads or adds to it.
     */
    private Queue<Object> directoriesQueue;

    public AzureBlobService(DataSource dataSource, PipelineProcessor pipeline, Context pipelineContext,
                            ConnectorJob connectorJob){
        super(dataSource, pipeline, pipelineContext, connectorJob);
    }

    @Override
    public void init() {
        azureStorageContainer = dataSource.getString("storage_container");
        // When "max_bytes" is absent, the data-source default from Defaults is used.
        maxSize = this.dataSource.getLong("max_bytes", Defaults.INSTANCE.getLong(Defaults.Group.datasource, "max_bytes"));
        directoriesQueue = new ArrayDeque<>();
    }


    private void analyzeListBlobs(Iterable<ListBlobItem> listBlobs){
            for (ListBlobItem listBlobItem : listBlobs) {
                // Calling this before each item pauses the listing while too many blob tasks are
                // outstanding.
                checkBatchSize();
                if (stopped) {
                    break;
                }

                if (listBlobItem instanceof CloudBlobDirectory) {
                    this.directoriesQueue.add((CloudBlobDirectory) listBlobItem);
                } else {
                    CloudBlob blob = (CloudBlob) listBlobItem;
                    this.executor.submit(new BlobTask(blob), null);
                }
            }
    }

    @Override
    protected void discoveryMethod() {

        // Only this thread adds directories, so an empty queue means the whole tree has been
        // listed. An error while listing one item is logged, and the next queued item is tried.
        while(!this.directoriesQueue.isEmpty()){
            checkBatchSize();
            if (stopped) {
                break;
            }
            try {
                Object item = this.directoriesQueue.poll();
                Iterable<ListBlobItem> listBlobs = null;
                if (item instanceof CloudBlobContainer) {
                    listBlobs = ((CloudBlobContainer) item).listBlobs();
                } else if (item instanceof CloudBlobDirectory){
                    listBlobs = ((CloudBlobDirectory) item).listBlobs();
                } else{
                    LOG.warn("Invalid item: {} with class: {}", item, item.getClass());
                    continue;
                }
                this.analyzeListBlobs(listBlobs);
            } catch (Throwable t) {
                LOG.error("Error when analyzing list blobs", t);
            }
        }
        // This also runs after a stop and lets the start loop exit once the pool is idle.
        continueFetching.set(false);
    }

    public static CloudBlobContainer getAzureBlobContainer (DataSource dataSource, String azureStorageContainer) throws Exception {
        CloudStorageAccount account = getAzureConnection(dataSource);

        CloudBlobClient blobClient = account.createCloudBlobClient();

        LOG.info("Blob-client end point uri : " + blobClient.getEndpoint());
        CloudBlobContainer blobContainer = blobClient.getContainerReference(azureStorageContainer);
        LOG.info("Blob container URI : " + blobContainer.getUri());

        return blobContainer;
    }

    private CloudBlobContainer getAzureBlobContainer () throws Exception {
        return getAzureBlobContainer(dataSource, azureStorageContainer);
    }

    @Override
    public void start() {
        try {
            // The database batch is opened before discovery starts, so it is already open when the
            // first task records an item.
            beginUpdates();
            this.discoveryThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        discoveryMethod();
                    } catch (Exception e) {
                        LOG.error("Error on discoverThread.run", e);
                    }
                }
            }, "Discovery blobs");

            CloudBlobContainer blobContainer = getAzureBlobContainer();
            // The container is queued before the thread starts; otherwise discovery could find an
            // empty queue and end at once.
            directoriesQueue.add(blobContainer);
            this.discoveryThread.start();

            // The empty loop body keeps waiting while a task finished within the last second, a
            // worker is still active, or discovery is still running. It exits only after a
            // one-second poll returns nothing, no worker is active and continueFetching is false.
            while(this.executor.poll(1000, TimeUnit.MILLISECONDS) != null ||
                    this.pool.getActiveCount() != 0 ||
                    this.continueFetching.get());

            // If anything above throws, the commit and the deletion step are skipped, but
            // finishCrawl still runs.
            commitUpdates();
            removeDeletedItems();

        } catch (Throwable t) {
            LOG.error("Error on start", t);
        } finally {
            finishCrawl();
        }
    }


    private class BlobTask extends BaseTask{


        private CloudBlob blob;
        private BlobProperties blobProperties;
        /**
         * Nanoseconds spent loading the blob's attributes in processObject; it is added to the
         * content download time for the fetch-time field.
         */
        private long downloadTime;
        private String blobName;


        public BlobTask(CloudBlob blob){
            this.blob = blob;
        }

        /**
         * This depends on processObject having loaded blobProperties and blobName first.
         */
        protected PipelineDocument buildPipelineDocument() throws AzureFilterDeniedException {
            long contentLength = getLength();
            String contentType = blobProperties.getContentType();

            if (LOG.isDebugEnabled()) {
                LOG.debug("Blob type: {}", this.blob.getClass().getName());
                LOG.debug("Blob length: {}", contentLength);
                LOG.debug("Blob mime-type: {}", contentType);
                LOG.debug("Blob metadata: {}", blob.getMetadata());
            }

            // For example, with max_bytes at 1048576, a 2097152-byte blob is counted as
            // "filter_denied", and the exception makes processObject return without a "failed"
            // count.
            if (contentLength > maxSize) {
                LOG.info("Skipping blob: {} (bigger than the specified limit)", blobName);
                connectorJob.getJobStatus().incrementCounter("filter_denied");
                throw new AzureFilterDeniedException();
            }

            long startTime = System.nanoTime();
            PipelineDocument document = null;
            Throwable downloadError = null;
            try {
                document = new PipelineDocument();
                // The document id is the blob URI, the same value getDocumentId returns, so the
                // database key matches the indexed document.
                document.setId(blob.getUri().toString());
                String dateString = null;
                Date date = blobProperties.getLastModified();
                if (date != null) {
                    dateString = DateUtils.solrFormat(date);
                }
                document.addField("Content-Type", blobProperties.getContentType(), "creator", SOURCE);
                if (dateString != null) {
                    document.addField("Last-Modified", dateString, "creator", SOURCE);
                }
                document.addField("Content-Length", String.valueOf(blobProperties.getLength()), "creator", SOURCE);

                // Setting metadata
                HashMap<String, String> blobMetadata = blob.getMetadata();
                if (blobMetadata != null) {
                    for (Map.Entry<String, String> entry : blobMetadata.entrySet()) {
                        document.addField(entry.getKey(), entry.getValue(), "creator", SOURCE);
                    }
                }

                //Setting content
                ByteArrayOutputStream outStream = null;
                try {
                    // The buffer is presized to the blob length, narrowed to an int.
                    outStream = new ByteArrayOutputStream((int) blobProperties.getLength());

                    blob.download(outStream);
                    document.setContent(outStream.toByteArray());

                } catch (Throwable t) {
                    LOG.error("Error while downloading blob", t);
                    // The download error is kept and rethrown after this block as an
                    // IllegalStateException. It escapes processObject and is only logged by
                    // BaseTask.run, so no "failed" count is added.
                    downloadError = t;
                } finally {
                    if (outStream != null) {
                        outStream.close();
                    }
                }
            } catch (Throwable t) {
                // Other errors while building the fields are only logged, and the document is
                // returned as far as it was filled.
                LOG.error(t.getMessage(), t);
            }
            if (downloadError != null) {
                throw new IllegalStateException("Unable to download content for blob: " + blobName, downloadError);
            }
            long endTime = System.nanoTime();
            long fetchTime = endTime - startTime;

            // The fetch time combines the attribute load and content download times, both in
            // nanoseconds.
            Fetcher.addFetchTimeField(document, downloadTime + fetchTime);
            return document;
        }

        @Override
        public String getDocumentId() {
            return this.blob.getUri().toString();
        }

        @Override
        public long getLastModified() {
            // Loading blobProperties in processObject comes first; this value is the version that
            // shouldProcess compares.
            return this.blobProperties.getLastModified().getTime();
        }

        @Override
        public long getLength() {
            return this.blobProperties.getLength();
        }

        @Override
        protected void processObject() {
            if (stopped) {
                return;
            }
            long startTime = System.nanoTime();
            try {
                blobName = this.blob.getName();
                this.blob.downloadAttributes();
            }catch(Throwable t){
                LOG.error("Unable to retrieve metadata for blob: " + this.blobName, t);
                return;
            }
            long endTime = System.nanoTime();
            downloadTime = endTime - startTime;

            blobProperties = this.blob.getProperties();

            super.processObject();
        }
    }
}
