/*
 * Pairs a StreamStart with the InputStream that holds that stream's bytes. The id, stream id,
 * fields and metadata are all read through the StreamStart, so it must be non-null before any of
 * those getters is called. The stream itself is only stored and returned here.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream;

import java.io.InputStream;
import java.util.Map;

public class RawContentStream
{
    private final InputStream inputStream;
    private final StreamStart streamStart;

    private RawContentStream(StreamStart streamStart, InputStream inputStream)
    {
        this.streamStart = streamStart;
        this.inputStream = inputStream;
    }

    public String getId()
    {
        return streamStart.getId();
    }

    public StreamStart getStart()
    {
        return streamStart;
    }

    public String getStreamId()
    {
        return streamStart.getStreamId();
    }

    public InputStream getInputStream()
    {
        return inputStream;
    }

    public Map<String, Object> getFields()
    {
        return streamStart.getFields();
    }

    public Map<String, Object> getMetadata()
    {
        return streamStart.getMetadata();
    }

    public static class Builder
    {
        /**
         * Package-private fields, so other classes in this package can read and change them before
         * build().
         */
        StreamStart contentChunkStart;
        InputStream inputStream;

        public Builder(StreamStart chunkStart, InputStream inputStream)
        {
            this.contentChunkStart = chunkStart;
            this.inputStream = inputStream;
        }

        public RawContentStream build()
        {
            return new RawContentStream(contentChunkStart, inputStream);
        }
    }

    public static Builder builder(StreamStart contentChunkStart, InputStream inputStream)
    {
        return new Builder(contentChunkStart, inputStream);
    }
}
