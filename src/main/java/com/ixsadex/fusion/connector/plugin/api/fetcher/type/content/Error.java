/*
 * Pairs an item id with text saying why fetching it failed. It is created through
 * builder(id).withError(...).build() and holds no other state.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;

/**
 * Reports that fetching an item failed, with the error text kept in the crawl DB.
 */
public class Error implements EmittedItem
{
    private final String id;
    private final String error;

    private Error(String id, String error)
    {
        this.id = id;
        this.error = error;
    }

    @Override
    public String getId()
    {
        return id;
    }

    public String getError()
    {
        return error;
    }

    @Override
    public String toString()
    {
        return "Error{id='" + id + "', error='" + error + "'}";
    }

    public static class Builder
    {
        private final String id;
        /**
         * Stays null if withError is never called, and getError and toString then show null.
         */
        private String error;

        private Builder(String id)
        {
            this.id = id;
        }

        /**
         * A second call replaces the earlier text, so only the last one is kept.
         */
        public Builder withError(String error)
        {
            this.error = error;
            return this;
        }

        public Error build()
        {
            return new Error(id, error);
        }
    }

    public static Builder builder(String id)
    {
        return new Builder(id);
    }
}
