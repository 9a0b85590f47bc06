/*
 * Shared crawl machinery for Azure storage services. Subclasses discover objects on a discovery
 * thread and submit BaseTask instances to a fixed thread pool, while this class throttles
 * discovery, keeps connector-database bookkeeping and closes the job status. Each BaseTask raises
 * itemsCounter when it is built and lowers it and signals when it has run, so checkBatchSize can
 * block discovery while too many tasks are outstanding. stop sets the stopped flag, wakes the
 * throttle and shuts the pool down, and finish then ends the job as STOPPED or FINISHED. Every
 * database step is skipped when connectorDb is null.
 */
package com.ixsadex.connectors.azure.service;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.FetchItem;
import com.ixsadex.connectors.azure.AzureFilterDeniedException;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.pipeline.PipelineProcessor;
import com.ixsadex.utils.RandomId;
import com.microsoft.azure.storage.CloudStorageAccount;

import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AzureService classes (AzureBlobService, AzureTableService) must extend to basic behaviours
 * such as ensure the number of objects contained in the system.
 */
public abstract class AzureService{

    private static final Logger LOG = LoggerFactory.getLogger(AzureService.class);

    /** System property holding the service endpoints, in connection string form, that replace Azure's own. */
    public static final String ENDPOINTS = "lucid.azure.endpoints";

    /**
     * Volatile because stop sets it from another thread, while the discovery thread and pool
     * workers read it.
     */
    protected volatile boolean stopped = false;

    protected DataSource dataSource;
    protected PipelineProcessor pipeline;
    protected Context pipelineContext;
    protected ConnectorJob connectorJob;
    protected Thread discoveryThread;
    protected ThreadPoolExecutor pool;
    protected CompletionService<Void> executor;
    protected Lock itemBatchLock;
    protected Condition itemBatchCondition;
    protected long azureBatch;
    /**
     * Tasks built but not yet finished running; the BaseTask constructor raises it and
     * BaseTask.run lowers it in its finally block.
     */
    protected AtomicLong itemsCounter;
    /**
     * Stays true while discovery may still submit work; a subclass's start loop keeps waiting on
     * it, and finishCrawl or the end of discovery clears it.
     */
    protected AtomicBoolean continueFetching;
    protected ConnectorDb connectorDb;
    /**
     * One random id per service instance groups this crawl's beginUpdates and commitUpdates calls.
     */
    protected String dbBatchId;


    public AzureService(DataSource dataSource, PipelineProcessor pipeline, Context pipelineContext,
                        ConnectorJob connectorJob) {
        this.dataSource = dataSource;
        this.pipeline = pipeline;
        this.pipelineContext = pipelineContext;
        this.connectorJob = connectorJob;
        this.itemsCounter = new AtomicLong(0);
        this.continueFetching = new AtomicBoolean(true);
        // The "max_threads" setting defaults to 5 and is narrowed to an int for the pool size.
        Integer numThreads = Long.valueOf(dataSource.getLong("max_threads", 5L)).intValue();
        pool = (ThreadPoolExecutor) Executors.newFixedThreadPool(numThreads);
        // Each finished task's Future lands in this queue, which lets the crawl loop poll for
        // completions.
        executor = new ExecutorCompletionService<>(pool, new LinkedBlockingQueue<Future<Void>>());
        this.itemBatchLock = new ReentrantLock();
        this.itemBatchCondition = this.itemBatchLock.newCondition();
        this.connectorDb = this.connectorJob.getDb();
        dbBatchId = RandomId.create();
        // The "max_connections" value (default 5000) serves as the limit on outstanding tasks that
        // checkBatchSize enforces.
        this.azureBatch = dataSource.getLong("max_connections", 5000L);
        LOG.info("Azure service with batchSize: {}", azureBatch);
    }

    protected CloudStorageAccount getAzureConnection () throws InvalidKeyException, URISyntaxException {
        return getAzureConnection(dataSource);
    }

