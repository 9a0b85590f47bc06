/*
 * Describes one node of an access control graph: id, type and optional label, two id lists giving
 * its edges in each direction, a metadata map and a leaf flag. Items come only from builder(id,
 * type). The builder copies any collection given for inbound or outbound and puts an empty list in
 * place of null, so the lists are never null. build() shares the builder's lists and metadata map
 * with the item, while copy() hands out fresh copies, which matters when one builder is reused for
 * several items.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.security;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Metadata;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.Hierarchical;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * A node of an access control graph (a user, group, folder, ...). Its outbound ids are the nodes
 * it belongs to (its parents); its inbound ids are the nodes that belong to it (its owners).
 */
public class AccessControlItem implements EmittedItem, Metadata, Hierarchical
{
    private final String id;
    private final String type;
    private final String label;
    private final List<String> inbound;
    private final List<String> outbound;
    /**
     * Unlike the other emitted items, getMetadata returns this as is, so it is null when
     * withMetadata was never called.
     */
    private final Map<String, Object> metadata;
    private final boolean isLeafNode;

    private AccessControlItem(String id, String type, String label, List<String> inbound, List<String> outbound,
                              Map<String, Object> metadata, boolean isLeafNode)
    {
        this.id = id;
        this.type = type;
        this.label = label;
        this.inbound = inbound;
        this.outbound = outbound;
        this.metadata = metadata;
        this.isLeafNode = isLeafNode;
    }

    @Override
    public String getId()
    {
        return id;
    }

    public String getType()
    {
        return type;
    }

    public Optional<String> getLabel()
    {
        // Wrapping the label lets callers handle a missing one without null checks.
        return Optional.ofNullable(label);
    }

    public List<String> getInbound()
    {
        return inbound;
    }

    public List<String> getOutbound()
    {
        return outbound;
    }

    @Override
    public Map<String, Object> getMetadata()
    {
        return metadata;
    }

    @Override
    public boolean isLeafNode()
    {
        return isLeafNode;
    }

    @Override
    public String toString()
    {
        return "AccessControlItem{id='" + id + "', type='" + type + "', inbound=" + inbound + ", outbound=" + outbound + "}";
    }

    public static class Builder
    {
        private final String id;
        private final String type;
        private String label;
        /**
         * Both lists start as empty immutable lists, so an item built without edges still has
         * non-null lists, but those lists reject additions.
         */
        private List<String> inbound = Collections.emptyList();
        private List<String> outbound = Collections.emptyList();
        private Map<String, Object> metadata;
        private boolean isLeafNode;

        private Builder(String id, String type)
        {
            this.id = id;
            this.type = type;
        }

        public Builder withLabel(String label)
        {
            this.label = label;
            return this;
        }

        public Builder withIsLeafNode(boolean isLeafNode)
        {
            this.isLeafNode = isLeafNode;
            return this;
        }

        public Builder withInbound(Collection<String> inbound)
        {
            // Copying into a new ArrayList means later changes by the caller to its own collection
            // do not reach the builder. Null becomes an empty list.
            this.inbound = inbound == null ? Collections.emptyList() : new ArrayList<>(inbound);
            return this;
        }

        public Builder withOutbound(Collection<String> outbound)
        {
            this.outbound = outbound == null ? Collections.emptyList() : new ArrayList<>(outbound);
            return this;
        }

        /**
         * The nodes this item belongs to, i.e. its outbound ids.
         */
        public Builder withParents(Collection<String> parents)
        {
            // For example, withParents(["g1", "g2"]) sets outbound to [g1, g2] and leaves inbound
            // untouched.
            return withOutbound(parents);
        }

        /**
         * The nodes that belong to this item, i.e. its inbound ids.
         */
        public Builder withOwnedBy(Collection<String> owners)
        {
            return withInbound(owners);
        }

        public Builder withMetadata(Map<String, Object> metadata)
        {
            this.metadata = metadata;
            return this;
        }

        public AccessControlItem build()
        {
            // The item gets the builder's own list and map objects, so two items built from one
            // builder share them, and a change made through one item's getters shows in the other.
            return new AccessControlItem(id, type, label, inbound, outbound, metadata, isLeafNode);
        }

        /**
         * Like {@link #build()}, with copies of the lists and metadata, so later changes to what
         * was given do not show in the item.
         */
        public EmittedItem copy()
        {
            // Copies again even though withInbound and withOutbound already copied, so items made
            // by one builder never share lists or metadata. It returns EmittedItem, so callers
            // that need the AccessControlItem getters must cast.
            return new AccessControlItem(id, type, label, new ArrayList<>(inbound), new ArrayList<>(outbound),
                metadata == null ? null : new HashMap<>(metadata), isLeafNode);
        }
    }

    public static Builder builder(String id, String type)
    {
        return new Builder(id, type);
    }
}
