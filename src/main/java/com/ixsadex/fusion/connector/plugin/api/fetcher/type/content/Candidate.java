/*
 * Immutable value of a candidate, built with Candidate.builder(id) and a chain of with-calls that
 * return the concrete Builder through its self-typed base. At build, each builder field is copied
 * into a final field. The maps are kept by reference, so later changes to a map passed in show
 * through the candidate. Getters return an empty map in place of a null one, and both flags are
 * false unless set.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Fields;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.Hierarchical;

import java.util.Collections;
import java.util.Map;

/**
 * An item found by a fetcher that is to be fetched later (in the target phase); a transient
 * candidate is not kept in the crawl DB.
 */
public class Candidate implements EmittedItem, Fields, Metadata, Hierarchical, FetchAffinityKey
{
    private final String id;
    private final String parentId;
    private final Map<String, Object> fields;
    private final Map<String, Object> metadata;
    private final String sourcePhase;
    private final String targetPhase;
    private final String affinityKey;
    /**
     * False unless withIsLeafNode(true) was called, so a candidate is non-leaf by default.
     */
    private final boolean isLeafNode;
    /**
     * False by default, so a candidate is kept unless the builder marks it transient.
     */
    private final boolean isTransient;

    private Candidate(BaseBuilder<?> b)
    {
        this.id = b.id;
        this.parentId = b.parentId;
        this.fields = b.fields;
        this.metadata = b.metadata;
        this.sourcePhase = b.sourcePhase;
        this.targetPhase = b.targetPhase;
        this.affinityKey = b.affinityKey;
        this.isLeafNode = b.isLeafNode;
        this.isTransient = b.isTransient;
    }

    @Override
    public String getId()
    {
        return id;
    }

    public String getParentId()
    {
        return parentId;
    }

    @Override
    public Map<String, Object> getFields()
    {
        // A candidate built without withFields reports an empty map here, so hasFields is false
        // for it.
        return fields == null ? Collections.emptyMap() : fields;
    }

    @Override
    public Map<String, Object> getMetadata()
    {
        return metadata == null ? Collections.emptyMap() : metadata;
    }

    public String getSourcePhase()
    {
        return sourcePhase;
    }

    public String getTargetPhase()
    {
        return targetPhase;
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

    public boolean isTransient()
    {
        return isTransient;
    }

    @Override
    public String toString()
    {
        // Prints only the id, the two phases and the transient flag; the parent id, affinity key
        // and maps are left out.
        final StringBuilder sb = new StringBuilder("Candidate{");
        sb.append("id='").append(id).append('\'');
        sb.append(", sourcePhase='").append(sourcePhase).append('\'');
        sb.append(", targetPhase='").append(targetPhase).append('\'');
        sb.append(", transient=").append(isTransient);
        sb.append('}');
        return sb.toString();
    }

    /**
     * BUILDER is the concrete builder type, so each with-method returns that type and a chain
     * still reaches the subclass's build method.
     */
    private static class BaseBuilder<BUILDER>
    {
        protected final String id;
        protected String parentId;
        protected Map<String, Object> fields;
        protected Map<String, Object> metadata;
        protected String sourcePhase;
        protected String targetPhase;
        protected String affinityKey;
        protected boolean isLeafNode;
        protected boolean isTransient;

        protected BaseBuilder(String id)
        {
            this.id = id;
        }

        public BUILDER withParentId(String parentId)
        {
            this.parentId = parentId;
            // The cast is unchecked; it holds because Builder passes itself as BUILDER.
            return (BUILDER) this;
        }

        public BUILDER withFields(Map<String, Object> fields)
        {
            this.fields = fields;
            return (BUILDER) this;
        }

        public BUILDER withMetadata(Map<String, Object> metadata)
        {
            this.metadata = metadata;
            return (BUILDER) this;
        }

        public BUILDER withSourcePhase(String sourcePhase)
        {
            this.sourcePhase = sourcePhase;
            return (BUILDER) this;
        }

        public BUILDER withTargetPhase(String targetPhase)
        {
            this.targetPhase = targetPhase;
            return (BUILDER) this;
        }

        public BUILDER withAffinityKey(String affinityKey)
        {
            this.affinityKey = affinityKey;
            return (BUILDER) this;
        }

        public BUILDER withIsLeafNode(boolean isLeafNode)
        {
            this.isLeafNode = isLeafNode;
            return (BUILDER) this;
        }

        public BUILDER withTransient(boolean isTransient)
        {
            this.isTransient = isTransient;
            return (BUILDER) this;
        }
    }

    public static class Builder extends BaseBuilder<Builder>
    {
        private Builder(String id)
        {
            super(id);
        }

        public Candidate build()
        {
            return new Candidate(this);
        }
    }

    /**
     * The id is fixed here and cannot be changed later; no check is made on it. For example,
     * builder("a").build() gives a non-leaf, non-transient candidate with null phases, a null
     * parent id and empty maps.
     */
    public static Builder builder(String id)
    {
        return new Builder(id);
    }
}
