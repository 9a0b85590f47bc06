/*
 * Stores versioning metadata for raw documents in a Solr collection, with one Solr record per raw
 * document keyed by its name. Each update reads the current record through _currentVersion,
 * rebuilds a full input document with copyAllFields, changes a few fields and writes it back with
 * addAndCommitDocument, committing at once. The copied _version_ value makes Solr refuse a write
 * if the record changed after it was read, and obtainNewVersion re-reads and retries on that 409
 * conflict. Bulk deletes and collection scans page through matches with Solr cursors.
 */
package com.ixsadex.apollo.archiving.solr;

import com.ixsadex.apollo.archiving.ArchivingConfiguration;
import com.ixsadex.apollo.archiving.ArchivingException;
import com.ixsadex.apollo.archiving.MetadataStore;
import com.ixsadex.apollo.common.error.ArchivingErrors;
import com.ixsadex.apollo.component.SolrClientFactory;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.impl.CloudSolrClient;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.params.ModifiableSolrParams;
import org.apache.solr.common.params.SolrParams;
import org.apache.solr.common.util.NamedList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixsadex.apollo.archiving.ArchivingChecks.checkArgument;
import static com.ixsadex.apollo.archiving.ArchivingChecks.checkPreCondition;
import static org.apache.commons.lang3.StringUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isNotEmpty;

/**
 * Holds no Solr client itself: every request fetches one from the factory by collection name, so
 * the only per-instance state is the configuration copied in the constructor.
 */
public class SolrMetadataStore implements MetadataStore
{
    private static final Logger LOG = LoggerFactory.getLogger(SolrMetadataStore.class);

    /**
     * Row limit for findPurgeVersionCandidates, so it caps how many ids one call returns.
     */
    private final int purgeBatchSize;

    /**
     * Number of saved versions a record keeps before it becomes a purge candidate; the purge
     * filter needs CURR_VERSION minus LAST_PURGED_VERSION to be at least keepVersions + 1.
     */
    private final int keepVersions;

    private String solrCollection;

    private final SolrClientFactory solrClientFactory;

    /**
     * Page size for the cursor scans in deleteByQuery and processCollection; a page shorter than
     * this ends the scan.
     */
    private static int MAX_ROWS = 10000;

    /**
     * Reads the collection name, batch size and keep count once, so later changes to the
     * configuration object are not seen by this instance.
     */
    @Inject
    public SolrMetadataStore(ArchivingConfiguration conf, SolrClientFactory solrClientFactory) {
        this.solrCollection = conf.solrCollection;
        this.purgeBatchSize = conf.purgeBatchSize;
        this.keepVersions = conf.keepVersions;
        this.solrClientFactory = solrClientFactory;
    }

