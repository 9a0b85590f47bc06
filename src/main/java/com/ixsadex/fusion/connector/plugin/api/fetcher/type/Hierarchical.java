package com.ixsadex.fusion.connector.plugin.api.fetcher.type;

/**
 * An item in a tree of items; a leaf node has no children to fetch.
 */
public interface Hierarchical
{
    boolean isLeafNode();
}
