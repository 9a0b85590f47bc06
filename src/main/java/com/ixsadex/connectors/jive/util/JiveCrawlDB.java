/*
 * Keeps a Jive connector's crawl state for one datasource in an encrypted MapDB file, so that a
 * later job can resume failed queries, detect changed or vanished places and announcements, and
 * rebuild the place hierarchy. The constructor opens or creates every named collection up front,
 * and each getter and setter then reads or writes one of those collections. Most collections are
 * maps keyed by content type, place type, place URL or announcement URL, whose values are nested
 * maps or JSON strings. The setters do not commit; callers make their writes durable through
 * commit(), while initCollections commits after each content it registers. Announcement tracking
 * spans jobs: initCollections moves the previous run's dates aside when the last job finished,
 * addAnnouncementUpdatedDate moves each URL seen again back, and whatever stays behind is reported
 * by getRemainingAnnouncements.
 */
package com.ixsadex.connectors.jive.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixsadex.Constants;
import com.ixsadex.connectors.ConnectorException;
import com.ixsadex.connectors.jive.wrapper.JiveRecrawlURLQueries;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.mapdb.Atomic;
import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.mapdb.Queues;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JiveCrawlDB {
    private final Logger logger = LoggerFactory.getLogger(JiveCrawlDB.class);

    /**
     * Open MapDB handle; every collection field below is obtained from this one database, so they
     * share its commits and its close.
     */
    private DB database;

    /**
     * Content name to the start time string recorded for it; values are stored exactly as given,
     * with no format check.
     */
    private Map<String, String> startTimesMap;

    /**
     * Place type to a map of place URL to last updated date, filled by addPlaceUpdatedDate; the
     * inner map is put back whole after each change.
     */
    private Map<String, Map<String, String>> placeUpdatedDateByPlaceType;

    /**
     * Content name to its own named attachment collection (crawled URL to attached URLs); only
     * contents registered by initAttachmentCollections have an entry, and lookups for any other
     * content throw.
     */
    private Map<String, Map<String, List<String>>> collectionAttachmentsMapByContent;
    /**
     * Content type to a single failed crawl query URL; a new failure for the same type replaces
     * the old one.
     */
    private Map<String, String> failedCrawlURLByContentType;
    /**
     * Content type to a JSON string of JiveRecrawlURLQueries holding up to three failed queries
     * (new, modified and deleted content); the string is decoded and re-encoded on every change.
     */
    private Map<String, String> failedRecrawlURLByContentType;
    /**
     * Content type to a map of failed item REST URL to its state string, such as item_crawl,
     * item_recrawl, item_modify or item_new.
     */
    private Map<String, Map<String, String>> failedCrawlURLItemByContentType;

    /**
     * Content name to a map keyed by REQUEST_TYPE name holding the last request URL of that type;
     * announcements use the fixed keys system_announcement and place_announcement instead of a
     * content name.
     */
    private Map<String, Map<String, String>> requestURLsByContentType;

    /**
     * Announcement dates recorded during the current run.
     */
    private Map<String, String> updatedDateByAnnouncementURL;
    /**
     * Announcement dates from the previous completed run that have not yet been seen again in this
     * run; see initCollections.
     */
    private Map<String, String> temporalUpdatedDateByAnnouncementURL;

    /**
     * Persisted flag read across jobs; it is created as true when the database is first made, so a
     * first run behaves as if a prior job had finished.
     */
    private Atomic.Boolean isLastJobCompleted;

    /**
     * Place name to place URL, written by addPlaceURL and handed out as the live collection by
     * getPlaceURLs.
     */
    private Map<String, String> placeURLbyPlaceName;

    /**
     * Pending place entries for hierarchy traversal, last in first out.
     */
    private Queues.Stack<Map.Entry<String, String>> hierarchyStack;
    private Map<String /*Place URL*/, String /*Place HTML URL*/> hierarchyMap;
    /**
     * The inner key is a content type for spaces or "self" for groups; see getPlacePermissions.
     */
    private Map<String /*Place URL*/, Map<String/*Content Type*/, List<String> /*Permissions*/>> hierarchyPermissions;
    /**
     * The inner keys used are "type" and, for projects and blogs only, "parent".
     */
    private Map<String /*Place url*/, Map<String /*entry*/, String /*value*/>> hierarchyParents;

    private static final String DATABASE_FILE = "database";
    /**
     * Key given to MapDB's encryptionEnable when the file is opened; existing storage files can
     * only be read back with the same value.
     */
    private static final String DEFAULTPASSWORD = "password!123";

    /**
     * Names of the MapDB collections; renaming any of them makes an existing database open an
     * empty collection under the new name instead of its stored data.
     */
    private static final String START_TIMES_COLLECTION = "start_times_collection";
    private static final String FAILED_CRAWL_URLS_QUERIES_COLLECTION = "failed_crawl_url_queries_collection";
    private static final String FAILED_RECRAWL_URLS_QUERIES_COLLECTION = "failed_recrawl_urls_queries_collection";
    private static final String FAILED_CRAWL_URLS_QUERIES_ITEM_COLLECTION = "failed_crawl_url_item_queries_collection";
    private static final String REQUEST_URLS_COLLECTION = "request_urls_collection";
    private static final String ATTACHMENTS_COLLECTION = "attachment_collection";
    private static final String PLACES_COLLECTION = "places_collection";
    private static final String ANNOUNCEMENTS_COLLECTION = "announcements_collection";
    private static final String TEMPORAL_ANNOUNCEMENTS_COLLECTION = "temporal_announcements_collection";
    private static final String IS_LAST_JOB_COMPLETED = "is_last_job_completed";
    private static final String PLACE_URLS_COLLECTION = "place_urls_collection";
    /**
     * These four names are prefixed with the datasource id and an underscore when opened, unlike
     * the names above.
     */
    private static final String SPECIFIC_PLACES_STACK_COLLECTION = "specific_places_stack";
    private static final String SPECIFIC_PLACES_MAP_COLLECTION = "specific_places_map";
    private static final String HIERARCHY_PERMISSIONS_COLLECTION = "hierarchy_permissions";
    private static final String HIERARCHY_PARENTS_COLLECTION = "hierarchy_parents";

    /**
     * When false, printData does nothing and several per-entry info logs are skipped.
     */
    private boolean diagnosticMode;

    private String datasourceId;

    /**
     * Gson with default settings, used for the recrawl query JSON and for getLastURLsAsString;
     * with defaults, null fields are left out when encoding.
     */
    private Gson objectMapper;

    /**
     * Builds the folder path CONNECTORS_CRAWLDB_DIR/lucid.jive/<datasourceID>/storage, creating
     * missing folders, then opens or creates the encrypted file database inside it and binds every
     * collection field by name. Any failure while doing so is rethrown as ConnectorException
     * carrying the original cause.
     */
    public JiveCrawlDB(String datasourceID, boolean diagnosticMode) throws ConnectorException {
        this.diagnosticMode = diagnosticMode;
        this.datasourceId = datasourceID;
        GsonBuilder builder = new GsonBuilder();
        this.objectMapper = builder.create();
        try {
            // removeDatabase rebuilds this same path to delete it, so the two must change
            // together.
            File parentFile = new File(Constants.CONNECTORS_CRAWLDB_DIR + File.separator + "lucid.jive" + File.separator + datasourceID + File.separator + "storage");
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
            File storageFile = new File(parentFile + File.separator + DATABASE_FILE);
            logger.info("JiveCrawlDB storage file: {}", storageFile.getAbsolutePath());
            database = DBMaker.newFileDB(storageFile).encryptionEnable(DEFAULTPASSWORD).make();
            startTimesMap = database.getTreeMap(START_TIMES_COLLECTION);
            collectionAttachmentsMapByContent = database.getTreeMap(ATTACHMENTS_COLLECTION);
            failedCrawlURLByContentType = database.getTreeMap(FAILED_CRAWL_URLS_QUERIES_COLLECTION);
            failedRecrawlURLByContentType = database.getTreeMap(FAILED_RECRAWL_URLS_QUERIES_COLLECTION);
            failedCrawlURLItemByContentType = database.getTreeMap(FAILED_CRAWL_URLS_QUERIES_ITEM_COLLECTION);
            requestURLsByContentType = database.getTreeMap(REQUEST_URLS_COLLECTION);
            placeUpdatedDateByPlaceType = database.getTreeMap(PLACES_COLLECTION);
            updatedDateByAnnouncementURL = database.getTreeMap(ANNOUNCEMENTS_COLLECTION);
            temporalUpdatedDateByAnnouncementURL = database.getTreeMap(TEMPORAL_ANNOUNCEMENTS_COLLECTION);
            // The flag is created only when absent: on a brand-new file it starts true and is
            // committed at once, while an existing file keeps whatever value the last job left.
            if (!database.exists(IS_LAST_JOB_COMPLETED)) {
                isLastJobCompleted = database.getAtomicBoolean(IS_LAST_JOB_COMPLETED);
                isLastJobCompleted.set(true);
                commit();
            } else {
                isLastJobCompleted = database.getAtomicBoolean(IS_LAST_JOB_COMPLETED);
            }
            placeURLbyPlaceName = database.getTreeMap(PLACE_URLS_COLLECTION);
            hierarchyStack = (Queues.Stack<Map.Entry<String, String>>) database.<Map.Entry<String, String>>getStack(datasourceID + "_" + SPECIFIC_PLACES_STACK_COLLECTION);
            hierarchyMap = database.getTreeMap(datasourceID + "_" + SPECIFIC_PLACES_MAP_COLLECTION);
            hierarchyPermissions = database.getTreeMap(datasourceID + "_" + HIERARCHY_PERMISSIONS_COLLECTION);
            hierarchyParents = database.getTreeMap(datasourceID + "_" + HIERARCHY_PARENTS_COLLECTION);
        } catch (Exception e) {
            throw new ConnectorException(e.getMessage(), e);
        }
    }

    /**
     * Closes only if still open, so a repeated call or a call after removeDatabase just logs
     * again.
     */
    public void close() {
        if (database != null && !database.isClosed()) {
            database.close();
        }
        logger.info("Database closed");
    }

    public String getStartTime(String contentName) {
        return startTimesMap.get(contentName);
    }

    public void setStartTime(String contentName, String startTime) {
        this.startTimesMap.put(contentName, startTime);
    }

    /**
     * Records the attachment URLs found for one crawled item in its content's attachment
     * collection, replacing any earlier list for the same URL. Throws when either value is null,
     * or when the content has no attachment collection because initAttachmentCollections was not
     * run for it or it is not document, discussion or post.
     */
    public void addCrawledAttachedId(String content,
                                     String crawledURL, List<String> crawledAttachedURLs) throws Exception {
        if (crawledURL == null || crawledAttachedURLs == null) {
            throw new ConnectorException("data stored in crawlDB can not be null[" + crawledURL + "," + crawledAttachedURLs + "]");
        }

        Map<String, List<String>> mapAttachment = this.collectionAttachmentsMapByContent.get(content);
        if (mapAttachment == null) {
            throw new ConnectorException("Crawled URL[" + crawledURL + "] can not be stored because content " + content + " is invalid");
        }

        mapAttachment.put(crawledURL, crawledAttachedURLs);
    }

    /**
     * Makes all pending writes across every collection durable at once; none of the setters in
     * this class call it themselves.
     */
    public void commit() {
        database.commit();
        logger.info("Finished commit in JiveCrawlDB");
    }

    /**
     * Prepares a job. When the previous job was marked complete, the announcements collection is
     * renamed to the temporal name, so last run's dates become the baseline and a new collection
     * gathers this run's; then each content gets its attachment collection, with a commit after
     * each. Example: stored {A: d1, B: d2}; after the rename the temporal map holds both, and once
     * A is added again only B remains.
     */
    public void initCollections(String datasourceId, Set<String> contents) {
        if (isLastJobCompleted.get()) {
            database.rename(ANNOUNCEMENTS_COLLECTION, TEMPORAL_ANNOUNCEMENTS_COLLECTION);
            // Reopen both names so each field points at the collection that now carries that name.
            updatedDateByAnnouncementURL = database.getTreeMap(ANNOUNCEMENTS_COLLECTION);
            temporalUpdatedDateByAnnouncementURL = database.getTreeMap(TEMPORAL_ANNOUNCEMENTS_COLLECTION);
            logger.info("Announcement collection renamed");
        }
        for (String currentContent : contents) {
            initAttachmentCollections(currentContent);
            database.commit();
        }
    }

    /**
     * For document, discussion or post in any letter case, registers a collection named
     * datasourceId + content + "attachments", so ds1 and post give "ds1postattachments"; other
     * contents are ignored. The registry key keeps the caller's spelling, and calling again
     * reopens the same named collection, so stored attachments are kept.
     */
    public void initAttachmentCollections(String content) {
        if (content.equalsIgnoreCase("document") || content.equalsIgnoreCase("discussion")
                || content.equalsIgnoreCase("post")) {
            String collectionNameAttachments = this.datasourceId + content + "attachments";
            Map<String, List<String>> newCollectionAttachments = database.getTreeMap(collectionNameAttachments);
            collectionAttachmentsMapByContent.put(content, newCollectionAttachments);
        }
    }

    /**
     * Logs one multi-section dump of all stored state when diagnosticMode is on; a null header is
     * simply left out.
     */
    public void printData(String header) {
        if (!diagnosticMode) {
            return;
        }
        StringBuilder stringBuilder = new StringBuilder();
        if (header != null) {
            stringBuilder.append("\n\n").append(header).append("\n\n");
        }
        //CRAWL default start time map
        stringBuilder.append("Start times:\n\t");
        for (Map.Entry<String, String> currentStartTime : startTimesMap.entrySet()) {
            stringBuilder.append("<").append(currentStartTime.getKey()).append(" - ").append(currentStartTime.getValue()).append(">\n\t");
        }
        stringBuilder.append("\n\nFailed Crawl URLs: ");
        for (Map.Entry<String, String> currentCrawlFailedEntry : failedCrawlURLByContentType.entrySet()) {
            stringBuilder.append("\n\t<").append(currentCrawlFailedEntry.getKey()).append(" - ").append(currentCrawlFailedEntry.getValue()).append(">");
        }
        stringBuilder.append("\n\nFailed Recrawl URLs: ");
        for (Map.Entry<String, String> currentCrawlFailedEntry : failedRecrawlURLByContentType.entrySet()) {
            stringBuilder.append("\n\t<").append(currentCrawlFailedEntry.getKey()).append(" - ");
            // Each stored recrawl value is decoded from JSON, and one that cannot be decoded
            // prints as null.
            JiveRecrawlURLQueries recrawlURLQueries = toJiveRecrawlObject(currentCrawlFailedEntry.getValue());
            if (recrawlURLQueries != null) {
                stringBuilder.append(recrawlURLQueries.toString()).append(">");
            } else {
                stringBuilder.append("null");
            }
        }
        stringBuilder.append("\n\nFailed Crawl URL Items: ");
        for (Map.Entry<String, Map<String, String>> currentCrawlFailedEntry : failedCrawlURLItemByContentType.entrySet()) {
            stringBuilder.append("\n\t").append(currentCrawlFailedEntry.getKey()).append("\t:");
            for (Map.Entry<String, String> item : currentCrawlFailedEntry.getValue().entrySet()) {
                // The two item sections split the same map by state: item_crawl is listed here,
                // item_modify, item_new and item_recrawl in the next section, and any other state
                // appears in neither.
                if (item.getValue().equalsIgnoreCase("item_crawl")) {
                    stringBuilder.append("\n\t\t<").append(item.getKey()).append(">");
                }
            }
        }
        stringBuilder.append("\n\nFailed ReCrawl URL Items: ");
        for (Map.Entry<String, Map<String, String>> currentCrawlFailedEntry : failedCrawlURLItemByContentType.entrySet()) {
            stringBuilder.append("\n\t").append(currentCrawlFailedEntry.getKey()).append("\t:");
            for (Map.Entry<String, String> item : currentCrawlFailedEntry.getValue().entrySet()) {
                String itemState = item.getValue();
                if (itemState.equalsIgnoreCase("item_modify")
                        || itemState.equalsIgnoreCase("item_new") ||
                        itemState.equalsIgnoreCase("item_recrawl")) {
                    stringBuilder.append("\n\t\t<").append(item.getKey()).append(">");
                }
            }
        }
        //Crawl Job Request URLs
        stringBuilder.append("\n\nLast job request URL: ");
        for (Map.Entry<String, Map<String, String>> currentJobRequest : requestURLsByContentType.entrySet()) {
            stringBuilder.append("\n\t").append(currentJobRequest.getKey()).append("\t:");
            for (Map.Entry<String, String> item : currentJobRequest.getValue().entrySet()) {
                stringBuilder.append("\n\t\t<").append(item.getKey()).append(" - ").append(item.getValue()).append(">");
            }
        }
        //Place Updated Dates
        stringBuilder.append("\n\nPlace Updated Dates: ");
        for (Map.Entry<String, Map<String, String>> currentPlaceType : placeUpdatedDateByPlaceType.entrySet()) {
            // The number in parentheses is how many place URLs that type holds.
            stringBuilder.append("\n\t").append(currentPlaceType.getKey()).append(" (").append(currentPlaceType.getValue().size()).append(")\t:");
            for (Map.Entry<String, String> item : currentPlaceType.getValue().entrySet()) {
                stringBuilder.append("\n\t\t<").append(item.getKey()).append(" - ").append(item.getValue()).append(">");
            }
        }
        //Announcements Updated dates
        stringBuilder.append("\n\nAnnouncements updated dates:\n\t");
        for (Map.Entry<String, String> currentAnnouncement : updatedDateByAnnouncementURL.entrySet()) {
            stringBuilder.append("<").append(currentAnnouncement.getKey()).append(" - ").append(currentAnnouncement.getValue()).append(">\n\t");
        }
        /*** Temporal announcements */
        stringBuilder.append("\n\nTemporal announcements updated dates:\n\t");
        for (Map.Entry<String, String> currentAnnouncement : temporalUpdatedDateByAnnouncementURL.entrySet()) {
            stringBuilder.append("<").append(currentAnnouncement.getKey()).append(" - ").append(currentAnnouncement.getValue()).append(">\n\t");
        }
        /*** Is last job completed */
        stringBuilder.append("\n\nIs last job complete:\t").append(isLastJobCompleted.get()).append("\n\n");

        //Hierarchy Map
        stringBuilder.append("\n\nHierarchy Map:\n\t");
        for (Map.Entry<String, String> currentPlaceEntry : hierarchyMap.entrySet()) {
            stringBuilder.append("<").append(currentPlaceEntry.getKey()).append(" - ").append(currentPlaceEntry.getValue()).append(">\n\t");
        }
        //Hierarchy Permissions
        stringBuilder.append("\n\nHierarchy Permissions:\n\t");
        for (Map.Entry<String, Map<String, List<String>>> currentPlaceEntry : hierarchyPermissions.entrySet()) {
            stringBuilder.append("\n\t")
                    .append(currentPlaceEntry.getKey());
            for (Map.Entry<String, List<String>> currentPermissionEntry : currentPlaceEntry.getValue().entrySet()) {
                stringBuilder.append("\n\t\t<").append(currentPermissionEntry.getKey()).append(" - ").append(currentPermissionEntry.getValue()).append(">");
            }
        }
        stringBuilder.append("\n\nHierarchy Parents:\n\t");
        for (Map.Entry<String, Map<String, String>> currentPlaceEntry : hierarchyParents.entrySet()) {
            stringBuilder.append("\n\t")
                    .append(currentPlaceEntry.getKey());
            for (Map.Entry<String, String> currentParentEntry : currentPlaceEntry.getValue().entrySet()) {
                stringBuilder.append("\n\t\t<").append(currentParentEntry.getKey()).append(" - ").append(currentParentEntry.getValue()).append(">");
            }
        }

        logger.info("Jive CrawlDb data:\n\n{}", stringBuilder.toString());
    }

    /**
     * Closes the database first so its files are released, then deletes the whole storage folder
     * of this datasource. If the delete throws, one quiet retry is made and the success message is
     * not logged; nothing is thrown to the caller in either case.
     */
    public void removeDatabase() {
        close();

        File storageFolder = new File(Constants.CONNECTORS_CRAWLDB_DIR + File.separator + "lucid.jive" + File.separator + datasourceId + File.separator + "storage");
        if (!storageFolder.exists()) {
            logger.info("Folder {} does not exists, nothing to remove", storageFolder.getAbsolutePath());
            return;
        }
        try {
            FileUtils.deleteDirectory(storageFolder);
        } catch (Throwable t) {
            logger.info("Error while removing folder {}, trying to remove it again", storageFolder.getAbsolutePath(), t);
            FileUtils.deleteQuietly(storageFolder);
            return;
        }
        logger.info("successfully removed mapDB files for datasource {}", datasourceId);
    }

    /**
     * Returns the attached URLs stored for restURL, or null when that URL was never recorded;
     * throws only when the content has no attachment collection.
     */
    public List<String> getCrawledAttachmentIds(String content, String restURL) throws ConnectorException {
        Map<String, List<String>> mapAttachments = collectionAttachmentsMapByContent.get(content);
        if (mapAttachments == null) {
            throw new ConnectorException("Object " + content + " is invalid");
        }
        return mapAttachments.get(restURL);
    }

    public String getFailedCrawlURL(String contentType) {
        return failedCrawlURLByContentType.get(contentType);
    }

    /**
     * This getter and the two after it decode the stored JSON and return one field; null comes
     * back when nothing is stored for the type, when the JSON cannot be parsed, or when that field
     * is unset.
     */
    public String getFailedNewContentURLQuery(String contentType) {
        JiveRecrawlURLQueries recrawlURLQueries = toJiveRecrawlObject(failedRecrawlURLByContentType.get(contentType));
        return (recrawlURLQueries != null) ? recrawlURLQueries.newContentURLQuery : null;
    }

    public String getFailedModifiedContentURLQuery(String contentType) {
        JiveRecrawlURLQueries recrawlURLQueries = toJiveRecrawlObject(failedRecrawlURLByContentType.get(contentType));
        return (recrawlURLQueries != null) ? recrawlURLQueries.modifiedContentURLQuery : null;
    }

    public String getFailedDeletedContentURLQuery(String contentType) {
        JiveRecrawlURLQueries recrawlURLQueries = toJiveRecrawlObject(failedRecrawlURLByContentType.get(contentType));
        return (recrawlURLQueries != null) ? recrawlURLQueries.deletedContentURLQuery : null;
    }

    /**
     * Returns a newly decoded object, so changing it does not alter what is stored; the setters
     * below must be used for that.
     */
    public JiveRecrawlURLQueries getFailedRecrawlURL(String contentType) {
        return toJiveRecrawlObject(failedRecrawlURLByContentType.get(contentType));
    }

    /**
     * Returns the stored state map for the type, or null if none was stored.
     */
    public Map<String, String> getFailedCrawlURLItem(String contentType) {
        return failedCrawlURLItemByContentType.get(contentType);
    }

    public void setCrawlFailedURL(String contentType, String queryURL) {
        failedCrawlURLByContentType.put(contentType, queryURL);
        logger.info("Content Type: {} - Adding failed crawl URL: {}", contentType, queryURL);
    }

    /**
     * Read-modify-write of the JSON entry: the stored object is decoded, or a new empty one made,
     * the new-content query is set, and the whole object is re-encoded so the other two queries
     * are kept. For example, with only modified m1 stored, setting n1 stores JSON holding both n1
     * and m1.
     */
    public void setFailedNewContentURLQuery(String contentType, String queryURL) {
        JiveRecrawlURLQueries recrawlURLQueries = toJiveRecrawlObject(failedRecrawlURLByContentType.get(contentType));
        if (recrawlURLQueries == null) {
            recrawlURLQueries = new JiveRecrawlURLQueries();
        }
        recrawlURLQueries.newContentURLQuery = queryURL;
        String url = objectMapper.toJson(recrawlURLQueries);
        // Logs the whole encoded object, not just the query being added.
        logger.info("\n\nURL to store: {}\n\n", url);
        failedRecrawlURLByContentType.put(contentType, url);
        logger.info("Content Type: {} - Adding failed new content URL: {}", contentType, recrawlURLQueries.newContentURLQuery);
    }

    /**
     * Same read-modify-write as setFailedNewContentURLQuery, touching only the modified-content
     * field.
     */
    public void setFailedModifiedContentURLQuery(String contentType, String queryURL) {
        JiveRecrawlURLQueries recrawlURLQueries = toJiveRecrawlObject(failedRecrawlURLByContentType.get(contentType));
        if (recrawlURLQueries == null) {
            recrawlURLQueries = new JiveRecrawlURLQueries();
        }
        recrawlURLQueries.modifiedContentURLQuery = queryURL;
        failedRecrawlURLByContentType.put(contentType, objectMapper.toJson(recrawlURLQueries));
        logger.info("Content Type: {} - Adding failed modified content URL: {}", contentType, recrawlURLQueries.modifiedContentURLQuery);
    }

    /**
     * Same read-modify-write as setFailedNewContentURLQuery, touching only the deleted-content
     * field.
     */
    public void setFailedDeletedContentURLQuery(String contentType, String queryURL) {
        JiveRecrawlURLQueries recrawlURLQueries = toJiveRecrawlObject(failedRecrawlURLByContentType.get(contentType));
        if (recrawlURLQueries == null) {
            recrawlURLQueries = new JiveRecrawlURLQueries();
        }
        recrawlURLQueries.deletedContentURLQuery = queryURL;
        failedRecrawlURLByContentType.put(contentType, objectMapper.toJson(recrawlURLQueries));
        logger.info("Content Type: {} - Adding failed deleted content URL: {}", contentType, recrawlURLQueries.deletedContentURLQuery);
    }

    /**
     * Merges failed items into the stored map of the type: new keys are added and a key already
     * present takes the new state. For example, stored {u1: item_crawl} plus {u1: item_recrawl,
     * u2: item_new} leaves {u1: item_recrawl, u2: item_new}. Each incoming item is then logged by
     * state; states other than the four known ones are stored but not logged.
     */
    public void setFailedCrawlURLItem(String contentType, Map<String, String> failedQueries) {
        if (failedCrawlURLItemByContentType.get(contentType) == null) {
            // With nothing stored yet, the given map is stored as it is.
            failedCrawlURLItemByContentType.put(contentType, failedQueries);
        } else {
            Map<String, String> storedQueries = failedCrawlURLItemByContentType.get(contentType);
            storedQueries.putAll(failedQueries);
            // The merged map is put back so the stored entry includes the additions.
            failedCrawlURLItemByContentType.put(contentType, storedQueries);
        }
        for (Map.Entry<String, String> failedQuery : failedQueries.entrySet()) {
            String restURL = failedQuery.getKey();
            String stateItem = failedQuery.getValue();
            if (stateItem.equalsIgnoreCase("item_crawl") ||
                    stateItem.equalsIgnoreCase("item_recrawl")) {
                logger.info("Content Type: {} - Adding failed content restURL for item: {}", contentType, restURL);
            } else if (stateItem.equalsIgnoreCase("item_modify")) {
                logger.info("Content Type: {} - Adding failed content restURLs for modified item: {}. " +
                        "Items will not be updated in Solr", contentType, restURL);
            } else if (stateItem.equalsIgnoreCase("item_new")) {
                logger.info("Content Type: {} - Adding failed content restURLs for new item: {}", contentType, restURL);
            }
        }
    }

    public void removeCrawlFailedURL(String contentType) {
        failedCrawlURLByContentType.remove(contentType);
        logger.info("Removing failed crawl URL of content: {}", contentType);
    }

    /**
     * Clears only the new-content query and stores the object again, so the entry stays in the map
     * even once all three queries are null and the getters then return null for each. Nothing
     * happens when no entry exists or it cannot be decoded.
     */
    public void removeFailedNewContentURLQuery(String contentType) {
        JiveRecrawlURLQueries recrawlURLQueries = toJiveRecrawlObject(failedRecrawlURLByContentType.get(contentType));
        if (recrawlURLQueries == null) {
            return;
        }
        recrawlURLQueries.newContentURLQuery = null;
        failedRecrawlURLByContentType.put(contentType, objectMapper.toJson(recrawlURLQueries));
        logger.info("Content Type: {} - Removing failed new content URL", contentType);
    }

    /**
     * Same as removeFailedNewContentURLQuery, for the modified-content field.
     */
    public void removeFailedModifiedContentURLQuery(String contentType) {
        JiveRecrawlURLQueries recrawlURLQueries = toJiveRecrawlObject(failedRecrawlURLByContentType.get(contentType));
        if (recrawlURLQueries == null) {
            return;
        }
        recrawlURLQueries.modifiedContentURLQuery = null;
        failedRecrawlURLByContentType.put(contentType, objectMapper.toJson(recrawlURLQueries));
        logger.info("Content Type: {} - Removing failed modified content URL", contentType);
    }

    /**
     * Same as removeFailedNewContentURLQuery, for the deleted-content field.
     */
    public void removeFailedDeletedContentURLQuery(String contentType) {
        JiveRecrawlURLQueries recrawlURLQueries = toJiveRecrawlObject(failedRecrawlURLByContentType.get(contentType));
        if (recrawlURLQueries == null) {
            return;
        }
        recrawlURLQueries.deletedContentURLQuery = null;
        failedRecrawlURLByContentType.put(contentType, objectMapper.toJson(recrawlURLQueries));
        logger.info("Content Type: {} - Removing failed deleted content URL", contentType);
    }

    /**
     * Drops every failed item of the content at once, whatever its state.
     */
    public void removeFailedCrawlURLItemByContentType(String content) {
        failedCrawlURLItemByContentType.remove(content);
        logger.info("Content Type: {} - Removing failed crawl URL items", content);
    }

    /**
     * The public add and get methods below only choose the REQUEST_TYPE, and for announcements the
     * fixed content key, then delegate to addLastJobRequestURL or getLastJobRequestURL.
     */
    public void addLastCrawlJobRequestURL(String content, String crawlRequestURL) {
        addLastJobRequestURL(content, crawlRequestURL, JiveConstants.REQUEST_TYPE.CRAWL);
    }

    public void addLastNewContentJobRequestURL(String content, String crawlRequestURL) {
        addLastJobRequestURL(content, crawlRequestURL, JiveConstants.REQUEST_TYPE.NEW_CONTENT);
    }

    public void addLastModifiedContentJobRequestURL(String content, String crawlRequestURL) {
        addLastJobRequestURL(content, crawlRequestURL, JiveConstants.REQUEST_TYPE.MODIFIED_CONTENT);
    }

    public void addLastDeletedContentJobRequestURL(String content, String crawlRequestURL) {
        addLastJobRequestURL(content, crawlRequestURL, JiveConstants.REQUEST_TYPE.DELETED_CONTENT);
    }

    public void addLastSystemAnnouncementJobRequestURL(String crawlRequestURL) {
        addLastJobRequestURL("system_announcement", crawlRequestURL,
                JiveConstants.REQUEST_TYPE.SYSTEM_ANNOUNCEMENT);
    }

    public void addLastPlaceAnnouncementJobRequestURL(String crawlRequestURL) {
        addLastJobRequestURL("place_announcement", crawlRequestURL,
                JiveConstants.REQUEST_TYPE.PLACE_ANNOUNCEMENT);
    }

    public String getLastCrawlRequestURL(String content) {
        return getLastJobRequestURL(content, JiveConstants.REQUEST_TYPE.CRAWL);
    }

    public String getLastNewContentRequestURL(String content) {
        return getLastJobRequestURL(content, JiveConstants.REQUEST_TYPE.NEW_CONTENT);
    }

    public String getLastModifiedContentRequestURL(String content) {
        return getLastJobRequestURL(content, JiveConstants.REQUEST_TYPE.MODIFIED_CONTENT);
    }

    public String getLastDeletedContentRequestURL(String content) {
        return getLastJobRequestURL(content, JiveConstants.REQUEST_TYPE.DELETED_CONTENT);
    }

    public String getLastSystemAnnouncementJobRequestURL() {
        return getLastJobRequestURL("system_announcement",
                JiveConstants.REQUEST_TYPE.SYSTEM_ANNOUNCEMENT);
    }

    public String getLastPlaceAnnouncementJobRequestURL() {
        return getLastJobRequestURL("place_announcement",
                JiveConstants.REQUEST_TYPE.PLACE_ANNOUNCEMENT);
    }

    /**
     * Stores the URL under requestType.name() in the content's inner map, replacing the previous
     * URL of that type and keeping other types. Example: stored {CRAWL: c1}, adding NEW_CONTENT n1
     * gives {CRAWL: c1, NEW_CONTENT: n1}. The inner map is put back whole so the outer collection
     * holds the update.
     */
    private void addLastJobRequestURL(String content, String jobRequestURL, JiveConstants.REQUEST_TYPE requestType) {
        Map<String, String> contentMap = requestURLsByContentType.get(content);
        if (contentMap == null) {
            contentMap = new HashMap<>();
        }
        // The previous value is read before the put so the diagnostic log can show both old and
        // new.
        if (diagnosticMode) {
            logger.info("Adding new job request for content [{}]: {}, previous: {}, new: {}", content, requestType.name(),
                    contentMap.get(requestType.name()), jobRequestURL);
        }
        contentMap.put(requestType.name(), jobRequestURL);
        requestURLsByContentType.put(content, contentMap);
    }

    /**
     * Returns the content's request URLs as one JSON object keyed by request type name, such as
     * {"CRAWL":"c1"}, or an empty string when the content has none.
     */
    public String getLastURLsAsString(String content) {
        Map<String, String> contentMap = requestURLsByContentType.get(content);
        if (contentMap == null) {
            return "";
        }
        return objectMapper.toJson(contentMap);
    }

    /**
     * Returns null when either the content or that request type has no stored URL.
     */
    private String getLastJobRequestURL(String content, JiveConstants.REQUEST_TYPE requestType) {
        Map<String, String> contentMap = requestURLsByContentType.get(content);
        if (contentMap == null) {
            return null;
        }
        String requestURL = contentMap.get(requestType.name());
        return requestURL;
    }

    /**
     * Decodes stored recrawl JSON; Gson returns null for null input, and any parse error is logged
     * and turned into null, so callers treat unreadable data like missing data.
     */
    private JiveRecrawlURLQueries toJiveRecrawlObject(String data) {
        try {
            return objectMapper.fromJson(data, JiveRecrawlURLQueries.class);
        } catch (Exception e) {
            logger.error("Error creating JiveRecrawlURLquery from string", e);
            return null;
        }
    }

    /**
     * Records or replaces the updated date of one place within its type's inner map, creating the
     * inner map on first use. A null type, URL or date throws before anything is written.
     */
    public void addPlaceUpdatedDate(String placeType, String placeURL, String updatedDate)
            throws ConnectorException {
        if (placeType == null) {
            throw new ConnectorException("Place type can not be null");
        }
        if (placeURL == null || updatedDate == null) {
            throw new ConnectorException("Data stored in crawlDB can not be null[" + placeURL + "," + updatedDate + "]");
        }
        Map<String, String> map = this.placeUpdatedDateByPlaceType.get(placeType);
        if (map == null) {
            map = new HashMap<>();
        }
        map.put(placeURL, updatedDate);
        placeUpdatedDateByPlaceType.put(placeType, map);
        logger.info("Stored place URL: [{}], updated date: [{}]. Place type: [{}]", placeURL, updatedDate, placeType);
    }

    /**
     * Removes one place URL from its type; an unknown type or URL changes nothing, but a null type
     * throws.
     */
    public void removePlaceUpdatedDate(String placeType, String placeURL) throws ConnectorException {
        if (placeType == null) {
            throw new ConnectorException("Place type can not be null, placeURL: [" + placeURL + "]");
        }
        Map<String, String> map = this.placeUpdatedDateByPlaceType.get(placeType);
        if (map != null) {
            map.remove(placeURL);
            placeUpdatedDateByPlaceType.put(placeType, map);
        }
    }

    /**
     * Returns the stored date, or null when the type or URL is unknown; a null type throws.
     */
    public String getPlaceUpdatedDate(String placeType, String placeURL) throws ConnectorException {
        if (placeType == null) {
            throw new ConnectorException("Place type can not be null, placeURL: [" + placeURL + "]");
        }
        Map<String, String> map = this.placeUpdatedDateByPlaceType.get(placeType);
        if (map != null) {
            return map.get(placeURL);
        }
        return null;
    }

    /**
     * While the flag says the last job completed, the temporal map is read, holding the previous
     * run's dates moved aside by initCollections; otherwise the current collection is read, which
     * was not renamed and still has the values stored by the unfinished job.
     */
    public String getAnnouncementUpdatedDate(String announcementURL) throws ConnectorException {
        if (announcementURL == null) {
            throw new ConnectorException("Announcement URL can not be null");
        }
        if (isLastJobCompleted.get()) {
            return temporalUpdatedDateByAnnouncementURL.get(announcementURL);
        }
        return updatedDateByAnnouncementURL.get(announcementURL);
    }

    /**
     * Stores the date in the current map and removes the URL from the temporal map, which is how
     * an announcement is marked as still present; whatever stays in the temporal map after a run
     * is returned by getRemainingAnnouncements.
     */
    public void addAnnouncementUpdatedDate(String announcementURL, String updatedDate) throws ConnectorException {
        if (announcementURL == null || updatedDate == null) {
            throw new ConnectorException("Data stored in crawlDB can not be null[" + announcementURL + "," + updatedDate + "]");
        }
        updatedDateByAnnouncementURL.put(announcementURL, updatedDate);
        removeAnnouncementFromTemporalMap(announcementURL);
        logger.info("Stored announcement URL: [{}], updated date: [{}].", announcementURL, updatedDate);
    }

    /**
     * Returns the removed date, or null if the URL was not in the temporal map.
     */
    public String removeAnnouncementFromTemporalMap(String announcementURL) {
        return temporalUpdatedDateByAnnouncementURL.remove(announcementURL);
    }

    /**
     * Updates the persisted flag that initCollections and getAnnouncementUpdatedDate branch on;
     * like other writes it becomes durable through commit().
     */
    public void setIsLastJobCompleted(boolean isLastJobCompleted) {
        logger.info("Setting job status to: [{}]", isLastJobCompleted);
        this.isLastJobCompleted.set(isLastJobCompleted);
    }

    public boolean isLastJobCompleted() {
        return isLastJobCompleted.get();
    }

    /**
     * Returns the temporal map's key set view, so later removals or clearTemporalAnnouncementMap
     * also change a set a caller is holding.
     */
    public Set<String> getRemainingAnnouncements() {
        return temporalUpdatedDateByAnnouncementURL.keySet();
    }

    public void clearTemporalAnnouncementMap() {
        temporalUpdatedDateByAnnouncementURL.clear();
    }

    /**
     * Adds entries one at a time; a null name or URL throws partway through, leaving the earlier
     * entries of the batch stored.
     */
    public void addPlaceURLs(Map<String, String> placeURLsByPlaceName) throws ConnectorException {
        for (Map.Entry<String, String> entry : placeURLsByPlaceName.entrySet()) {
            addPlaceURL(entry.getKey(), entry.getValue());
        }
    }

    /**
     * Replaces any URL already stored for the same name.
     */
    public void addPlaceURL(String placeName, String placeURL) throws ConnectorException {
        if (placeName == null || placeURL == null) {
            throw new ConnectorException("Data stored in crawlDB can not be null[" + placeName + "," + placeURL + "]");
        }
        placeURLbyPlaceName.put(placeName, placeURL);
        if (diagnosticMode) {
            logger.info("Added place: [{}], with URL: [{}]", placeName, placeURL);
        }
    }

    public String getPlaceURL(String placeName) {
        return placeURLbyPlaceName.get(placeName);
    }

    /**
     * Returns the database collection itself, so writes through the returned map go into the
     * database.
     */
    public Map<String, String> getPlaceURLs() {
        return  placeURLbyPlaceName;
    }

    /**
     * Returns the top entry without removing it, or null for an empty stack, as the Queue contract
     * gives for peek.
     */
    public Map.Entry<String, String> peekHierarchyStack() {
        return hierarchyStack.peek();
    }

    /**
     * Removes and returns the most recently added entry, and logs its key and value.
     */
    public Map.Entry<String, String> pollHierarchyStack() {
        Map.Entry<String, String> hierarchyElement = hierarchyStack.poll();
        logger.info("Removing entry from hierarchy stack: [{},{}]", hierarchyElement.getKey(), hierarchyElement.getValue());
        return hierarchyElement;
    }

    /**
     * Pushes the entry on top, so the next peek or poll returns it first.
     */
    public void addHierarchyStackElement(Map.Entry<String, String> hierarchyElement) {
        logger.info("Adding entry to hierarchy stack: [{},{}]", hierarchyElement.getKey(), hierarchyElement.getValue());
        hierarchyStack.add(hierarchyElement);
    }

    /**
     * Marks a place as processed by mapping its REST URL to its HTML URL; when either is null a
     * warning is logged and nothing is stored.
     */
    public void addHierarchyMapElement(String placeRestURL, String placeHtmlURL) {
        logger.info("Adding place URL to hierarchy map: [{},{}]", placeRestURL, placeHtmlURL);
        if (placeRestURL != null && placeHtmlURL != null) {
            hierarchyMap.put(placeRestURL, placeHtmlURL);
        } else {
            logger.warn("Entry can not be added: [{},{}]", placeRestURL, placeHtmlURL);
        }
    }

    /**
     * True once addHierarchyMapElement has stored this URL as a key.
     */
    public boolean isProcessedPlace(String placeURL) {
        return hierarchyMap.containsKey(placeURL);
    }

    /**
     * Returns the database collection itself, not a copy.
     */
    public Map<String, String> getHierarchyMap() {
        return hierarchyMap;
    }

    /**
     * Group-style permissions, stored under the inner key "self" and replacing an earlier self
     * entry while the place's content-type entries stay; placeType is only logged.
     */
    private void addPlacePermission(String placeType, String placeURL, List<String> permissions) {
        logger.info("Storing permissions for place : [{}], place type: [{}]: {}", placeURL, placeType, permissions);
        Map<String, List<String>> placePermissionsMap = hierarchyPermissions.get(placeURL);
        if (placePermissionsMap == null) {
            placePermissionsMap = new HashMap<>();
        }
        placePermissionsMap.put("self", permissions);
        hierarchyPermissions.put(placeURL, placePermissionsMap);
    }

    /**
     * Space-style permissions, stored per content type, so one place can hold several lists, for
     * example {document: p1, discussion: p2}.
     */
    private void addPlacePermission(String placeType, String placeURL, String contentType, List<String> permissions) {
        logger.info("Storing permissions for place : [{}], place type: [{}], content type: [{}]: {}", placeURL, placeType, contentType, permissions);
        Map<String, List<String>> placePermissionsMap = hierarchyPermissions.get(placeURL);
        if (placePermissionsMap == null) {
            placePermissionsMap = new HashMap<>();
        }
        placePermissionsMap.put(contentType, permissions);
        hierarchyPermissions.put(placeURL, placePermissionsMap);
    }

    /**
     * Stores the group's permissions and marks the place as type group with no parent, replacing
     * any parent info stored before.
     */
    public void addGroupPermission(String placeURL, List<String> permissions) {
        addPlacePermission("group", placeURL, permissions);
        Map<String, String> groupInfo = new HashMap<>();
        groupInfo.put("type", "group");
        hierarchyParents.put(placeURL, groupInfo);
    }

    /**
     * Stores the list for one content type and resets the parent info to type space; calling it
     * once per content type keeps all lists but rewrites the same parent info each time.
     */
    public void addSpacePermission(String placeURL, String contentType, List<String> permissions) {
        addPlacePermission("space", placeURL, contentType, permissions);
        Map<String, String> spaceInfo = new HashMap<>();
        spaceInfo.put("type", "space");
        hierarchyParents.put(placeURL, spaceInfo);
    }

    /**
     * Records a project under its parent place, replacing any earlier info for the project; no
     * permissions are stored here.
     */
    public void addProjectParent(String placeURL, String parentURL) {
        logger.info("Storing project parent, project: [{}], parent: [{}]", placeURL, parentURL);
        Map<String, String> placeInfo = new HashMap<>();
        placeInfo.put("type", "project");
        placeInfo.put("parent", parentURL);
        hierarchyParents.put(placeURL, placeInfo);
    }

    /**
     * Records a blog under its parent place, replacing any earlier info for the blog; no
     * permissions are stored here.
     */
    public void addBlogParent(String placeURL, String parentURL) {
        logger.info("Storing project parent, project: [{}], parent: [{}]", placeURL, parentURL);
        Map<String, String> placeInfo = new HashMap<>();
        placeInfo.put("type", "blog");
        placeInfo.put("parent", parentURL);
        hierarchyParents.put(placeURL, placeInfo);
    }

    /**
     * A null contentType selects the place's "self" list, as written for groups; any other value
     * selects that content type's list, as written for spaces. Null when the place or key is
     * unknown, so a group looked up with a content type gives null.
     */
    public List<String> getPlacePermissions(String placeURL, String contentType) {
        Map<String, List<String>> placePermissionsMap = hierarchyPermissions.get(placeURL);
        if (placePermissionsMap == null) {
            return null;
        }
        if (contentType == null) {
            return placePermissionsMap.get("self");
        } else {
            return placePermissionsMap.get(contentType);
        }
    }

    /**
     * Returns the stored type (group, space, project or blog), or null for an unknown place.
     */
    public String getParentType(String placeURL) {
        Map<String, String> parentInfo = hierarchyParents.get(placeURL);
        if (parentInfo == null) {
            return null;
        }
        return parentInfo.get("type");
    }

    /**
     * Only projects and blogs store a parent, so groups, spaces and unknown places give null.
     */
    public String getParentURL(String placeURL) {
        Map<String, String> parentInfo = hierarchyParents.get(placeURL);
        if (parentInfo == null) {
            return null;
        }
        return parentInfo.get("parent");
    }
}