    /**
     * Allocates the next version number for a raw document. VERSION counts allocated numbers,
     * while CURR_VERSION (set by markVersionSaved) names the saved one, so allocating a number
     * does not change what readers see.
     */
    @Override
    public int obtainNewVersion(String rawDocumentName, String collectionId, String origRawDocumentName) throws IOException {
        // All three arguments are checked before any Solr access, although only the first record
        // creation stores collectionId and origRawDocumentName.
        checkArgument(collectionId, "collection id");
        checkArgument(rawDocumentName, "raw document name");
        checkArgument(origRawDocumentName, "original raw document type");
        // The loop has no retry limit; each pass re-reads the record, so an increment made by a
        // concurrent caller is seen before trying again.
        retry:
        while (true) {
            final SolrDocument doc = _currentVersion(rawDocumentName);
            // Example: stored VERSION 4 gives nextVersion 5, which is written and returned; with
            // no record the result is 1.
            final int nextVersion = doc == null ? 1 : (getInt(doc, Field.VERSION) + 1);
            SolrInputDocument rawDocMetadata = new SolrInputDocument();
            // Copying all fields carries the record's _version_, which makes this write
            // conditional on nobody having changed the record since it was read.
            if (doc != null) {
                copyAllFields(rawDocMetadata, doc);
                rawDocMetadata.setField(Field.VERSION.fieldName, nextVersion);
            } else {
                // A new record has no CURR_VERSION, so the first markVersionSaved call for it
                // always passes its ordering check.
                rawDocMetadata.addField(Field.ID.fieldName, rawDocumentName);
                rawDocMetadata.addField(Field.VERSION.fieldName, nextVersion);
                rawDocMetadata.addField(Field.COLLECTION.fieldName, collectionId);
                rawDocMetadata.addField(Field.ORIGIN_RAW_DOC_NAME.fieldName, origRawDocumentName);
                rawDocMetadata.addField(Field.LAST_PURGED_VERSION.fieldName, 0);
                // A negative _version_ makes Solr accept the add only if no record with this id
                // exists yet; otherwise it answers 409 and the loop re-reads.
                rawDocMetadata.addField("_version_", -1L);
            }

            try {
                // Committing right away lets the next _currentVersion query see this write, since
                // that lookup is a normal search.
                addAndCommitDocument(rawDocMetadata, true);
                return nextVersion;
            } catch (CloudSolrClient.RouteException e) {
                final NamedList<Throwable> throwables = e.getThrowables();
                if (null != throwables) {
                    for (Map.Entry<String, Throwable> throwableEntry : throwables) {
                        if (throwableEntry.getValue() instanceof HttpSolrClient.RemoteSolrException) {
                            final HttpSolrClient.RemoteSolrException
                                remoteSolrException =
                                (HttpSolrClient.RemoteSolrException) throwableEntry.getValue();
                            // 409: optimistic concurrency conflict, re-read and try again
                            if (409 == remoteSolrException.code()) {
                                continue retry;
                            }
                        }
                    }
                }
                // Any routing failure without a 409 inside is rethrown as a general archiving
                // error.
                throw new ArchivingException(ArchivingErrors.General, "Solr error", e);
            } catch (SolrServerException e) {
                LOG.error("Error getting new version for " + rawDocumentName, e);
                throw new ArchivingException(ArchivingErrors.General, "Error getting new version for " + rawDocumentName, e);
            }
        }
    }

    /**
     * Solr add replaces the whole stored document, so every known field is copied over. A field
     * missing from the source stays missing, and callers then use setField, which replaces the
     * copied value instead of adding a second one.
     */
    private static void copyAllFields(SolrInputDocument rawDocMetadata, SolrDocument doc) throws ArchivingException {
        // Each typed getter throws a precondition failure if a present field has the wrong Java
        // type, for example a Long where an Integer is expected.
        if (doc.containsKey(Field.ID.fieldName)) {
            rawDocMetadata.addField(Field.ID.fieldName, getString(doc, Field.ID));
        }
        if (doc.containsKey(Field.VERSION.fieldName)) {
            rawDocMetadata.addField(Field.VERSION.fieldName, getInt(doc, Field.VERSION));
        }
        if (doc.containsKey(Field.CURR_VERSION.fieldName)) {
            rawDocMetadata.addField(Field.CURR_VERSION.fieldName, getInt(doc, Field.CURR_VERSION));
        }
        if (doc.containsKey(Field.MODIFICATION_TIME.fieldName)) {
            rawDocMetadata.addField(Field.MODIFICATION_TIME.fieldName, getDate(doc, Field.MODIFICATION_TIME));
        }
        if (doc.containsKey(Field.COLLECTION.fieldName)) {
            rawDocMetadata.addField(Field.COLLECTION.fieldName, getString(doc, Field.COLLECTION));
        }
        if (doc.containsKey(Field.INDEXING_CONTEXT.fieldName)) {
            rawDocMetadata.addField(Field.INDEXING_CONTEXT.fieldName, getString(doc, Field.INDEXING_CONTEXT));
        }
        if (doc.containsKey(Field.ORIGIN_RAW_DOC_NAME.fieldName)) {
            rawDocMetadata.addField(Field.ORIGIN_RAW_DOC_NAME.fieldName, getString(doc, Field.ORIGIN_RAW_DOC_NAME));
        }
        if (doc.containsKey(Field.DATASOURCE.fieldName)) {
            rawDocMetadata.addField(Field.DATASOURCE.fieldName, getString(doc, Field.DATASOURCE));
        }
        if (doc.containsKey(Field.STATE.fieldName)) {
            rawDocMetadata.addField(Field.STATE.fieldName, getInt(doc, Field.STATE));
        }
        if (doc.containsKey(Field.LAST_PURGED_VERSION.fieldName)) {
            // LAST_PURGED_VERSION is copied as the raw stored value, without the type check the
            // other fields get.
            rawDocMetadata.addField(Field.LAST_PURGED_VERSION.fieldName, doc.get(Field.LAST_PURGED_VERSION.fieldName));
        }
        // Copying Solr's _version_ turns the later add into an optimistic concurrency check
        // against this exact revision of the record.
        rawDocMetadata.addField("_version_", doc.getFirstValue("_version_"));
    }

