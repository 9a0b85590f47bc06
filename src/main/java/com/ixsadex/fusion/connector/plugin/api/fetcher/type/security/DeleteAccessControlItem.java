/*
 * Carries one access control deletion: a target id or field query, plus flags that widen or narrow
 * what is removed. Builder methods only ever turn a flag on, and withDeleteChildrenFrom... also
 * records the depth limit for that direction. build() passes the builder to the private
 * constructor, which copies every field into final fields. The getters turn a null conditions set
 * or fields map into an empty one. toString shows only id, conditions and skipDelete.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.security;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Fields;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Removes an access control node, or the nodes matching a query, and optionally what hangs off
 * it: references to it, its children (up to a depth) or everything reachable from it, in the
 * inbound and/or outbound direction. With skipDelete the node itself stays.
 */
public class DeleteAccessControlItem implements EmittedItem, Fields
{
    private final String id;
    private final Set<String> conditions;
    private final Map<String, Object> fields;
    private final boolean matchAll;
    /**
     * The reference, children and cascade flags come in inbound and outbound pairs and are set
     * separately, so any mix of them may be on.
     */
    private final boolean deleteReferenceFromInbound;
    private final boolean deleteReferenceFromOutbound;
    private final boolean deleteChildrenFromInbound;
    private final boolean deleteChildrenFromOutbound;
    /**
     * Only has meaning when the matching children flag is true. It stays 0 unless
     * withDeleteChildrenFromInbound is called, and is stored as given with no range check.
     */
    private final int inboundDepthLimit;
    private final int outboundDepthLimit;
    private final boolean deleteInCascadeFromInbound;
    private final boolean deleteInCascadeFromOutbound;
    private final boolean skipDelete;

    /**
     * Taking the builder instead of a long argument list keeps the field mapping in one place.
     * Primitive values are copied, so later builder changes do not reach this item, but the
     * conditions set and fields map are shared references.
     */
    private DeleteAccessControlItem(Builder b)
    {
        this.id = b.id;
        this.conditions = b.conditions;
        this.fields = b.fields;
        this.matchAll = b.matchAll;
        this.deleteReferenceFromInbound = b.deleteReferenceFromInbound;
        this.deleteReferenceFromOutbound = b.deleteReferenceFromOutbound;
        this.deleteChildrenFromInbound = b.deleteChildrenFromInbound;
        this.deleteChildrenFromOutbound = b.deleteChildrenFromOutbound;
        this.inboundDepthLimit = b.inboundDepthLimit;
        this.outboundDepthLimit = b.outboundDepthLimit;
        this.deleteInCascadeFromInbound = b.deleteInCascadeFromInbound;
        this.deleteInCascadeFromOutbound = b.deleteInCascadeFromOutbound;
        this.skipDelete = b.skipDelete;
    }

    @Override
    public String getId()
    {
        return id;
    }

    public Set<String> getConditions()
    {
        return conditions == null ? Collections.emptySet() : conditions;
    }

    @Override
    public Map<String, Object> getFields()
    {
        return fields == null ? Collections.emptyMap() : fields;
    }

    public boolean isMatchAll()
    {
        return matchAll;
    }

    public boolean isDeleteReferenceFromInbound()
    {
        return deleteReferenceFromInbound;
    }

    public boolean isDeleteReferenceFromOutbound()
    {
        return deleteReferenceFromOutbound;
    }

    public boolean isDeleteChildrenFromInbound()
    {
        return deleteChildrenFromInbound;
    }

    public boolean isDeleteChildrenFromOutbound()
    {
        return deleteChildrenFromOutbound;
    }

    public int getInboundDepthLimit()
    {
        return inboundDepthLimit;
    }

    public int getOutboundDepthLimit()
    {
        return outboundDepthLimit;
    }

    public boolean isDeleteInCascadeFromInbound()
    {
        return deleteInCascadeFromInbound;
    }

    public boolean isDeleteInCascadeFromOutbound()
    {
        return deleteInCascadeFromOutbound;
    }

    public boolean isSkipDelete()
    {
        return skipDelete;
    }

    @Override
    public String toString()
    {
        return "DeleteAccessControlItem{id='" + id + "', conditions=" + conditions + ", skipDelete=" + skipDelete + "}";
    }

    public static class Builder
    {
        private final String id;
        private Set<String> conditions;
        private Map<String, Object> fields;
        private boolean matchAll;
        private boolean deleteReferenceFromInbound;
        private boolean deleteReferenceFromOutbound;
        private boolean deleteChildrenFromInbound;
        private boolean deleteChildrenFromOutbound;
        private int inboundDepthLimit;
        private int outboundDepthLimit;
        private boolean deleteInCascadeFromInbound;
        private boolean deleteInCascadeFromOutbound;
        private boolean skipDelete;

        private Builder(String id)
        {
            this.id = id;
        }

        public Builder withConditions(Set<String> conditions)
        {
            this.conditions = conditions;
            return this;
        }

        /**
         * Sets fields and matchAll together, so a later call replaces both.
         */
        public Builder withQuery(Map<String, Object> fields, boolean matchAll)
        {
            this.fields = fields;
            this.matchAll = matchAll;
            return this;
        }

        /**
         * None of the flag setters takes an argument, so once a flag is set on a builder it cannot
         * be cleared again.
         */
        public Builder withDeleteReferenceFromInbound()
        {
            this.deleteReferenceFromInbound = true;
            return this;
        }

        public Builder withDeleteReferenceFromOutbound()
        {
            this.deleteReferenceFromOutbound = true;
            return this;
        }

        /**
         * For example, withDeleteChildrenFromInbound(2) sets the flag and inboundDepthLimit to 2.
         * Calling it again with 5 leaves the flag set and changes the limit to 5.
         */
        public Builder withDeleteChildrenFromInbound(int depthLimit)
        {
            this.deleteChildrenFromInbound = true;
            this.inboundDepthLimit = depthLimit;
            return this;
        }

        public Builder withDeleteChildrenFromOutbound(int depthLimit)
        {
            this.deleteChildrenFromOutbound = true;
            this.outboundDepthLimit = depthLimit;
            return this;
        }

        /**
         * Cascade is separate from the children flag and sets no depth limit. outboundDepthLimit
         * and inboundDepthLimit keep their values from any children call, or 0.
         */
        public Builder withDeleteInCascadeFromInbound()
        {
            this.deleteInCascadeFromInbound = true;
            return this;
        }

        public Builder withDeleteInCascadeFromOutbound()
        {
            this.deleteInCascadeFromOutbound = true;
            return this;
        }

        public Builder withSkipDeleteItem()
        {
            this.skipDelete = true;
            return this;
        }

        /**
         * Can be called more than once; each call makes a new item from the builder's current
         * values.
         */
        public DeleteAccessControlItem build()
        {
            return new DeleteAccessControlItem(this);
        }
    }

    public static Builder builder(String id)
    {
        return new Builder(id);
    }
}
