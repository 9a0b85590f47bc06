/*
 * Immutable checkpoint built through Checkpoint.builder(id); every field except the id is optional
 * and stays null if its with-method is never called. At build, the builder hands its values to the
 * private constructor, which keeps the metadata map by reference. The phases and block id are
 * carried as given; nothing here checks them or relates them to each other.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;

import java.util.Collections;
import java.util.Map;

/**
 * State a fetcher saves in the crawl DB (in its metadata) to resume from in the next job run,
 * e.g. a change token.
 */
public class Checkpoint implements EmittedItem, Metadata
{
    private final String id;
    private final String parentId;
    private final String sourcePhase;
    private final String targetPhase;
    private final String blockId;
    private final Map<String, Object> metadata;

    /**
     * Private, so a checkpoint can only come from a Builder.
     */
    private Checkpoint(Builder b)
    {
        this.id = b.id;
        this.parentId = b.parentId;
        this.sourcePhase = b.sourcePhase;
        this.targetPhase = b.targetPhase;
        this.blockId = b.blockId;
        this.metadata = b.metadata;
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

    public String getSourcePhase()
    {
        return sourcePhase;
    }

    public String getTargetPhase()
    {
        return targetPhase;
    }

    public String getBlockId()
    {
        return blockId;
    }

    @Override
    public Map<String, Object> getMetadata()
    {
        // Null metadata reads as an empty map, so hasMetadata is false for a checkpoint built
        // without withMetadata.
        return metadata == null ? Collections.emptyMap() : metadata;
    }

    @Override
    public String toString()
    {
        // The phases and metadata are left out of the string.
        return "Checkpoint{id='" + id + "', parentId='" + parentId + "', blockId='" + blockId + "'}";
    }

    public static class Builder
    {
        private final String id;
        private String parentId;
        private String sourcePhase;
        private String targetPhase;
        private String blockId;
        private Map<String, Object> metadata;

        private Builder(String id)
        {
            this.id = id;
        }

        public Builder withParentId(String parentId)
        {
            this.parentId = parentId;
            return this;
        }

        public Builder withSourcePhase(String sourcePhase)
        {
            this.sourcePhase = sourcePhase;
            return this;
        }

        public Builder withTargetPhase(String targetPhase)
        {
            this.targetPhase = targetPhase;
            return this;
        }

        public Builder withBlockId(String blockId)
        {
            this.blockId = blockId;
            return this;
        }

        public Builder withMetadata(Map<String, Object> metadata)
        {
            this.metadata = metadata;
            return this;
        }

        /**
         * build can be called more than once; each call makes a new Checkpoint from the builder's
         * current values, and all of them share the same metadata map.
         */
        public Checkpoint build()
        {
            return new Checkpoint(this);
        }
    }

    /**
     * The id is the only value required up front.
     */
    public static Builder builder(String id)
    {
        return new Builder(id);
    }
}