    /**
     * Looks up the record by exact id and returns its saved version, modification time as epoch
     * milliseconds, indexing context, state and purge watermark. Each of these fields must be
     * present and well typed, or a precondition failure is thrown instead of a default.
     */
    @Override
    public MetadataRecord readMetadata(String rawDocumentName, String collectionId) throws IOException {
        checkArgument(collectionId, "collection id");
        checkArgument(rawDocumentName, "raw document name");

        ModifiableSolrParams query = new ModifiableSolrParams();
        // A phrase query with the escaped name, so names with spaces or quotes still match as one
        // value.
        query.set("q", Field.ID.fieldName + ": \"" + escapeQuoted(rawDocumentName) + "\"");
        query.set("rows", "1");
        SolrDocumentList res = querySolr(query);
        // With rows set to 1, this only fires when no record matched.
        if (res.size() != 1) {
            throw new ArchivingException(ArchivingErrors.RawDocNotExist, "No raw document " + rawDocumentName + " exists");
        }
        SolrDocument doc = res.get(0);
        int version = getInt(doc, Field.CURR_VERSION);
        long updateTs = getDate(doc, Field.MODIFICATION_TIME).getTime();
        String indexingContext = getString(doc, Field.INDEXING_CONTEXT);
        int state = getInt(doc, Field.STATE);
        int lastPurgeVersion = getInt(doc, Field.LAST_PURGED_VERSION);
        return new MetadataRecord(version, indexingContext, updateTs, state, lastPurgeVersion);
    }

    /**
     * Records that version has been saved and makes it current. The write is skipped and false
     * returned when the stored CURR_VERSION is already at least version; for example, with CURR 5
     * a call with 4 or 5 returns false and a call with 6 writes and returns true.
     */
    @Override
    public boolean markVersionSaved(String rawDocumentName, int version, String indexingContext, String datasource) throws IOException {
        final SolrDocument doc = _currentVersion(rawDocumentName);
        if (doc == null) {
            throw new ArchivingException(ArchivingErrors.RawDocNotExist, "No raw document " + rawDocumentName + " exists");
        }
        if (doc.containsKey(Field.CURR_VERSION.fieldName) && getInt(doc, Field.CURR_VERSION) >= version) {
            return false;
        }
        SolrInputDocument rawDocMetadata = new SolrInputDocument();
        copyAllFields(rawDocMetadata, doc);
        rawDocMetadata.setField(Field.CURR_VERSION.fieldName, version);
        // This time comes from the local JVM clock, while findPurgeVersionCandidates compares it
        // against Solr's NOW, so clock skew moves the one-hour window.
        rawDocMetadata.setField(Field.MODIFICATION_TIME.fieldName, new Date());
        rawDocMetadata.setField(Field.INDEXING_CONTEXT.fieldName, indexingContext);
        rawDocMetadata.setField(Field.DATASOURCE.fieldName, datasource);
        // STATE 0 marks a live record; logicallyDelete sets 1.
        rawDocMetadata.setField(Field.STATE.fieldName, 0);
        try {
            addAndCommitDocument(rawDocMetadata, true);
            return true;
        } catch (CloudSolrClient.RouteException e) {
            final NamedList<Throwable> throwables = e.getThrowables();
            if (null != throwables) {
                for (Map.Entry<String, Throwable> throwableEntry : throwables) {
                    if (throwableEntry.getValue() instanceof HttpSolrClient.RemoteSolrException) {
                        final HttpSolrClient.RemoteSolrException
                            remoteSolrException =
                            (HttpSolrClient.RemoteSolrException) throwableEntry.getValue();
                        if (409 == remoteSolrException.code()) {
                            continue;
                        }
                    }
                }
            }
            LOG.error("Error marking version saved for " + rawDocumentName, e);
            throw new ArchivingException(ArchivingErrors.General, "Error marking version saved for " + rawDocumentName, e);
        } catch (SolrServerException e) {
            LOG.error("Error marking version saved for " + rawDocumentName, e);
            throw new ArchivingException(ArchivingErrors.General, "Error marking version saved for " + rawDocumentName, e);
        }
    }

