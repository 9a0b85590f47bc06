/*
 * Holds one serializable record of the connector store: its id, owning job, block, target phase,
 * state, fetch input and lists of error and skip conditions. An item is made fresh from an id and
 * job id, copied from an older item under a new job id, or assembled with Builder. After that, the
 * updateState overloads fold each incoming fetcher message into it, and most of them set state to
 * the message's runtime simple class name. updateState(Identifiable) picks the overload by the
 * message's runtime type.
 */
package com.ixsadex.fusion.connector.plugin.ext.store;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConnectorStoreItem implements Serializable {

    public String id;
    public String jobId;
    public String blockId;
    public String state;
    public String targetPhase;
    public boolean isTransient;
    public boolean isLeafNode;
    public Long createdAt;
    public Long modifiedAt;
    public FetchInput fetchInput;
    /**
     * Both condition lists are package-private and start as empty mutable lists; several
     * updateState overloads clear them in place rather than replacing them.
     */
    List<String> errorConditions = Lists.newArrayList();
    List<String> skipConditions = Lists.newArrayList();

    /**
     * A fresh item has createdAt set to now, while modifiedAt, state, targetPhase and fetchInput
     * stay null until updateState or direct field writes fill them.
     */
    public ConnectorStoreItem(String id, String jobId) {
        this.id = id;
        this.jobId = jobId;
        this.createdAt = Instant.now().toEpochMilli();
    }

    /**
     * Carries the old item over to a new job: createdAt is kept, modifiedAt becomes now, and state
     * is not copied, so it starts null. The condition lists are assigned by reference, so this
     * item holds the same list objects as oldValue.
     */
    public ConnectorStoreItem(ConnectorStoreItem oldValue, String jobId) {
        this.id = oldValue.id;
        this.jobId = jobId;
        this.modifiedAt = Instant.now().toEpochMilli();
        this.targetPhase = oldValue.targetPhase;
        this.skipConditions = oldValue.skipConditions;
        this.errorConditions = oldValue.errorConditions;
        this.createdAt = oldValue.createdAt;
        this.fetchInput = oldValue.fetchInput;
        this.blockId = oldValue.blockId;
        this.isTransient = oldValue.isTransient;
        this.isLeafNode = oldValue.isLeafNode;
    }

    /**
     * createdAt is always set to now, and modifiedAt stays null. The condition lists are the
     * builder's own, and are new empty lists if their setters were never called.
     */
    protected ConnectorStoreItem(Builder builder) {
        this.id = builder.id;
        this.jobId = builder.jobId;
        this.blockId = builder.blockId;
        this.state = builder.state;
        this.targetPhase = builder.targetPhase;
        this.isTransient = builder.isTransient;
        this.createdAt = Instant.now().toEpochMilli();
        this.fetchInput = builder.fetchInput;
        this.errorConditions = builder.errorConditions != null ? builder.errorConditions : Lists.newArrayList();
        this.skipConditions = builder.skipConditions != null ? builder.skipConditions : Lists.newArrayList();
        this.isLeafNode = builder.isLeafNode;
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

    public FetchInput getFetchInput() {
        return fetchInput;
    }

    public String getState() {
        return state;
    }

    public String getBlockId() {
        return blockId;
    }

    /**
     * Replaces fetchInput wholesale and copies its target phase, transient flag and leaf flag,
     * while blockId is reset to an empty string. The condition lists are left unchanged.
     */
    public void updateState(FetchInput newFetchInput) {
        this.targetPhase = newFetchInput.getTargetPhase();
        this.state = newFetchInput.getClass().getSimpleName();
        this.fetchInput = newFetchInput;
        this.blockId = "";
        this.isTransient = newFetchInput.isTransient();
        this.isLeafNode = newFetchInput.isLeafNode();
    }

    /**
     * Empties the skip list in place and swaps in a new error list built from error.getError();
     * fetchInput and targetPhase are kept.
     */
    public void updateState(com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error error) {
        this.state = error.getClass().getSimpleName();
        this.skipConditions.clear();
        this.errorConditions = Lists.newArrayList(error.getError());
    }

    /**
     * Replaces the skip list with a new copy of the Skip's conditions; error conditions are left
     * as they were.
     */
    public void updateState(Skip skip) {
        this.state = skip.getClass().getSimpleName();
        this.skipConditions = Lists.newArrayList(skip.getConditions());
    }

    /**
     * Null-valued metadata entries are dropped first. With an existing fetchInput, it is rebuilt
     * with the checkpoint's metadata in place of the old metadata, keeping id, canonical id,
     * fields, parent, phases and leaf flag; no transient flag is passed, and the item's
     * targetPhase and blockId are unchanged. Without one, a new fetch input is built from the
     * checkpoint, using its metadata as both metadata and fields, and targetPhase and blockId are
     * taken from the checkpoint.
     */
    public void updateState(Checkpoint checkpoint) {
        Map<String, Object> metadataWithoutNulls = extraNonNulls(checkpoint.getMetadata());
        if (fetchInput != null) {
            this.fetchInput = FetchInput.builder(fetchInput.getId()).withCanonicalId(fetchInput.getCanonicalId())
                    .withMetadata(metadataWithoutNulls)
                    .withFields(fetchInput.getFields())
                    .withParentId(fetchInput.getParentId())
                    .withTargetPhase(fetchInput.getTargetPhase())
                    .withSourcePhase(fetchInput.getSourcePhase())
                    .withIsLeafNode(fetchInput.isLeafNode())
                    .build();
        } else {
            this.fetchInput = FetchInput.builder(checkpoint.getId()).withMetadata(metadataWithoutNulls)
                    .withFields(metadataWithoutNulls)
                    .withParentId(checkpoint.getParentId())
                    .withTargetPhase(checkpoint.getTargetPhase()).withSourcePhase(checkpoint.getSourcePhase())
                    .build();
            this.targetPhase = checkpoint.getTargetPhase();
            this.blockId = checkpoint.getBlockId();
        }
        this.state = checkpoint.getClass().getSimpleName();
    }

    /**
     * Merges the document's non-null metadata into the existing fetchInput's metadata map in
     * place, overwriting equal keys. For example, {a=1} merged with {a=2, b=null} gives {a=2}.
     * fetchInput must be non-null and its metadata map mutable. Both condition lists are emptied.
     */
    public void updateState(Document document) {
        Map<String, Object> metadataWithoutNulls = extraNonNulls(document.getMetadata());
        this.fetchInput.getMetadata().putAll(metadataWithoutNulls);
        this.state = document.getClass().getSimpleName();
        this.errorConditions.clear();
        this.skipConditions.clear();
    }

    /**
     * Sets fetchInput to null, so a later Document or AccessControlItem update on this item would
     * have no fetch input to read.
     */
    public void updateState(Delete delete) {
        this.state = delete.getClass().getSimpleName();
        this.fetchInput = null;
        this.errorConditions.clear();
        this.skipConditions.clear();
    }

    public void updateState(FetchResult fetchResult) {
    }

    /**
     * Needs a non-null fetchInput. It rebuilds that fetch input with the item's metadata (nulls
     * dropped), keeping id, canonical id, parent, phases and transient flag; no fields or leaf
     * flag are passed to the builder.
     */
    public void updateState(AccessControlItem item) {
        this.state = item.getClass().getSimpleName();
        Map<String, Object> metadataWithoutNulls = extraNonNulls(item.getMetadata());

        this.fetchInput = FetchInput.builder(fetchInput.getId()).withCanonicalId(fetchInput.getCanonicalId())
                .withMetadata(metadataWithoutNulls)
                .withParentId(fetchInput.getParentId())
                .withTargetPhase(fetchInput.getTargetPhase())
                .withSourcePhase(fetchInput.getSourcePhase())
                .withIsTransient(fetchInput.isTransient())
                .build();
    }

    /**
     * Tests are checked in this order, which decides the overload only for a message matching
     * several types. A null msg fails every instanceof check and throws "Unknown type: null".
     */
    public void updateState(Identifiable msg) {
        if (msg instanceof FetchInput) {
            updateState((FetchInput) msg);
        } else if (msg instanceof com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error) {
            updateState((com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error) msg);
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
        } else if (msg instanceof AccessControlItem) {
            updateState((AccessControlItem) msg);
        } else {
            throw new RuntimeException(String.format("Unknown type: %s", msg));
        }
    }

    /**
     * Keeps only entries with non-null values, for example {a=1, b=null} gives {a=1}; the filter
     * matters because Collectors.toMap rejects null values. A null metadata map throws
     * NullPointerException.
     */
    private static Map<String, Object> extraNonNulls(Map<String, Object> metadata) {
        return metadata.entrySet()
                .stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    /**
     * Only id is required. Unset strings stay null and unset booleans stay false, and the item
     * constructor turns unset condition lists into new empty lists.
     */
    public static class Builder {

        private String id;
        private String jobId;
        private String blockId;
        private String state;
        private String targetPhase;
        private boolean isTransient;
        private FetchInput fetchInput;
        private List<String> errorConditions;
        private List<String> skipConditions;
        private boolean isLeafNode;

        public Builder(String id) {
            this.id = id;
        }

        public Builder withJobId(String jobId) {
            this.jobId = jobId;
            return this;
        }

        public Builder withBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public Builder withState(String state) {
            this.state = state;
            return this;
        }

        public Builder withTargetPhase(String targetPhase) {
            this.targetPhase = targetPhase;
            return this;
        }

        public Builder withIsTransient(boolean isTransient) {
            this.isTransient = isTransient;
            return this;
        }

        public Builder withIsLeafNode(boolean isLeafNode) {
            this.isLeafNode = isLeafNode;
            return this;
        }

        public Builder withFetchInput(FetchInput fetchInput) {
            this.fetchInput = fetchInput;
            return this;
        }

        public Builder withErrorConditions(List<String> errorConditions) {
            this.errorConditions = errorConditions;
            return this;
        }

        public Builder withSkipConditions(List<String> skipConditions) {
            this.skipConditions = skipConditions;
            return this;
        }

        /**
         * Each call makes a new item stamped with the current time; the builder's condition lists
         * are passed by reference, so items built from one builder share them.
         */
        public ConnectorStoreItem build() {
            return new ConnectorStoreItem(this);
        }
    }

    @Override
    public String toString() {
        // Includes fetchInput's own toString and both condition lists, so output length grows with
        // metadata size.
        return "ConnectorStoreItem{" +
                "id='" + id + '\'' +
                ", jobId='" + jobId + '\'' +
                ", blockId='" + blockId + '\'' +
                ", state='" + state + '\'' +
                ", targetPhase='" + targetPhase + '\'' +
                ", isTransient=" + isTransient +
                ", isLeafNode=" + isLeafNode +
                ", createdAt=" + createdAt +
                ", modifiedAt=" + modifiedAt +
                ", fetchInput=" + fetchInput +
                ", errorConditions=" + errorConditions +
                ", skipConditions=" + skipConditions +
                '}';
    }
}
