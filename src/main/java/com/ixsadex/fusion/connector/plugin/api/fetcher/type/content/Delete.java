/*
 * Carries one deletion request from a fetcher, aimed at a single id or at the items matched by a
 * field query, where matchAll sets how the query matches. Instances come only from builder(id).
 * Its with-methods fill mutable builder fields, and build() passes them to the private
 * constructor, so the built object has no setters. The getters return an empty set or map when
 * conditions or fields were never set, so callers need no null checks.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.EmittedItem;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Fields;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

/**
 * Removes an item from the crawl DB and the index. With a query (fields), it removes the items
 * whose fields match: all of them when matchAll is set, otherwise any.
 */
public class Delete implements EmittedItem, Fields
{
    private final String id;
    /**
     * Null when withConditions is never called. The builder keeps the caller's set as given, so
     * later changes to that set show in the built Delete.
     */
    private final Set<String> conditions;
    private final Map<String, Object> fields;
    /**
     * Only has meaning together with fields. withQuery sets both at once, and the flag stays false
     * if withQuery is never called.
     */
    private final boolean matchAll;

    private Delete(String id, Set<String> conditions, Map<String, Object> fields, boolean matchAll)
    {
        this.id = id;
        this.conditions = conditions;
        this.fields = fields;
        this.matchAll = matchAll;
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

    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder("Delete{");
        sb.append("id='").append(id).append('\'');
        sb.append(", conditions=").append(conditions);
        // Prints only how many fields there are, not their values, which keeps the text short for
        // large query maps. A null map prints 0.
        sb.append(", fields.size=").append(fields == null ? 0 : fields.size());
        sb.append(", matchAll=").append(matchAll);
        sb.append('}');
        return sb.toString();
    }

    public static class Builder
    {
        private final String id;
        private Set<String> conditions;
        private Map<String, Object> fields;
        private boolean matchAll;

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
         * Setting fields and matchAll in one call keeps them from being set apart. A later call
         * replaces both, and a null map reads back as empty through getFields.
         */
        public Builder withQuery(Map<String, Object> fields, boolean matchAll)
        {
            this.fields = fields;
            this.matchAll = matchAll;
            return this;
        }

        public Delete build()
        {
            return new Delete(id, conditions, fields, matchAll);
        }
    }

    public static Builder builder(String id)
    {
        return new Builder(id);
    }
}
