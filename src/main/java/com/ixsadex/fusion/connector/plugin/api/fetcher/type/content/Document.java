/*
 * Holds one fetched document: its id, optional parent and canonical ids, the field map for
 * indexing and a separate metadata map. Documents come from builder(id). The generic BaseBuilder
 * holds the values, and its with-methods return the concrete builder type through an unchecked
 * cast, so a chain of calls can still end in Builder.build(). Both maps are stored as given, and
 * the getters return empty maps when none was set.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Fields;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;

import java.util.Collections;
import java.util.Map;

/**
 * A fetched item whose fields go to the index pipeline.
 */
public class Document implements EmittedItem, Fields, Metadata
{
    private final String id;
    private final String parentId;
    private final String canonicalId;
    private final Map<String, Object> fields;
    private final Map<String, Object> metadata;

    private Document(String id, String parentId, String canonicalId, Map<String, Object> fields, Map<String, Object> metadata)
    {
        this.id = id;
        this.parentId = parentId;
        this.canonicalId = canonicalId;
        this.fields = fields;
        this.metadata = metadata;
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

    public String getCanonicalId()
    {
        return canonicalId;
    }

    @Override
    public Map<String, Object> getFields()
    {
        return fields == null ? Collections.emptyMap() : fields;
    }

    @Override
    public Map<String, Object> getMetadata()
    {
        return metadata == null ? Collections.emptyMap() : metadata;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("Document{");
        sb.append("id='").append(id).append('\'');
        sb.append(", parentId='").append(parentId).append('\'');
        // Shows the field count rather than the field values, and leaves canonicalId and metadata
        // out of the text.
        sb.append(", fields.size=").append(fields == null ? 0 : fields.size());
        sb.append('}');
        return sb.toString();
    }

    /**
     * BUILDER is the concrete subclass type. Each with-method casts this to BUILDER, which holds
     * only while a subclass passes itself as BUILDER, as Builder does, or callers would get a
     * ClassCastException in the chain.
     */
    private static class BaseBuilder<BUILDER>
    {
        protected final String id;
        protected String parentId;
        protected String canonicalId;
        protected Map<String, Object> fields;
        protected Map<String, Object> metadata;

        protected BaseBuilder(String id)
        {
            this.id = id;
        }

        public BUILDER withParentId(String parentId)
        {
            this.parentId = parentId;
            return (BUILDER) this;
        }

        public BUILDER withCanonicalId(String canonicalId)
        {
            this.canonicalId = canonicalId;
            return (BUILDER) this;
        }

        /**
         * Stores the map reference, so changes the caller makes after build() also show in the
         * Document.
         */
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

        /**
         * Protected, so only subclasses decide when the Document is made; Builder.build() is the
         * public way in.
         */
        protected Document create()
        {
            return new Document(id, parentId, canonicalId, fields, metadata);
        }
    }

    public static class Builder extends BaseBuilder<Builder>
    {
        private Builder(String id)
        {
            super(id);
        }

        public Document build()
        {
            return create();
        }
    }

    public static Builder builder(String id)
    {
        return new Builder(id);
    }
}
