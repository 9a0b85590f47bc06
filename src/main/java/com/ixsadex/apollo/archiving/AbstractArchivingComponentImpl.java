/*
 * Stores raw documents as numbered versions split into fixed-size chunks, with version bookkeeping
 * kept in a MetadataStore and the chunk storage itself left to subclasses through saveNextChunk,
 * readChunk and deleteVersion. A write session runs startSession to obtain a version, archiveChunk
 * per chunk, then finishSession to mark that version saved, or discardSession to drop a
 * non-current one. Reads resolve a version through getMetadata and stream its chunks with
 * RawDocumentInputStream. Every storage key is the SHA-256 hex of collection id and document name,
 * and a daemon thread purges versions beyond the retention count every hour.
 */
package com.ixsadex.apollo.archiving;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.common.error.ArchivingErrors;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixsadex.apollo.archiving.ArchiveMetadata.createPipelineDocMetadata;
import static com.ixsadex.apollo.archiving.ArchivingChecks.checkArgument;
import static com.ixsadex.apollo.archiving.ArchivingChecks.checkPreCondition;
import static com.ixsadex.apollo.archiving.ArchivingUtils.convert;

public abstract class AbstractArchivingComponentImpl implements ChunkedArchivingComponent {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractArchivingComponentImpl.class);
    /**
     * Key into the metadata's additional properties whose list value finishSession converts into
     * the data source id passed to markVersionSaved.
     */
    private static final String DATASOURCE_ID = "field__lw_data_source_s";
    protected final ArchivingConfiguration conf;
    protected final MetadataStore metadataStore;
    protected final ObjectMapper mapper;
    /**
     * Single daemon thread used only for the hourly purge scheduled in the constructor.
     */
    private final ScheduledExecutorService executor;


    public AbstractArchivingComponentImpl(ArchivingConfiguration conf, MetadataStore metadataStore, ObjectMapper mapper) {
        this.conf = conf;
        this.metadataStore = metadataStore;
        this.mapper = mapper;
        this.executor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "archiving-purge");
            // Daemon, so this background thread alone does not keep the JVM running.
            t.setDaemon(true);
            return t;
        });
        // With a fixed delay the first run starts 60 minutes after construction and each later run
        // 60 minutes after the previous one ends; catching Exception matters because an exception
        // escaping the task would suppress all later runs.
        executor.scheduleWithFixedDelay(() -> {
            try {
                LOG.info("Scheduled deletion of old versions from archive");
                deleteOldVersions();
            } catch (Exception e) {
                LOG.error("Had an error when deleting old versions from archive", e);
            }
        }, 60, 60, TimeUnit.MINUTES);
    }

    /**
     * Purges in rounds: each round fetches candidate keys, deletes their old versions in parallel
     * and waits for all of them before fetching again. It stops when a round finds no candidates,
     * or after 999 rounds.
     */
    private void deleteOldVersions() throws IOException {
        int threadsNum = conf.purgeThreadCount;
        // A purge thread count of zero turns the scheduled purge off entirely.
        if (threadsNum == 0) {
            return;
        }
        // This local pool shadows the scheduler field, is created per run and is shut down in the
        // finally block.
        ExecutorService executor = Executors.newFixedThreadPool(threadsNum);

        try {
            for (int counter = 1; counter < 1000; counter++) {
                LOG.debug("Getting candidates ");
                List<String> candidates = metadataStore.findPurgeVersionCandidates();
                int size = candidates.size();
                LOG.info("Got " + size);
                if (size == 0) {
                    LOG.debug("No work ");
                    return;
                }
                // Candidate order is randomized before the tasks are submitted.
                Collections.shuffle(candidates);

                CompletionService<Boolean> service = new ExecutorCompletionService<>(executor);
                candidates
                        .stream()
                        .map((id) -> (Callable<Boolean>) () -> {
                            deleteOldVersions(id);
                            return Boolean.TRUE;
                        })
                        .forEach(callable -> service.submit(callable));

                // Takes exactly as many results as tasks were submitted, so a round never overlaps
                // the next one; a failed task is logged and the remaining ones are still awaited.
                for (int i = 0; i < size; i++) {
                    try {
                        service.take().get();
                    } catch (InterruptedException | ExecutionException e) {
                        // Results arrive in completion order, so i counts finished tasks and is
                        // not the index of the failing candidate.
                        LOG.warn("Exception while deleting old versions for task " + i, e);
                    }
                }
            }
        } finally {
            executor.shutdown();
        }
    }

    @Override
    public int getChunkSize() {
        return conf.chunkSize;
    }

    /**
     * Builds an ArchivingInputStream over the input and closes it at once, then returns the same
     * metadata object it was given. An IOException is rethrown unchanged; any other exception is
     * wrapped as a General archiving error.
     */
    @Override
    public ArchiveMetadata archive(InputStream in, ArchiveMetadata inMetadata) throws IOException {
        checkArgument(inMetadata, "metadata");
        checkArgument(in, "input stream");

        try {
            new ArchivingInputStream(in, this, inMetadata).close();
            return inMetadata;
        } catch (IOException ae) {
            LOG.error("Error archiving " + inMetadata.getRawDocumentName(), ae);
            throw ae;
        } catch (Exception ex) {
            LOG.error("Error archiving " + inMetadata.getRawDocumentName(), ex);
            throw new ArchivingException(ArchivingErrors.General, "Error archiving", ex);
        }
    }

    @Override
    public Iterable<PipelineDocument> archive(Iterable<PipelineDocument> documents, String collectionId, String pipelineId) throws IOException {
        // With signal archiving off, the documents are returned untouched and nothing is stored.
        if (!conf.archiveSignals) {
            return documents;
        }

        // The iterable is copied into a list so it is consumed once, serialized as one JSON array
        // and stored as a single raw document; readSignals parses that array back.
        List<PipelineDocument> pipelineDocumentList = Lists.newArrayList(documents);
        byte[] bytes = mapper.writeValueAsBytes(pipelineDocumentList);
        archive(new ByteArrayInputStream(bytes), createPipelineDocMetadata(collectionId,pipelineId));
        return pipelineDocumentList;
    }

    @Override
    public void archiveChunk(byte[] chunk, ArchiveMetadata metadata, int offset, int size, int chunkNumber, int chunkSize) throws IOException {
        checkArgument(chunkNumber, "chunkNumber");
        checkArgument(metadata, "metadata");
        checkArgument(metadata.getRawDocumentName(), "raw document name");
        checkArgument(metadata.getCollectionId(), "collection id");
        checkArgument(metadata.getVersion(), "version");
        checkArgument(chunkSize, "chunk size");

        checkPreCondition(size <= chunkSize, "invalid size to save");

        checkArgument(chunk, "chunk");
        // Keeps the slice inside the buffer: offset 100 with size 924 fits a 1024-byte chunk, size
        // 925 does not.
        checkPreCondition(offset + size <= chunk.length, "invalid offset or size to save");


        String key = createKey(metadata);
        // A chunk shorter than chunkSize is flagged as the last one. With chunkSize 1024, a
        // 300-byte chunk gives lastChunk true, while a full 1024-byte chunk always gives false.
        saveNextChunk(chunk, offset, size, key, metadata.getVersion(), chunkNumber, size < chunkSize);

    }

    protected abstract void saveNextChunk(byte[] chunk, int offset, int size, String key, int version, int chunkNumber, boolean lastChunk) throws IOException;

    /**
     * Version 0 asks for the current finished version, resolved by getMetadata.
     */
    @Override
    public RawDocumentInputStream read(String rawDocumentName, String collectionId, int version) throws IOException {
        checkArgument(rawDocumentName, "raw document name");
        checkArgument(collectionId, "collection id");

        ArchiveMetadata fullMetadata = getMetadata(rawDocumentName, collectionId, version);

        return new RawDocumentInputStream(this, fullMetadata);
    }

    @Override
    public InputStream archiveAndRead(InputStream in, ArchiveMetadata metadata) throws IOException {
        // With the "awr" strategy the archiving stream itself is returned without being read here;
        // otherwise the whole input is archived first and the caller reads the stored version
        // back.
        if ("awr".equals(conf.archiveAndReadStrategy)) {
            return new ArchivingInputStream(in, this, metadata);
        } else {
            ArchiveMetadata archiveMetadata = archive(in, metadata);
            return read(archiveMetadata.getRawDocumentName(), archiveMetadata.getCollectionId(), archiveMetadata.getVersion());
        }
    }

    @Override
    public ArchiveMetadata getMetadata(String rawDocumentName, String collectionId, int version) throws IOException {
        checkArgument(rawDocumentName, "raw document name");
        checkArgument(collectionId, "collection id");

        String key = createKey(collectionId, rawDocumentName);
        MetadataStore.MetadataRecord result = metadataStore.readMetadata(key, collectionId);

        // Version 0 means the latest finished version, and a record version of 0 means none has
        // been finished yet.
        if (version == 0 && result.version == 0) {
            throw new ArchivingException(ArchivingErrors.CurrVerNotExist, "No finished version for " + rawDocumentName);
        }
        // Example: with lastPurgeVersion 3, a request for version 2 fails as purged, and a request
        // for version 0 with a current version of 5 resolves to 5.
        if (version > 0 && version <= result.lastPurgeVersion) {
            throw new ArchivingException(ArchivingErrors.VerWasPurged, "Version " + version + " for " + rawDocumentName + " was purged");
        }

        int state = 0;
        // The record's state 1 carries over only to its current version; any older version is
        // reported with state 0.
        if (result.state == 1 && (version == 0 || version == result.version)) {
            state = 1;
        }
        // Parses the JSON that finishSession stored, then overrides version, collection id, state
        // and last purged version from the store record and the arguments.
        ArchiveMetadata fullMetadata = mapper.readValue(result.metadataJson, ArchiveMetadata.class);
        fullMetadata.setVersion(version == 0 ? result.version : version);
        fullMetadata.setCollectionId(collectionId);
        fullMetadata.setState(state);
        fullMetadata.setLastPurgedVersion(result.lastPurgeVersion);
        return fullMetadata;
    }

    @Override
    public ChunkInputStream readChunk(ArchiveMetadata metadata, int chunkNumber) throws IOException {
        checkArgument(metadata, "metadata");
        checkArgument(metadata.getRawDocumentName(), "raw document name");
        checkArgument(metadata.getVersion(), "version");
        checkArgument(chunkNumber, "chunk number");

        String key = createKey(metadata);
        return readChunk(key, metadata.getVersion(), chunkNumber);
    }

    protected abstract ChunkInputStream readChunk(String key, int version, int chunkNumber) throws IOException;

    @Override
    public void finishSession(ArchiveMetadata metadata) throws IOException {
        checkArgument(metadata, "metadata");
        checkArgument(metadata.getRawDocumentName(), "raw document name");
        checkArgument(metadata.getVersion(), "version");
        checkArgument(metadata.getIndexingPipelineId(), "indexing pipeline id");

        // The hashed key, not the readable name, identifies the document in the metadata store.
        String rawDocumentName = createKey(metadata);
        ArchiveMetadata metadataToSave = ArchiveMetadata.createMetadataToSave(metadata);
        String datasourceId = convert((List)metadata.getAdditionalProperties().get(DATASOURCE_ID));
        // This JSON is what getMetadata later parses back into ArchiveMetadata.
        String indexingContext = mapper.writeValueAsString(metadataToSave);
        metadataStore.markVersionSaved(rawDocumentName, metadata.getVersion(), indexingContext, datasourceId);

        LOG.debug("Finished session for {} as {}, version {}", metadata.getRawDocumentName(), rawDocumentName, metadata.getVersion());
    }

    @Override
    public void startSession(ArchiveMetadata metadata) throws IOException {
        checkArgument(metadata, "metadata");
        checkArgument(metadata.getRawDocumentName(), "raw document name");
        checkArgument(metadata.getCollectionId(), "collection id");

        String rawDocumentName = createKey(metadata);
        // Writes the new version into the caller's metadata object, which archiveChunk,
        // finishSession and discardSession then read.
        metadata.setVersion(metadataStore.obtainNewVersion(rawDocumentName, metadata.getCollectionId(), metadata.getRawDocumentName()));
        LOG.debug("Started session for {} as {} with collection {}, version {}", metadata.getRawDocumentName(), rawDocumentName, metadata.getCollectionId(), metadata.getVersion());
    }

    private String createKey(ArchiveMetadata metadata) {
        return createKey(metadata.getCollectionId(), metadata.getRawDocumentName());
    }

    /**
     * The same collection id and document name always hash to the same 64-character hex key.
     */
    private String createKey(String collectionId, String rawDocumentPath) {
        return DigestUtils.sha256Hex(collectionId + "/" + rawDocumentPath);
    }

    @Override
    public void discardSession(ArchiveMetadata metadata) throws IOException {
        checkArgument(metadata, "metadata");
        checkArgument(metadata.getRawDocumentName(), "raw document name");
        checkArgument(metadata.getVersion(), "version");

        String rawDocumentName = createKey(metadata);

        // The current version is never deleted; any other version's chunks go through
        // deleteVersion.
        if (metadataStore.currentVersion(rawDocumentName) == metadata.getVersion()) {
            throw new ArchivingException(ArchivingErrors.CantDeleteCurrVersion, "Request to delete current version " + metadata.getVersion() + " for raw document " + metadata.getRawDocumentName());
        }

        deleteVersion(rawDocumentName, metadata.getVersion());

        LOG.debug("Discarded session for {} as {}, version {}", metadata.getRawDocumentName(), rawDocumentName, metadata.getVersion());
    }

    protected abstract void deleteVersion(String rawDocumentName, int version) throws IOException;

    @Override
    public int currentVersion(ArchiveMetadata archiveMetadata) throws IOException {
        return metadataStore.currentVersion(createKey(archiveMetadata));
    }

    @Override
    public void deleteOldVersions(String rawDocumentName, String collectionId) throws IOException {
        checkArgument(rawDocumentName, "raw document name");
        checkArgument(collectionId, "collection id");

        // Hashes the readable pair into the storage key before purging.
        deleteOldVersions(createKey(collectionId, rawDocumentName));
    }

    /**
     * Element 0 of existingVersions is used as the lowest stored version and element 1 as the
     * highest. With lowest 1, highest 10 and keepVersions 3, versions 1 to 7 are deleted and 7 is
     * saved, so 8 to 10 remain.
     */
    private void deleteOldVersions(String rawDocumentName) throws IOException {
        checkArgument(rawDocumentName, "raw document name");
        int[] existingVersions = metadataStore.existingVersions(rawDocumentName);

        int purgeUpTo = existingVersions[1] - conf.keepVersions;

        for (int i = existingVersions[0]; i <= purgeUpTo; i++) {
            LOG.debug("Deleting " + i + " for " + rawDocumentName);
            deleteVersion(rawDocumentName, i);
        }
        // Saved even when the loop ran zero times: highest 2 with keepVersions 3 records -1.
        metadataStore.saveLastPurgedVersion(rawDocumentName, purgeUpTo);
    }

    @Override
    public void delete(String collectionId, String dataSourceId) throws IOException {
        // Only the metadata store is queried; no subclass chunk deletion is called here.
        metadataStore.deleteByQuery(collectionId, dataSourceId);
    }

    @Override
    public void processCollection(String collectionId, MetadataStore.Processor processor) throws IOException {
        metadataStore.processCollection(collectionId, processor);
    }

    @Override
    public ArchivedPipelineDocuments readSignals(String rawDocumentName, String collectionId, int version) throws IOException {
        ArchiveMetadata fullMetadata = getMetadata(rawDocumentName, collectionId, version);

        InputStream inputStream = new RawDocumentInputStream(this, fullMetadata);
        // Reads the whole stored document as a JSON list, the format written by the signals
        // overload of archive.
        List<PipelineDocument> result = mapper.readValue(inputStream, new TypeReference<List<PipelineDocument>>() {
        });
        return new ArchivedPipelineDocuments(result, fullMetadata);
    }

    @Override
    public List<String> findPurgeVersionCandidates() throws IOException {
        return metadataStore.findPurgeVersionCandidates();
    }

    @Override
    public boolean archivingOn() {
        // Always reports archiving as enabled; the archiveSignals setting only affects the signals
        // overload of archive.
        return true;
    }
}
