package com.ixsadex.common.models;

import java.util.HashMap;
import java.util.Map;

import org.apache.solr.client.solrj.util.ClientUtils;

/**
 * A query filter that limits search results to the documents a user may see, plus named nested
 * clauses. toString gives the filter query itself.
 */
public class SecurityFilter {

    private final String filter;
    private final Map<String, String> nestedClauses = new HashMap<>();

    public SecurityFilter(String filter) {
        this.filter = filter;
    }

    /**
     * A clause matching one field value, escaped for the Lucene query parser: fieldFilter("acl_ss",
     * "sales team") gives "acl_ss:sales\ team".
     */
    public static String fieldFilter(String field, String value) {
        return field + ":" + ClientUtils.escapeQueryChars(value);
    }

    public String getFilter() {
        return filter;
    }

    /**
     * Modifiable.
     */
    public Map<String, String> getNestedClauses() {
        return nestedClauses;
    }

    @Override
    public String toString() {
        return filter;
    }
}
