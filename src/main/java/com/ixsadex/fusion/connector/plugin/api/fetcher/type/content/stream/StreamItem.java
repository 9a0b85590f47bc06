/*
 * Marks emitted items that belong to a stream identified by stream id.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.stream;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;

public interface StreamItem extends EmittedItem
{
    String getStreamId();
}