    /**
     * Returns the saved current version. A stored CURR_VERSION of 0 is reported the same way as a
     * missing record.
     */
    @Override
    public int currentVersion(String rawDocumentName) throws IOException {
        checkArgument(rawDocumentName, "raw document name");
        final SolrDocument doc = _currentVersion(rawDocumentName);
        if (doc == null) {
            throw new ArchivingException(ArchivingErrors.RawDocNotExist, "No raw document " + rawDocumentName + " exists");
        }
        final int version = getInt(doc, Field.CURR_VERSION);
        if (version == 0) {
            throw new ArchivingException(ArchivingErrors.RawDocNotExist, "No raw document " + rawDocumentName + " exists");
        }

        return version;
    }

    /**
     * Returns the inclusive range [first, last] of versions not yet purged. Example: CURR_VERSION
     * 7 and LAST_PURGED_VERSION 3 give [4, 7]; CURR_VERSION 0 gives [0, 0] whatever the watermark
     * is.
     */
    @Override
    public int[] existingVersions(String rawDocumentName) throws IOException {
        checkArgument(rawDocumentName, "raw document name");
        SolrDocument doc = _currentVersion(rawDocumentName);
        if (doc == null) {
            throw new ArchivingException(ArchivingErrors.RawDocNotExist, "No raw document " + rawDocumentName + " exists");
        }
        int[] result = new int[2];
        result[1] = getInt(doc, Field.CURR_VERSION);
        result[0] = (result[1] == 0) ? 0 : getInt(doc, Field.LAST_PURGED_VERSION) + 1;
        return result;
    }

    /**
     * Advances the purge watermark and never moves it back. With a stored value of 3, a call with
     * 2 or 3 writes nothing, and a call with 5 stores 5.
     */
    @Override
    public void saveLastPurgedVersion(String rawDocumentName, int version) throws IOException {
        final SolrDocument doc = _currentVersion(rawDocumentName);
        if (doc == null) {
            throw new ArchivingException(ArchivingErrors.RawDocNotExist, "No raw document " + rawDocumentName + " exists");
        }
        if (doc.containsKey(Field.LAST_PURGED_VERSION.fieldName)
            && getInt(doc, Field.LAST_PURGED_VERSION) >= version) {
            return;
        }
        SolrInputDocument rawDocMetadata = new SolrInputDocument();
        copyAllFields(rawDocMetadata, doc);
        rawDocMetadata.setField(Field.LAST_PURGED_VERSION.fieldName, version);
        try {
            addAndCommitDocument(rawDocMetadata, true);
        } catch (CloudSolrClient.RouteException e) {
            final NamedList<Throwable> throwables = e.getThrowables();
            if (null != throwables) {
                for (Map.Entry<String, Throwable> throwableEntry : throwables) {
                    if (throwableEntry.getValue() instanceof HttpSolrClient.RemoteSolrException) {
                        final HttpSolrClient.RemoteSolrException
                            remoteSolrException =
                            (HttpSolrClient.RemoteSolrException) throwableEntry.getValue();
                        if (409 == remoteSolrException.code()) {
                            continue;
                        }
                    }
                }
            }
            LOG.error("Error saving last purged version for " + rawDocumentName, e);
            throw new ArchivingException(ArchivingErrors.General, "Error saving last purged version for " + rawDocumentName, e);
        } catch (SolrServerException e) {
            LOG.error("Error saving last purged version for " + rawDocumentName, e);
            throw new ArchivingException(ArchivingErrors.General, "Error saving last purged version for " + rawDocumentName, e);
        }
    }

