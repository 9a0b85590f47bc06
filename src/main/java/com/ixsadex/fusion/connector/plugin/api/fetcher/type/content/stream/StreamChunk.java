/*
 * Carries a byte block plus its stream id and sequence number, built through Builder, where the
 * number is optional and defaults to 0. The byte array is kept by reference, so changing it after
 * build changes the chunk's content.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream;

/**
 * Chunk of a data from a streamable source.  Typically sent as an individual message.  Includes an arbitrary
 * block of bytes, the stream context of this chunk, and a sequence number on the stream.
 */
public class StreamChunk implements StreamItem
{
    private final byte[] bytes;
    private final long number;
    private final String streamId;

    private StreamChunk(String streamId, byte[] bytes, long number)
    {
        this.streamId = streamId;
        this.bytes = bytes;
        this.number = number;
    }

    public byte[] getBytes()
    {
        return bytes;
    }

    public long getNumber()
    {
        return number;
    }

    @Override
    public String getStreamId()
    {
        return streamId;
    }

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("StreamChunk{");
        // Only the array length is logged, never the bytes themselves.
        sb.append("bytes.length=").append(bytes.length);
        sb.append(", number=").append(number);
        sb.append(", streamId='").append(streamId).append('\'');
        sb.append('}');
        return sb.toString();
    }

    @Override
    public String getId()
    {
        // The stream id doubles as the item id, so all chunks of one stream share an id and only
        // getNumber tells them apart.
        return streamId;
    }


    public static class Builder
    {
        private byte[] bytes;
        private long number;
        private String streamId;

        public Builder(String streamId, byte[] bytes)
        {
            this.streamId = streamId;
            this.bytes = bytes;
        }

        /**
         * Nothing here assigns or checks the sequence; unless this is called, the chunk gets
         * number 0.
         */
        public Builder withNumber(long number)
        {
            this.number = number;
            return this;
        }

        public StreamChunk build()
        {
            return new StreamChunk(streamId, bytes, number);
        }
    }

    public static Builder builder(String id, byte[] bytes)
    {
        return new Builder(id, bytes);
    }
}
