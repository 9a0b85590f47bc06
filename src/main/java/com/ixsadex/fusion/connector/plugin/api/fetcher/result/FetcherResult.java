package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

import com.google.common.base.Strings;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;

/**
 * What a fetcher call (start, pre-fetch, fetch, post-fetch, stop) returns when it is done. It
 * travels with the emitted items; its id, when set, is the id of the input it answers.
 */
public abstract class FetcherResult implements EmittedItem
{
    private String id;

    @Override
    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public boolean hasId()
    {
        return !Strings.isNullOrEmpty(id);
    }

    @Override
    public String toString()
    {
        return getClass().getSimpleName() + "{id='" + id + "'}";
    }
}