    /**
     * Returns ids of records untouched for at least an hour whose unpurged saved versions exceed
     * keepVersions. Only the first cursor page is read, so one call yields at most purgeBatchSize
     * ids, in id order.
     */
    @Override
    public List<String> findPurgeVersionCandidates() throws IOException {
        ModifiableSolrParams query = new ModifiableSolrParams();
        query.set("q", Field.MODIFICATION_TIME.fieldName + ":[* TO NOW-1HOUR]");
        // frange with only l set keeps values at or above l. Example: keepVersions 3, CURR 10,
        // LAST_PURGED 6 gives 4, which passes; LAST_PURGED 7 gives 3, which does not.
        query.set("fq",
                  "{!frange l=" + (keepVersions + 1) + "}sub(" + Field.CURR_VERSION.fieldName + "," + Field.LAST_PURGED_VERSION.fieldName + ")");
        query.set("rows", purgeBatchSize);
        query.set("sort", Field.ID.fieldName + " asc");
        query.set("fl", Field.ID.fieldName);
        // The cursor value "*" requests the first page; Solr cursor queries need a sort on the
        // unique key, which the id sort gives.
        String cursorMark = "*";
        query.set("cursorMark", cursorMark);
        QueryResponse resp;
        try {
            resp = getSolrServer().query(query);
        } catch (SolrServerException e) {
            LOG.error("Failed to execute query [" + query + "]", e);
            throw new IOException("Failed to execute query [" + query + "]", e);
        }
        return resp.getResults().stream()
            .map(doc -> ((String) doc.get(Field.ID.fieldName)))
            .collect(Collectors.toList());
    }

    /**
     * Marks as deleted every record matching the collection id, the datasource id, or both,
     * instead of removing them. At least one id must be non-empty, and when both are given, both
     * must match.
     */
    @Override
    public void deleteByQuery(String collectionId, String datasourceId) throws IOException {
        checkPreCondition(
            !isEmpty(collectionId) || !isEmpty(datasourceId),
            "Delete query has to have collection id or datasource id");

        String queryString;
        if (isNotEmpty(collectionId) && isNotEmpty(datasourceId)) {
            queryString = Field.COLLECTION.fieldName + ": \"" + escapeQuoted(collectionId) + "\" AND " +
                          Field.DATASOURCE.fieldName + ": \"" + escapeQuoted(datasourceId) + "\"";
        } else if (isNotEmpty(collectionId)) {
            queryString = Field.COLLECTION.fieldName + ": \"" + escapeQuoted(collectionId) + "\"";
        } else {
            queryString = Field.DATASOURCE.fieldName + ": \"" + escapeQuoted(datasourceId) + "\"";
        }

        ModifiableSolrParams query = new ModifiableSolrParams();
        query.set("q", queryString);
        query.set("rows", MAX_ROWS);
        query.set("sort", "id asc");
        query.set("fl", Field.ID.fieldName);
        String cursorMark = "*";
        boolean hasMore = true;
        // Example: 25000 matches produce pages of 10000, 10000 and 5000, and the short third page
        // ends the loop without another query.
        while (hasMore) {
            query.set("cursorMark", cursorMark);
            QueryResponse resp;
            try {
                resp = getSolrServer().query(query);
            } catch (SolrServerException e) {
                LOG.error("Failed to execute query [" + query + "]", e);
                throw new IOException("Failed to execute query [" + query + "]", e);
            }
            String nextCursorMark = resp.getNextCursorMark();
            // An unchanged cursor mark means Solr had nothing more to return, which also ends the
            // loop when the match count is an exact multiple of MAX_ROWS.
            if (cursorMark.equals(nextCursorMark) || (resp.getResults().size() < MAX_ROWS)) {
                hasMore = false;
            }
            cursorMark = nextCursorMark;
            // Each record is re-read and committed one by one, so if one fails the loop stops and
            // the records already handled stay deleted.
            for (SolrDocument doc : resp.getResults()) {
                logicallyDelete(getString(doc, Field.ID));
            }
        }
        // A final commit after all logical deletes; each delete has already committed its own
        // write.
        SolrClient server = getSolrServer();
        try {
            server.commit();
        } catch (SolrServerException e) {
            LOG.error("Error deleting for collection " + collectionId + " and datasource " + datasourceId,
                      e);
            throw new ArchivingException(ArchivingErrors.General,
                                         "Error deleting for collection " + collectionId + " and datasource " + datasourceId,
                                         e);
        }
    }

