/*
 * Holds one request to fetch an item: its id, metadata and field maps, parent and canonical ids,
 * source and target phases, a transient flag, an affinity key and a leaf flag, all in final
 * fields. Instances come from Builder, reached by builder(id) or new Builder(id). Its with-methods
 * set values in any order, and build() passes them to the protected constructor. Maps are stored
 * as passed rather than copied, so later changes to a caller's map show through the built object.
 * Every getter returns the stored value, except getMetadata, which substitutes an empty map for
 * null.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Fields;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.InputItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.Hierarchical;

import java.util.Collections;
import java.util.Map;

/**
 * Instance of FetchInput is used to enqueue fetch messages.  Derived from other item types.
 */
public class FetchInput implements Hierarchical, FetchAffinityKey, InputItem, Identifiable, Fields, Metadata
{
    /**
     * Item id; it may be null or empty, and hasId treats both of those as having no id.
     */
    private final String id;
    private final Map<String, Object> metadata;
    private final Map<String, Object> fields;
    // Hierarchical
    private final String parentId;
    private final String canonicalId;
    // Phases
    private final String sourcePhase;
    private final String targetPhase;
    // Lifetime
    private final boolean isTransient;

    // affinity
    private final String affinityKey;

    private final boolean isLeafNode;

    /**
     * Protected, so instances come from Builder.build or a subclass; every argument is stored as
     * given, with no checks or copies.
     */
    protected FetchInput(
        String id,
        Map<String, Object> metadata,
        Map<String, Object> fields,
        String parentId,
        String canonicalId,
        String sourcePhase,
        String targetPhase,
        boolean isTransient,
        String affinityKey,
        boolean isLeafNode
    )
    {
        this.id = id;
        this.metadata = metadata;
        this.fields = fields;
        this.parentId = parentId;
        this.canonicalId = canonicalId;
        this.sourcePhase = sourcePhase;
        this.targetPhase = targetPhase;
        this.isTransient = isTransient;
        this.affinityKey = affinityKey;
        this.isLeafNode = isLeafNode;
    }

    public boolean hasId()
    {
        // Guava's check treats null and "" alike, so both give false.
        return !Strings.isNullOrEmpty(id);
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public Map<String, Object> getMetadata()
    {
        // A missing metadata map is reported as an empty immutable map, so callers can iterate
        // without a null check; fields get no such default and may return null.
        if (metadata == null) {
            return Collections.emptyMap();
        }
        return metadata;
    }

    @Override
    public Map<String, Object> getFields()
    {
        return fields;
    }

    public String getParentId()
    {
        return parentId;
    }

    public String getCanonicalId()
    {
        return canonicalId;
    }

    public String getSourcePhase()
    {
        return sourcePhase;
    }

    public String getTargetPhase()
    {
        return targetPhase;
    }

    public boolean isTransient()
    {
        return isTransient;
    }

    @Override
    public String getAffinityKey()
    {
        return affinityKey;
    }

    @Override
    public boolean isLeafNode()
    {
        return isLeafNode;
    }

    public static class Builder
    {
        // Fields
        private final String id;
        /**
         * Both maps start null; unless they are set, the built FetchInput reports empty metadata
         * but null fields.
         */
        private Map<String, Object> metadata;
        private Map<String, Object> fields;

        // Hierarchical
        protected String canonicalId;
        protected String parentId;
        // Phases
        protected String sourcePhase;
        protected String targetPhase;
        // Lifetime
        private boolean isTransient;

        // affinity
        private String affinityKey;

        // leaf or intermediate node
        private boolean isLeafNode = false;

        /**
         * The id is fixed here and can't be changed later; isTransient and isLeafNode default to
         * false, and every other value defaults to null until set.
         */
        public Builder(String id)
        {
            this.id = id;
        }

        public FetchInput build()
        {
            // Arguments follow the constructor's order, where parentId comes before canonicalId,
            // the reverse of the builder's field order; swapping them here would silently exchange
            // the two ids.
            return new FetchInput(id,metadata, fields, parentId, canonicalId, sourcePhase, targetPhase, isTransient, affinityKey, isLeafNode);
        }

        public FetchInput.Builder withIsLeafNode(boolean value)
        {
            this.isLeafNode = value;
            return this;
        }

        public FetchInput.Builder withAffinityKey(String affinityKey)
        {
            this.affinityKey = affinityKey;
            return this;
        }

        public FetchInput.Builder withMetadata(Map<String, Object> metadata)
        {
            this.metadata = metadata;
            return this;
        }

        public FetchInput.Builder withFields(Map<String, Object> fields)
        {
            this.fields = fields;
            return this;
        }

        public FetchInput.Builder withCanonicalId(String value)
        {
            this.canonicalId = value;
            return this;
        }

        public FetchInput.Builder withParentId(String value)
        {
            this.parentId = value;
            return this;
        }

        public FetchInput.Builder withSourcePhase(String value)
        {
            this.sourcePhase = value;
            return this;
        }

        public FetchInput.Builder withTargetPhase(String value)
        {
            this.targetPhase = value;
            return this;
        }

        public FetchInput.Builder withIsTransient(boolean isTransient)
        {
            this.isTransient = isTransient;
            return this;
        }
    }

    public static FetchInput.Builder builder(String id)
    {
        return new FetchInput.Builder(id);
    }

    @Override
    public String toString()
    {
        // Starts from Object.toString, meaning the class name and identity hash, then appends the
        // values; maps appear as their sizes rather than their contents.
        final StringBuilder sb = new StringBuilder(super.toString());
        sb.append(", {id='").append(this.getId()).append('\'');
        sb.append("metadata.size='").append(this.getMetadata() == null ? 0 : this.getMetadata().size()).append('\'');
        sb.append("fields.size='").append(this.getFields() == null ? 0 : this.getFields().size()).append('\'');
        sb.append("parentId='").append(this.getParentId()).append('\'');
        sb.append(", canonicalId='").append(this.getCanonicalId()).append('\'');
        sb.append(", sourcePhase='").append(this.getSourcePhase()).append('\'');
        sb.append(", targetPhase='").append(this.getTargetPhase()).append('\'');
        sb.append(", affinityKey='").append(this.getAffinityKey()).append('\'');
        sb.append(", isLeafNode='").append(this.isLeafNode()).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
