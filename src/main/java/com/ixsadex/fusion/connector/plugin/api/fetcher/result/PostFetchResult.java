package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

/**
 * The end of a post-fetch call. With purgeStrayItems, items of the crawl DB that the job run did
 * not see again are removed.
 */
public class PostFetchResult extends FetcherResult
{
    private boolean purgeStrayItems;

    public PostFetchResult withPurgeStrayItems()
    {
        this.purgeStrayItems = true;
        return this;
    }

    public boolean isPurgeStrayItems()
    {
        return purgeStrayItems;
    }

    @Override
    public String toString()
    {
        return "PostFetchResult{id='" + getId() + "', purgeStrayItems=" + purgeStrayItems + "}";
    }
}