    /**
     * Passes the origin raw document name of every record in the collection to the processor, page
     * by page in id order. Logically deleted records are included, because the query does not
     * filter on STATE.
     */
    @Override
    public void processCollection(String collectionId, Processor processor) throws IOException {
        checkArgument(collectionId, "collection id");

        ModifiableSolrParams query = new ModifiableSolrParams();
        query.set("q", Field.COLLECTION.fieldName + ": \"" + escapeQuoted(collectionId) + "\"");
        query.set("rows", MAX_ROWS);
        query.set("sort", "id asc");
        // Only the origin name is fetched; getString below throws if a record lacks it.
        query.set("fl", Field.ORIGIN_RAW_DOC_NAME.fieldName);
        String cursorMark = "*";
        boolean hasMore = true;
        while (hasMore) {
            query.set("cursorMark", cursorMark);
            QueryResponse resp;
            try {
                resp = getSolrServer().query(query);
            } catch (SolrServerException e) {
                LOG.error("Failed to execute query [" + query + "]", e);
                throw new IOException("Failed to execute query [" + query + "]", e);
            }
            String nextCursorMark = resp.getNextCursorMark();
            if (cursorMark.equals(nextCursorMark) || resp.getResults().size() < MAX_ROWS) {
                hasMore = false;
            }
            cursorMark = nextCursorMark;

            for (SolrDocument doc : resp.getResults()) {
                // Anything the processor throws stops the scan, leaving later pages unvisited.
                processor.process(getString(doc, Field.ORIGIN_RAW_DOC_NAME));
            }
        }
    }

    /**
     * Marks one record as deleted by allocating the next VERSION and making it current with STATE
     * 1. Example: VERSION 7 and CURR_VERSION 5 both become 8, so currentVersion then reports 8.
     */
    private void logicallyDelete(String id) throws IOException {
        final SolrDocument doc = _currentVersion(id);
        // Fires when the record matched by the scan can no longer be found by id when it is
        // re-read here.
        if (doc == null) {
            throw new ArchivingException(ArchivingErrors.RawDocNotExist, "No raw document " + id + " exists");
        }

        SolrInputDocument rawDocMetadata = new SolrInputDocument();
        copyAllFields(rawDocMetadata, doc);
        int nextVersion = getInt(doc, Field.VERSION) + 1;
        rawDocMetadata.setField(Field.CURR_VERSION.fieldName, nextVersion);
        rawDocMetadata.setField(Field.MODIFICATION_TIME.fieldName, new Date());
        rawDocMetadata.setField(Field.VERSION.fieldName, nextVersion);
        rawDocMetadata.setField(Field.STATE.fieldName, 1);
        try {
            addAndCommitDocument(rawDocMetadata, true);
        } catch (CloudSolrClient.RouteException e) {
            final NamedList<Throwable> throwables = e.getThrowables();
            if (null != throwables) {
                for (Map.Entry<String, Throwable> throwableEntry : throwables) {
                    if (throwableEntry.getValue() instanceof HttpSolrClient.RemoteSolrException) {
                        final HttpSolrClient.RemoteSolrException
                            remoteSolrException =
                            (HttpSolrClient.RemoteSolrException) throwableEntry.getValue();
                        if (409 == remoteSolrException.code()) {
                            continue;
                        }
                    }
                }
            }
            LOG.error("Error logically deleting " + id, e);
            throw new ArchivingException(ArchivingErrors.General, "Error logically deleting " + id, e);
        } catch (SolrServerException e) {
            LOG.error("Error logically deleting " + id, e);
            throw new ArchivingException(ArchivingErrors.General, "Error logically deleting " + id, e);
        }
    }

