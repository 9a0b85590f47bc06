/*
 * Closes a stream with totals: the number of items and the number of bytes sent on it. Both counts
 * default to 0 unless the builder sets them, and this class computes neither itself. As with
 * StreamChunk, getId returns the stream id.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream;

public class StreamStop implements StreamItem
{
    private final String streamId;
    private final long itemCount;
    private final long byteCount;

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("StreamStop{");
        sb.append("streamId='").append(streamId).append('\'');
        sb.append(", itemCount=").append(itemCount);
        sb.append(", byteCount=").append(byteCount);
        sb.append('}');
        return sb.toString();
    }

    private StreamStop(String streamId, long itemCount, long byteCount)
    {
        this.streamId = streamId;
        this.itemCount = itemCount;
        this.byteCount = byteCount;
    }

    @Override
    public String getStreamId()
    {
        return streamId;
    }


    public long getItemCount()
    {
        return itemCount;
    }


    public long getByteCount()
    {
        return byteCount;
    }

    @Override
    public String getId()
    {
        return streamId;
    }

    public static class Builder
    {
        private final String streamId;
        private long itemCount;
        private long byteCount;

        public Builder(String streamId)
        {
            this.streamId = streamId;
        }

        public StreamStop build()
        {
            // Uses whatever counts are set at call time, so a count set after build() does not
            // reach that instance.
            return new StreamStop(streamId, itemCount, byteCount);
        }

        public Builder withItemCount(long itemCount)
        {
            this.itemCount = itemCount;
            return this;
        }

        public Builder withByteCount(long byteCount)
        {
            this.byteCount = byteCount;
            return this;
        }
    }

    public static Builder builder(String streamId)
    {
        return new Builder(streamId);
    }
}