    public static CloudStorageAccount getAzureConnection (DataSource dataSource) throws InvalidKeyException, URISyntaxException {
        String azureStorageAccount = dataSource.getString("storage_account");
        String tokenSecret = dataSource.getString("token_secret");

        // Always builds an HTTPS connection string from the configured account name and key; the
        // lucid.azure.endpoints setting (e.g. "BlobEndpoint=http://host:10000/account;TableEndpoint=...")
        // points the services somewhere other than Azure's own hosts.
        final String storageConnectionString =
                "DefaultEndpointsProtocol=https;" + "AccountName=" + azureStorageAccount + ";" + "AccountKey="
                        + tokenSecret + (System.getProperty(ENDPOINTS, "").isEmpty() ? "" : ";" + System.getProperty(ENDPOINTS));

        return CloudStorageAccount.parse(storageConnectionString);
    }

    /**
     * This method must initialize the attributes of the subclasses
     */
    public abstract void init();
    /**
     * This method must contain the main logic to handle the information from Azure
     * e.g. Containers, Directories, etc
     */
    public abstract void start();


    /**
     * This method must to discover and collect the objects in order to process them
     */
    protected abstract void discoveryMethod();


    /**
     * This method avoids to analyze more objects than the limit estimated
     */
    public void checkBatchSize() {
        // A task is only counted once it is submitted, so the counter can reach azureBatch + 1.
        // For example, with azureBatch 5000, a count of 5000 passes and one more task is
        // submitted; at 5001 the caller waits until a task finishes and signals.
        this.itemBatchLock.lock();
        try {
            // A while loop rechecks the count after every wake-up. The one-minute timed wait also
            // rechecks stopped when no signal comes, and an interrupt is only logged before the
            // loop goes on.
            while (itemsCounter.get() > azureBatch) {
                if (stopped) {
                    return;
                }
                try {
                    itemBatchCondition.await(1, TimeUnit.MINUTES);
                } catch (InterruptedException e) {
                    LOG.error("Error on Condition.await", e);
                }
            }
        } finally {
            this.itemBatchLock.unlock();
        }
    }

    /**
     * This is called from stop and also from a subclass's start, so it can run twice. Clearing
     * continueFetching lets the start loop exit. The pool gets up to a minute for queued and
     * running tasks, and shutdownNow then interrupts whatever is left.
     */
    public void finishCrawl(){
        if (discoveryThread != null) {
            discoveryThread.interrupt();
        }
        continueFetching.set(false);
        try {
            pool.shutdown();
            pool.awaitTermination(1, TimeUnit.MINUTES);
            pool.shutdownNow();
        } catch (Throwable t) {
            LOG.error("Error", t);
        }
    }

    public void releaseCondition() {
        this.itemBatchLock.lock();
        try {
            // signalAll is called with the lock held and wakes every thread waiting in
            // checkBatchSize, so each one rechecks the counter and the stopped flag.
            this.itemBatchCondition.signalAll();
        } catch (Exception e) {
            LOG.error("Error on Condition.signalAll", e);
        } finally {
            this.itemBatchLock.unlock();
        }
    }


    public synchronized void stop(){
        // stopped is set before the signal, so a woken checkBatchSize returns instead of waiting
        // again; the pool is then shut down, and the database is marked as closing last.
        this.stopped = true;
        releaseCondition();
        finishCrawl();
        if (connectorDb != null){
            connectorDb.setClosing(true);
        }
    }

    /**
     * The end state depends only on the stopped flag.
     */
    public void finish(){
        if(stopped){
            connectorJob.getJobStatus().end(JobStatus.State.STOPPED);
        } else {
            connectorJob.getJobStatus().end(JobStatus.State.FINISHED);
        }
    }

    /**
     * Records the object as fetched, using its last-modified time as a string for the version. The
     * byte size is set only for a positive length, so a length of 0 leaves it unset.
     */
    protected void addToConnectorDB(String documentId, long lastModified, long length) throws Exception {
        if (connectorDb == null) {
            return;
        }
        FetchItem fetchItem = new FetchItem(String.valueOf(lastModified), 1);
        fetchItem.setFetched(true);
        if (length > 0) {
            fetchItem.setByteSize(length);
        }
        fetchItem.setFetchTime(System.currentTimeMillis());
        connectorDb.finishProcessing(documentId, fetchItem);
    }

