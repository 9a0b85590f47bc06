/*
 * Keeps per-document archiving metadata in a DynamoDB table, one item per raw document keyed by
 * the configured prefix plus the document name. A writer first calls obtainNewVersion to
 * atomically allocate a version number, then markVersionSaved to publish it as the finished
 * version, which only succeeds if it is newer than the stored one. Publishing flags the item for
 * purging; findPurgeVersionCandidates scans for flagged items untouched for an hour, and
 * saveLastPurgedVersion records how far purging got and clears the flag. deleteByQuery marks
 * matching items deleted by pushing both version counters forward, and processCollection feeds a
 * collection's documents to a callback. Every scan filters on the key prefix, so only items under
 * this store's prefix are seen.
 */
package com.ixsadex.apollo.archiving.s3;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClientBuilder;
import com.amazonaws.services.dynamodbv2.document.DynamoDB;
import com.amazonaws.services.dynamodbv2.document.Item;
import com.amazonaws.services.dynamodbv2.document.Table;
import com.amazonaws.services.dynamodbv2.document.UpdateItemOutcome;
import com.amazonaws.services.dynamodbv2.document.spec.GetItemSpec;
import com.amazonaws.services.dynamodbv2.document.spec.UpdateItemSpec;
import com.amazonaws.services.dynamodbv2.document.utils.ValueMap;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodbv2.model.ReturnValue;
import com.amazonaws.services.dynamodbv2.model.ScanRequest;
import com.amazonaws.services.dynamodbv2.model.ScanResult;
import com.google.common.collect.ImmutableMap;
import com.ixsadex.apollo.archiving.ArchivingConfiguration;
import com.ixsadex.apollo.archiving.ArchivingException;
import com.ixsadex.apollo.archiving.MetadataStore;
import com.ixsadex.apollo.common.error.ArchivingErrors;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.ixsadex.apollo.archiving.ArchivingChecks.checkArgument;
import static com.ixsadex.apollo.archiving.ArchivingChecks.checkPostCondition;
import static com.ixsadex.apollo.archiving.ArchivingChecks.checkPreCondition;

public class DynamoDbMetadataStore implements MetadataStore {

    private static final Logger LOG = LoggerFactory.getLogger(DynamoDbMetadataStore.class);
    public static final String PRIMARY_KEY_NAME = "id";

    /**
     * version is the allocation counter bumped by obtainNewVersion, while curr_version holds the
     * newest version that markVersionSaved accepted; the two differ while a save is in progress.
     */
    public static final String VERSION_ATTR_NAME = "version";
    public static final String FINISHED_VERSION_ATTR_NAME = "curr_version";
    /**
     * Stored as 1 when a new finished version or a logical delete needs purging, and reset to 0 by
     * saveLastPurgedVersion.
     */
    public static final String REQUIRES_PURGE_ATTR_NAME = "requires_purge";
    public static final String LAST_PURGED_VERSION_ATTR_NAME = "last_purged_version";
    /**
     * Milliseconds since the epoch of the last save or logical delete; findPurgeVersionCandidates
     * compares it against now minus one hour.
     */
    public static final String UPDATE_TS_ATTR_NAME = "updateTS";

    public static final String COLLECTION_ATTR_NAME = "collection_id";
    public static final String INDEXING_CONTEXT_ATTR_NAME = "indexing_context";

    public static final String DATASOURCE_ATTR_NAME = "datasource";
    /**
     * Set to 0 by markVersionSaved and to 1 by logicallyDelete; readMetadata reports 0 when
     * absent.
     */
    public static final String STATE_ATTR_NAME = "doc_state";

    public static final String ORIGINAL_RAW_DOC_NAME_ATTR_NAME = "orig_raw_doc_name";

    private final Table table;
    private final String prefix;
    private final AmazonDynamoDB client;
    private final String tableName;
    /**
     * Added to the purged version in saveLastPurgedVersion to get the highest finished version the
     * purge may still be recorded against.
     */
    private final int keepVersions;
    /**
     * Upper bound on the number of names findPurgeVersionCandidates returns in one call.
     */
    private final int purgeBatchSize;

