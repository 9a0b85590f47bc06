/*
 * Immutable content item that pairs an id with a supplier of the raw stream, plus optional fields
 * and metadata. The builder takes the id and the supplier up front and the two maps through
 * with-calls. build passes all four values to the private constructor, which stores them by
 * reference.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Fields;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Raw content of an item (e.g. a file's bytes). The controller reads it from the supplier, which
 * may be called again when a retry needs the content anew, and streams or parses it.
 */
public class Content implements EmittedItem, Fields, Metadata
{
    private final String id;
    /**
     * Kept as a supplier rather than a stream; nothing in this class calls it, so no stream is
     * opened until a reader calls get.
     */
    private final Supplier<InputStream> inputStreamSupplier;
    private final Map<String, Object> fields;
    private final Map<String, Object> metadata;

    private Content(String id, Supplier<InputStream> inputStreamSupplier, Map<String, Object> fields, Map<String, Object> metadata)
    {
        this.id = id;
        this.inputStreamSupplier = inputStreamSupplier;
        this.fields = fields;
        this.metadata = metadata;
    }

    @Override
    public String getId()
    {
        return id;
    }

    public Supplier<InputStream> getInputStreamSupplier()
    {
        return inputStreamSupplier;
    }

    @Override
    public Map<String, Object> getFields()
    {
        // Null fields read as an empty map, so hasFields is false when withFields was not called.
        return fields == null ? Collections.emptyMap() : fields;
    }

    @Override
    public Map<String, Object> getMetadata()
    {
        // Metadata follows the same null rule as fields.
        return metadata == null ? Collections.emptyMap() : metadata;
    }

    @Override
    public String toString()
    {
        // Counts the fields instead of printing them and never touches the supplier, so logging a
        // Content opens no stream; null fields show as size 0.
        return "Content{id='" + id + "', fields.size=" + (fields == null ? 0 : fields.size()) + "}";
    }

    public static class Builder
    {
        private final String id;
        private final Supplier<InputStream> inputStreamSupplier;
        private Map<String, Object> fields;
        private Map<String, Object> metadata;

        private Builder(String id, Supplier<InputStream> inputStreamSupplier)
        {
            this.id = id;
            this.inputStreamSupplier = inputStreamSupplier;
        }

        public Builder withFields(Map<String, Object> fields)
        {
            this.fields = fields;
            return this;
        }

        public Builder withMetadata(Map<String, Object> metadata)
        {
            this.metadata = metadata;
            return this;
        }

        public Content build()
        {
            return new Content(id, inputStreamSupplier, fields, metadata);
        }
    }

    /**
     * The builder's signature requires both the id and the supplier; fields and metadata stay null
     * unless set.
     */
    public static Builder builder(String id, Supplier<InputStream> inputStreamSupplier)
    {
        return new Builder(id, inputStreamSupplier);
    }
}