    /**
     * This must run before any task records items, so that every finishProcessing call falls
     * inside the dbBatchId batch.
     */
    protected void beginUpdates() throws Exception {
        if (connectorDb != null) {
            connectorDb.beginUpdates(dbBatchId);
        }
    }

    /**
     * This closes the batch opened by beginUpdates under the same dbBatchId.
     */
    protected void commitUpdates() throws Exception {
        if (connectorDb != null) {
            connectorDb.commitUpdates(dbBatchId);
        }
    }


    protected void removeDeletedItems() throws Exception {
        if (connectorDb != null) {
            int removedItems = connectorDb.removeDeletedItems(pipeline, pipelineContext, "id");
            // The number of removed items returned by the database is added to the job's "deleted"
            // counter.
            this.connectorJob.getJobStatus().incrementCounter("deleted", removedItems);
        }
    }

    protected boolean shouldProcess(String documentId, long lastModified) {
        if (connectorDb == null) {
            return true;
        }
        boolean shouldProcess = true;
        FetchItem fetchItem = new FetchItem(String.valueOf(lastModified), 1);
        try {
            // The database compares this last-modified version with the stored one. If the call
            // throws, the default of true stands and the object is processed.
            shouldProcess = connectorDb.shouldProcess(documentId, fetchItem);
        } catch (Exception e) {
            LOG.info("Error when resolving shouldProcess", e);
        }
        LOG.info("Process status: {} for Object ID: {}", shouldProcess, documentId);

        // Skipped objects still count as "input", so "input" covers both unchanged and processed
        // objects.
        if(!shouldProcess) {
            connectorJob.getJobStatus().incrementCounter("input");
            connectorJob.getJobStatus().incrementCounter("unmodified");
        }
        return shouldProcess;
    }

    /**
     * The constructor runs on the submitting thread, so the counter rises before the task reaches
     * the pool. run lowers it and signals even when processing throws, which keeps checkBatchSize
     * from waiting forever.
     */
    public abstract class BaseTask implements Runnable {

        public BaseTask() {
            itemsCounter.incrementAndGet();
        }

        public abstract String getDocumentId();

        public abstract long getLastModified();

        public abstract long getLength();

        protected abstract PipelineDocument buildPipelineDocument() throws AzureFilterDeniedException;

        protected void processPipelineDocument(PipelineDocument document){
            // The object is written to the database only after the pipeline accepts it. Any
            // throwable, from either step, counts as "failed" instead of "new".
            try {
                connectorJob.getJobStatus().incrementCounter("input");
                pipeline.process(document, pipelineContext);
                addToConnectorDB(getDocumentId(), getLastModified(), getLength());
                connectorJob.getJobStatus().incrementCounter("new");
                connectorJob.getJobStatus().incrementCounter("output");
                LOG.info("Finish to process {}", getDocumentId());
            } catch (Throwable t) {
                LOG.error("Error while sending document to processor", t);
                connectorJob.getJobStatus().incrementCounter("failed");
            }
        }


        /**
         * Objects are skipped without a "failed" count when the crawl is stopped, when they are
         * unchanged, or when a filter denies them. Only a null document counts as failed.
         */
        protected void processObject(){
            if (stopped) {
                return;
            }

            LOG.info("Object ID => {}", getDocumentId());

            if (!shouldProcess(getDocumentId(), getLastModified())) {
                return;
            }

            PipelineDocument document = null;
            try {
                document = buildPipelineDocument();
            } catch (AzureFilterDeniedException e){
                LOG.warn("Skipping processObject for filter exception");
                return;
            }

            if (document == null) {
                connectorJob.getJobStatus().incrementCounter("failed");
                LOG.info("Problems to build PipelineDocument: " + getDocumentId());
                return;
            }

            processPipelineDocument(document);
        }

        @Override
        public void run() {
            try {
                processObject();
            } catch (Throwable t) {
                LOG.error("Error on BaseTask.run", t);
            } finally {
                itemsCounter.decrementAndGet();
                releaseCondition();
            }
        }
    }

}