    @Inject
    public DynamoDbMetadataStore(ArchivingConfiguration conf) {
        // Local mode uses a fixed localhost endpoint and sets no credentials, so the SDK's default
        // credential chain supplies them; otherwise the configured static keys and region are
        // used.
        if ("true".equals(conf.dynamoDbLocal)) {
            client = AmazonDynamoDBClientBuilder.standard()
                    .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://localhost:8000", "us-west-2"))
                    .build();
        } else {
            client = AmazonDynamoDBClientBuilder.standard()
                    .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(conf.acessKey, conf.secretKey)))
                    .withRegion(conf.region)
                    .build();
        }

        prefix = conf.dynamoDbPrefix;
        keepVersions = conf.keepVersions;
        purgeBatchSize = conf.purgeBatchSize;
        DynamoDB dynamoDB = new DynamoDB(client);
        table = dynamoDB.getTable(conf.dynamoDbTable);
        tableName = conf.dynamoDbTable;
    }

    @Override
    public int obtainNewVersion(String rawDocumentName, String collectionId, String origRawDocumentName) throws ArchivingException {
        checkArgument(collectionId, "collection id");
        checkArgument(rawDocumentName, "raw document name");
        // UpdateItem creates the item when absent and ADD treats a missing number as 0, so the
        // first call returns 1 and later calls return the previous value plus one, e.g. stored 4
        // gives 5. ADD is atomic, so concurrent callers get distinct numbers; the collection and
        // original name are overwritten on every call.
        UpdateItemOutcome outcome = table.updateItem(new UpdateItemSpec()
                .withReturnValues(ReturnValue.ALL_NEW)
                .withPrimaryKey(PRIMARY_KEY_NAME, prefix + rawDocumentName)
                .withUpdateExpression("ADD " + VERSION_ATTR_NAME + " :one SET " + COLLECTION_ATTR_NAME + " = :collection_id, " + ORIGINAL_RAW_DOC_NAME_ATTR_NAME + " = :orig_raw_doc_name")
                .withValueMap(new ValueMap()
                    .withString(":collection_id", collectionId)
                    .withString(":orig_raw_doc_name", origRawDocumentName)
                    .withInt(":one", 1)
                ));

        LOG.debug(outcome.toString());
        // ALL_NEW returns the whole item after the update, which is where the allocated number is
        // read from.
        checkPostCondition(outcome.getItem() != null, "obtaining new version didn't return record");
        checkPostCondition(outcome.getItem().isPresent(VERSION_ATTR_NAME), "obtaining new version didn't allocate version");
        return outcome.getItem().getInt(VERSION_ATTR_NAME);
    }

    @Override
    public MetadataRecord readMetadata(String rawDocumentName, String collectionId) throws ArchivingException {
        checkArgument(collectionId, "collection id");
        checkArgument(rawDocumentName, "raw document name");
        Item documentItem = table.getItem(new GetItemSpec().withPrimaryKey(PRIMARY_KEY_NAME, prefix + rawDocumentName));
        if (documentItem == null) {
            throw new ArchivingException(ArchivingErrors.RawDocNotExist, "No raw document " + rawDocumentName + " exists");
        }
        String collId = documentItem.getString(COLLECTION_ATTR_NAME);
        // An item found under this name but owned by another collection fails the post-condition
        // instead of being returned.
        checkPostCondition(collectionId.equals(collId), "Archiver metadata for wrong collection found");
        String indexingContext = documentItem.getString(INDEXING_CONTEXT_ATTR_NAME);
        // Attributes not yet written default to 0, so an item that only has an allocated version
        // reads as finished version 0, state 0 and nothing purged.
        long updateTs = documentItem.isPresent(UPDATE_TS_ATTR_NAME) ? documentItem.getLong(UPDATE_TS_ATTR_NAME) : 0;
        int state = documentItem.isPresent(STATE_ATTR_NAME) ? documentItem.getInt(STATE_ATTR_NAME) : 0;
        MetadataRecord result = new MetadataRecord(
                documentItem.isPresent(FINISHED_VERSION_ATTR_NAME) ? documentItem.getInt(FINISHED_VERSION_ATTR_NAME) : 0,
                indexingContext,
                updateTs,
                state,
                documentItem.isPresent(LAST_PURGED_VERSION_ATTR_NAME)? documentItem.getInt(LAST_PURGED_VERSION_ATTR_NAME) : 0
        );
        return result;
    }

    @Override
    public boolean markVersionSaved(String rawDocumentName, int version, String indexingContext, String datasource) throws ArchivingException {
        // The same placeholder is used in the update and in the condition, so the stored value and
        // the compared value are always the same number.
        String VERSION_VAR = ":version";
        UpdateItemOutcome outcome;
        try {
            // The condition lets the write through only when no version is finished yet or the
            // stored one is strictly smaller: stored 3 and version 5 sets 5, while version 3 or 2
            // fails the check. A successful save also re-flags the item for purging and resets the
            // state to 0, undoing a logical delete.
            outcome = table.updateItem(new UpdateItemSpec()
                    .withReturnValues(ReturnValue.ALL_NEW)
                    .withPrimaryKey(PRIMARY_KEY_NAME, prefix + rawDocumentName)
                    .withUpdateExpression("SET " + REQUIRES_PURGE_ATTR_NAME + " = :one, " + FINISHED_VERSION_ATTR_NAME + " = " + VERSION_VAR + ", " + UPDATE_TS_ATTR_NAME + " = :update_ts, " + INDEXING_CONTEXT_ATTR_NAME + " = :indexing_context, " + DATASOURCE_ATTR_NAME + " = :datasource, " + STATE_ATTR_NAME + " = :zero")
                    .withConditionExpression("attribute_not_exists(" + FINISHED_VERSION_ATTR_NAME + ") OR " + FINISHED_VERSION_ATTR_NAME + " < " + VERSION_VAR)
                    .withValueMap(new ValueMap()
                            .withString(":indexing_context", indexingContext)
                            .withString(":datasource", datasource)
                            .withInt(VERSION_VAR, version)
                            .withInt(":zero", 0)
                            .withInt(":one", 1)
                            .withLong(":update_ts", System.currentTimeMillis())
                    )
            );
        } catch (ConditionalCheckFailedException ex) {
            LOG.debug("Not marking {} with current version {}, because current version is not less. {}", rawDocumentName, version, ex.getMessage());
            // A stale or duplicate version is a normal outcome and is reported as false, not as an
            // exception.
            return false;
        }
        LOG.debug(outcome.toString());
        checkPostCondition(outcome.getItem().isPresent(FINISHED_VERSION_ATTR_NAME), "no finished version after marking");
        // True only when the finished version now stored equals the one passed in.
        return outcome.getItem().getInt(FINISHED_VERSION_ATTR_NAME) == version;
    }

    @Override
    public int currentVersion(String rawDocumentName) throws IOException {
        // Returns 0 for a document whose item exists but has no finished version; a missing item
        // is an error.
        checkArgument(rawDocumentName, "raw document name");
        Item documentItem = table.getItem(new GetItemSpec().withPrimaryKey(PRIMARY_KEY_NAME, prefix + rawDocumentName));
        if (documentItem == null) {
            throw new ArchivingException(ArchivingErrors.RawDocNotExist, "No raw document " + rawDocumentName + " exists");
        }
        int version = documentItem.isPresent(FINISHED_VERSION_ATTR_NAME) ? documentItem.getInt(FINISHED_VERSION_ATTR_NAME) : 0;
        return version;
    }

    @Override
    public int[] existingVersions(String rawDocumentName) throws IOException {
        checkArgument(rawDocumentName, "raw document name");
        Item documentItem = table.getItem(new GetItemSpec().withPrimaryKey(PRIMARY_KEY_NAME, prefix + rawDocumentName));
        if (documentItem == null) {
            throw new ArchivingException(ArchivingErrors.RawDocNotExist, "No raw document " + rawDocumentName + " exists");
        }
        // [0] = oldest version not yet purged, [1] = current finished version
        int result[] = new int[2];

        result[1] = documentItem.isPresent(FINISHED_VERSION_ATTR_NAME) ? documentItem.getInt(FINISHED_VERSION_ATTR_NAME) : 0;
        // Purging is recorded as the last removed version, so the oldest kept one is that plus
        // one; e.g. curr_version 7 and last_purged_version 4 give [5, 7], no purge record gives
        // [1, 7], and no finished version gives [0, 0].
        result[0] =  result[1] == 0 ? 0 : (documentItem.isPresent(LAST_PURGED_VERSION_ATTR_NAME) ? documentItem.getInt(LAST_PURGED_VERSION_ATTR_NAME) + 1 : 1);
        return result;
    }

    @Override
    public void saveLastPurgedVersion(String rawDocumentName, int version) {
        // The purge may only be recorded if no version newer than version + keepVersions has
        // finished since; e.g. version 3 and keepVersions 2 require curr_version <= 5. If
        // curr_version is 6, the update is skipped and requires_purge stays 1, so the item comes
        // back as a candidate later.
        int currVersion = version + keepVersions;
        String VERSION_VAR = ":version";
        UpdateItemOutcome outcome;
        try {
            outcome = table.updateItem(new UpdateItemSpec()
                            .withReturnValues(ReturnValue.ALL_NEW)
                            .withPrimaryKey(PRIMARY_KEY_NAME, prefix + rawDocumentName)
                            .withUpdateExpression("SET " + REQUIRES_PURGE_ATTR_NAME + " = :zero, " + LAST_PURGED_VERSION_ATTR_NAME + " = :lastPurgedVersion ")
                            .withConditionExpression(FINISHED_VERSION_ATTR_NAME + " <= " + VERSION_VAR)
                            .withValueMap(new ValueMap()
                                            .withInt(":zero", 0)
                                            .withInt(":lastPurgedVersion", version)
                                            .withInt(VERSION_VAR, currVersion)
                            )
            );
        } catch (ConditionalCheckFailedException ex) {
            LOG.debug("Not marking {} as processed, because current version is greater than {}. {}", rawDocumentName, version, ex.getMessage());
            // A failed condition is logged and swallowed, so the caller is not told whether the
            // purge was recorded.
            return;
        }
        LOG.debug(outcome.toString());
    }

    @Override
    public List<String> findPurgeVersionCandidates() throws IOException {
        AttributeValue one = new AttributeValue();
        one.setN("1");
        AttributeValue prefixValue = new AttributeValue();
        prefixValue.setS(prefix);
        AttributeValue nowMinusHour = new AttributeValue();
        // Items updated within the last hour are left out, which gives in-progress saves time to
        // settle before their versions are purged.
        nowMinusHour.setN(String.valueOf(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(1)));

        List<String> candidates = new LinkedList<>();
        Map<String, AttributeValue> lastKeyEvaluated = null;
        // The filter is applied after DynamoDB reads each page, so a page can yield no items yet
        // still return a LastEvaluatedKey; the loop keeps scanning until the batch is full or the
        // table is exhausted.
        do {
            ScanRequest scanRequest = new ScanRequest()
                    .withTableName(tableName)
                    .withFilterExpression("begins_with(" + PRIMARY_KEY_NAME + ", :prefix) AND " + REQUIRES_PURGE_ATTR_NAME + " = :one AND " + UPDATE_TS_ATTR_NAME + " < :now_minus_hour")
                    .withProjectionExpression(PRIMARY_KEY_NAME)
                    .withExclusiveStartKey(lastKeyEvaluated)
                    .withExpressionAttributeValues(ImmutableMap.of(":one", one, ":prefix", prefixValue, ":now_minus_hour", nowMinusHour));

            ScanResult result = client.scan(scanRequest);
            // The limit keeps the list from exceeding purgeBatchSize: with 100 allowed and 70
            // collected, a page of 50 matches adds only 30. Stripping the prefix returns plain
            // document names, the same form the other methods take.
            candidates.addAll(
                    result.getItems().stream().limit(purgeBatchSize - candidates.size()).map(item -> item.get(PRIMARY_KEY_NAME).getS().substring(prefix.length())).collect(Collectors.toList())
            );
            lastKeyEvaluated = result.getLastEvaluatedKey();
        } while (candidates.size() < purgeBatchSize && lastKeyEvaluated != null);
        return candidates;
    }

    @Override
    public void deleteByQuery(String collectionId, String datasourceId) throws ArchivingException {
        // At least one of the two ids must be non-empty, otherwise the scan would match every item
        // under the prefix.
        checkPreCondition(StringUtils.isNotEmpty(collectionId) || StringUtils.isNotEmpty(datasourceId), "Delete query has to have collection id or datasource id");
        final String DELETE_BY_COLLECTION = COLLECTION_ATTR_NAME + " = :coll_id";
        final String DELETE_BY_DATASOURCE = DATASOURCE_ATTR_NAME + " = :ds";
        final String DELETE_BY_COLLECTION_AND_DATASOURCE = DELETE_BY_COLLECTION + " and " + DELETE_BY_DATASOURCE;
        Map<String, AttributeValue> deleteByCollection = Collections.singletonMap(":coll_id", new AttributeValue(collectionId));
        Map<String, AttributeValue> deleteByDatasource = Collections.singletonMap(":ds", new AttributeValue(datasourceId));
        // Both single-value maps are merged so the combined filter has both placeholders bound.
        Map<String, AttributeValue> deleteByCollectionAndDatasource = new HashMap<>();
        deleteByCollectionAndDatasource.putAll(deleteByCollection);
        deleteByCollectionAndDatasource.putAll(deleteByDatasource);

        // Each filter starts with the prefix clause and gets exactly one of the three predicates
        // below appended.
        String filterExpression = "begins_with(" + PRIMARY_KEY_NAME + ", :prefix) AND ";
        Map<String, AttributeValue> attributeValues = new HashMap<>();
        attributeValues.put(":prefix", new AttributeValue(prefix));

        // The collection filter applies whenever collectionId is non-empty; the datasource filter
        // is added to it only when datasourceId is non-empty, and is used alone when collectionId
        // is empty.
        if (StringUtils.isNotEmpty(collectionId) && StringUtils.isNotEmpty(datasourceId)) {
            filterExpression += DELETE_BY_COLLECTION_AND_DATASOURCE;
            attributeValues.putAll(deleteByCollectionAndDatasource);
        } else if (StringUtils.isNotEmpty(collectionId)) {
            filterExpression += DELETE_BY_COLLECTION;
            attributeValues.putAll(deleteByCollection);
        } else {
            filterExpression += DELETE_BY_DATASOURCE;
            attributeValues.putAll(deleteByDatasource);
        }

        // All pages are scanned; every matching item is deleted as it is read, using its full
        // prefixed id since logicallyDelete addresses the item directly.
        Map<String, AttributeValue> lastKeyEvaluated = null;
        do {
            ScanRequest scanRequest = new ScanRequest()
                    .withTableName(tableName)
                    .withFilterExpression(filterExpression)
                    .withProjectionExpression(PRIMARY_KEY_NAME)
                    .withExclusiveStartKey(lastKeyEvaluated)
                    .withExpressionAttributeValues(attributeValues);
            ScanResult result = client.scan(scanRequest);
            result.getItems().stream().forEach(item -> logicallyDelete(item.get(PRIMARY_KEY_NAME).getS()));
            lastKeyEvaluated = result.getLastEvaluatedKey();
        } while (lastKeyEvaluated != null);
    }

    /**
     * Marks one item, addressed by its full prefixed key, as deleted without removing it: the
     * state becomes 1 and a fresh version one above the allocation counter becomes both the
     * allocated and finished version. E.g. version 4 and curr_version 3 become 5 and 5, so a later
     * markVersionSaved for version 4 or lower fails its condition. The item is also flagged for
     * purging and timestamped.
     */
    private void logicallyDelete(String id) {

        UpdateItemOutcome outcome = table.updateItem(new UpdateItemSpec()
                .withReturnValues(ReturnValue.NONE)
                .withPrimaryKey(PRIMARY_KEY_NAME, id)
                .withUpdateExpression("SET " + STATE_ATTR_NAME + " = :one, " + FINISHED_VERSION_ATTR_NAME + " = " + VERSION_ATTR_NAME + " + :one, " + VERSION_ATTR_NAME + " = " + VERSION_ATTR_NAME + " + :one, " + REQUIRES_PURGE_ATTR_NAME + " = :one, " + UPDATE_TS_ATTR_NAME + " = :update_ts ")
                .withValueMap(new ValueMap()
                                .withInt(":one", 1)
                                .withLong(":update_ts", System.currentTimeMillis())
                )
        );
        LOG.debug(outcome.toString());
    }

    @Override
    public void processCollection(String collectionId, Processor processor) throws IOException {
        // Scans every page of the table and hands each matching document's original raw name, the
        // only projected attribute, to the processor one at a time in scan order.
        Map<String, AttributeValue> lastKeyEvaluated = null;
        AttributeValue colValue = new AttributeValue();
        colValue.setS(collectionId);
        AttributeValue prefixValue = new AttributeValue();
        prefixValue.setS(prefix);
        do {
            ScanRequest scanRequest = new ScanRequest()
                    .withTableName(tableName)
                    .withFilterExpression("begins_with(" + PRIMARY_KEY_NAME + ", :prefix) AND " + COLLECTION_ATTR_NAME + " = :coll_id")
                    .withProjectionExpression(ORIGINAL_RAW_DOC_NAME_ATTR_NAME)
                    .withExclusiveStartKey(lastKeyEvaluated)
                    .withExpressionAttributeValues(ImmutableMap.of(":coll_id", colValue, ":prefix", prefixValue));

            ScanResult result = client.scan(scanRequest);
            result.getItems().stream().forEach(item -> processor.process(item.get(ORIGINAL_RAW_DOC_NAME_ATTR_NAME).getS()));
            lastKeyEvaluated = result.getLastEvaluatedKey();
        } while (lastKeyEvaluated != null);
    }
}
