/*
 * Opens a stream, carrying an item id that is separate from the stream id, plus metadata and field
 * maps describing the stream's content. Unlike StreamChunk and StreamStop, whose getId returns the
 * stream id, this type returns its own id. Builder fixes both ids at construction and optionally
 * sets the maps.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;

import java.util.Map;

public class StreamStart implements StreamItem, Metadata
{
    private final String streamId;
    private final Map<String, Object> metadata;
    private final Map<String, Object> fields;
    private final String id;

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("StreamStart{");
        // Only the two ids are logged; the maps are left out.
        sb.append("id='").append(id).append('\'');
        sb.append("streamId='").append(streamId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    private StreamStart(String id, String streamId, Map<String, Object> metadata, Map<String, Object> fields)
    {
        this.id = id;
        this.streamId = streamId;
        this.metadata = metadata;
        this.fields = fields;
    }

    @Override
    public String getId()
    {
        return id;
    }

    @Override
    public String getStreamId()
    {
        return streamId;
    }

    @Override
    public Map<String, Object> getMetadata()
    {
        // Returns null when no metadata was set; no empty-map default is applied here.
        return metadata;
    }

    public Map<String, Object> getFields()
    {
        return fields;
    }

    public static class Builder
    {
        private final String id;
        private Map<String, Object> metadata;
        private Map<String, Object> fields;
        private String streamId;

        public Builder(String id, String streamId)
        {
            this.id = id;
            this.streamId = streamId;
        }

        public Builder withMetadata(Map<String, Object> metadata)
        {
            this.metadata = metadata;
            return this;
        }

        public Builder withFields(Map<String, Object> fields)
        {
            this.fields = fields;
            return this;
        }

        public StreamStart build()
        {
            // Maps are passed as held, so the built object shares them with the builder and the
            // caller.
            return new StreamStart(id, streamId, metadata, fields);
        }
    }

    public static Builder builder(String id, String streamId)
    {
        return new Builder(id, streamId);
    }
}
