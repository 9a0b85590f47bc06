/*
 * Holds the cached state of one fetched item and changes it as pipeline messages arrive, with the
 * indexed fields exposed to Ignite SQL queries. updateState(Identifiable) picks the typed overload
 * by instanceof, and each overload sets state to the simple class name of the message, so state
 * records the last message kind applied. FetchInput, Checkpoint and Document messages maintain
 * fetchInput, while Error, Skip, Document and Delete adjust the condition lists.
 */
package com.ixsadex.fusion.connector.datastore.ignite.model;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ignite.cache.query.annotations.QuerySqlField;

public class IgniteFetchItem implements Serializable {

    @QuerySqlField(index = true)
    public String id;
    @QuerySqlField(index = true)
    public String jobId;
    @QuerySqlField(index = true)
    public String blockId;
    @QuerySqlField(index = true)
    public String state;
    @QuerySqlField(index = true)
    public String targetPhase;
    @QuerySqlField(index = true)
    public boolean isTransient;
    public Long createdAt;
    public Long modifiedAt;
    public FetchInput fetchInput;
    /**
     * Package-private and not indexed; the copy constructor shares these list objects with the old
     * item rather than copying them.
     */
    List<String> errorConditions = Lists.newArrayList();
    List<String> skipConditions = Lists.newArrayList();

    public IgniteFetchItem(String id, String jobId) {
        this.id = id;
        this.jobId = jobId;
        this.createdAt = Instant.now().toEpochMilli();
    }

    public IgniteFetchItem(IgniteFetchItem oldValue, String jobId) {
        this(oldValue.getId(), jobId);
        // createdAt set by the delegated constructor is then overwritten with the old value, so
        // only modifiedAt reflects this moment.
        this.modifiedAt = Instant.now().toEpochMilli();
        this.targetPhase = oldValue.targetPhase;
        // Shares the old item's lists, so a later in-place clear() here also empties them in
        // oldValue.
        this.skipConditions = oldValue.skipConditions;
        this.errorConditions = oldValue.errorConditions;
        this.createdAt = oldValue.createdAt;
        this.fetchInput = oldValue.fetchInput;
        this.blockId = oldValue.blockId;
        this.isTransient = oldValue.isTransient;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public Long getModifiedAt() {
        return modifiedAt;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public List<String> getSkipConditions() {
        return skipConditions;
    }

    public List<String> getErrorConditions() {
        return errorConditions;
    }

    public void updateState(FetchInput newFetchInput) {
        this.targetPhase = newFetchInput.getTargetPhase();
        this.state = newFetchInput.getClass().getSimpleName();
        this.fetchInput = newFetchInput;
        // A new input always resets blockId to the empty string.
        this.blockId = "";
        this.isTransient = newFetchInput.isTransient();
    }

    public void updateState(Error error) {
        this.state = error.getClass().getSimpleName();
        // Cleared in place, which also affects any item sharing this list via the copy
        // constructor.
        this.skipConditions.clear();
        this.errorConditions = Lists.newArrayList(error.getError());
    }

    public void updateState(Skip skip) {
        this.state = skip.getClass().getSimpleName();
        // errorConditions are left untouched, so earlier errors survive a skip.
        this.skipConditions = Lists.newArrayList(skip.getConditions());
    }

    public void updateState(Checkpoint checkpoint) {
         final Map<String, Object> metadataWithoutNulls = extraNonNulls(checkpoint.getMetadata());
         // Requires an existing fetchInput; after a Delete it is null and this throws
         // NullPointerException. Metadata is replaced, not merged, while id, canonical id, fields,
         // parent and both phases are carried over.
         this.fetchInput = FetchInput.builder(this.fetchInput.getId())
                .withCanonicalId(this.fetchInput.getCanonicalId())
                .withMetadata(metadataWithoutNulls)
                .withFields(this.fetchInput.getFields())
                .withParentId(this.fetchInput.getParentId())
                .withTargetPhase(this.fetchInput.getTargetPhase())
                .withSourcePhase(this.fetchInput.getSourcePhase())
                .build();
         this.state = checkpoint.getClass().getSimpleName();
    }

    public void updateState(Document document) {
        final Map<String, Object> metadataWithoutNulls = extraNonNulls(document.getMetadata());
        // Merges in place, so the existing metadata map must be mutable; for example metadata
        // {a=1} plus {a=2, b=null} becomes {a=2}.
        this.fetchInput.getMetadata().putAll(metadataWithoutNulls);
        this.state = document.getClass().getSimpleName();
        this.errorConditions.clear();
        this.skipConditions.clear();
    }

    public void updateState(Delete delete) {
        this.state = delete.getClass().getSimpleName();
        this.fetchInput = null;
        this.errorConditions.clear();
        this.skipConditions.clear();
    }

    public void updateState(FetchResult fetchResult) {

    }

    public void updateState(Identifiable msg) {
        // Checks run in this order, so a message matching several types takes the first branch; a
        // null message falls through to the exception.
        if (msg instanceof FetchInput) {
            updateState((FetchInput) msg);
        } else if (msg instanceof Error) {
            updateState((Error) msg);
        } else if (msg instanceof Skip) {
            updateState((Skip) msg);
        } else if (msg instanceof Delete) {
            updateState((Delete) msg);
        } else if (msg instanceof Document) {
            updateState((Document) msg);
        } else if (msg instanceof Checkpoint) {
            updateState((Checkpoint) msg);
        } else if (msg instanceof FetchResult) {
            updateState((FetchResult) msg);
        } else {
            throw new RuntimeException(String.format("Unknown type: %s", msg));
        }
    }

    private static Map<String, Object> extraNonNulls(final Map<String, Object> metadata) {
        // The filter is needed because Collectors.toMap throws on null values; {a=1, b=null}
        // yields {a=1}, and a null metadata map throws NullPointerException.
        return metadata.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

}