    /**
     * Returns the single record whose id equals the name, or null when none matches. Its _version_
     * is what copyAllFields carries into conditional writes.
     */
    private SolrDocument _currentVersion(String rawDocumentName) throws IOException {
        ModifiableSolrParams query = new ModifiableSolrParams();
        query.set("q", Field.ID.fieldName + ": \"" + escapeQuoted(rawDocumentName) + "\"");
        query.set("rows", "1");
        final SolrDocumentList res = querySolr(query);
        if (res.size() != 1) {
            return null;
        }
        return res.get(0);
    }

    // Escapes backslashes and double quotes so the value stays inside a quoted Solr phrase
    private static String escapeQuoted(String value) {
        // Backslashes are escaped first so the backslashes added before quotes are not doubled;
        // for example a"b becomes a\"b.
        return value == null ? null : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    /**
     * Returns an Integer field, failing through checkPreCondition when the field is absent or
     * holds another type.
     */
    private static int getInt(SolrDocument doc, Field field) throws ArchivingException {
        checkArgument(field, "field has to be specified");
        final Object result = doc.get(field.fieldName);
        checkPreCondition(result != null, field.fieldName + " is null");
        checkPreCondition(result instanceof Integer, field.fieldName + " is not Integer");
        return (Integer) doc.get(field.fieldName);
    }

    /**
     * Same rules as getInt, for Date fields such as the modification time.
     */
    private static Date getDate(SolrDocument doc, Field field) throws ArchivingException {
        checkArgument(field, "field has to be specified");
        final Object result = doc.get(field.fieldName);
        checkPreCondition(result != null, field.fieldName + " is null");
        checkPreCondition(result instanceof Date, field.fieldName + " is not Date");
        return (Date) doc.get(field.fieldName);
    }

    /**
     * Same rules as getInt, for String fields such as the id and collection.
     */
    private static String getString(SolrDocument doc, Field field) throws ArchivingException {
        checkArgument(field, "field has to be specified");
        final Object result = doc.get(field.fieldName);
        checkPreCondition(result != null, field.fieldName + " is null");
        checkPreCondition(result instanceof String, field.fieldName + " is not String");
        return (String) doc.get(field.fieldName);
    }

    /**
     * Sends one document and commits it when asked. Solr errors reach the caller unchanged, so
     * each caller turns them into its own archiving error.
     */
    protected void addAndCommitDocument(SolrInputDocument solrDocument, boolean commit)
        throws IOException, SolrServerException {
        SolrClient server = getSolrServer();
        server.add(solrDocument);
        if (commit) {
            server.commit();
        }
    }

    /**
     * Asks the factory for a client on every call, always for the configured collection.
     */
    private SolrClient getSolrServer() {
        return solrClientFactory.getSolrServer(solrCollection);
    }

    /**
     * Runs a query and returns its result page, logging a SolrServerException and rethrowing it as
     * an IOException.
     */
    protected SolrDocumentList querySolr(SolrParams query) throws IOException {
        QueryResponse resp;
        try {
            resp = getSolrServer().query(query);
        } catch (SolrServerException e) {
            LOG.error("Failed to execute query [" + query + "]", e);
            throw new IOException("Failed to execute query [" + query + "]", e);
        }
        return resp.getResults();
    }
}
