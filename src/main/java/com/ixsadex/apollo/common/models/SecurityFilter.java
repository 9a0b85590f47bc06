/*
 * JSON-mapped holder of a filter string plus named nested clauses. The Jackson creator turns a
 * missing nestedClauses into an empty map, while the one-argument constructor starts with a fresh
 * HashMap.
 */
package com.ixsadex.apollo.common.models;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

public class SecurityFilter {

    private String filter;
    private Map<String, String> nestedClauses = new HashMap<String, String>();

    public SecurityFilter(String filter) {
        this.filter = filter;
    }

    @JsonCreator
    public SecurityFilter(@JsonProperty("filter") String filter, @JsonProperty("nestedClauses") Map<String, String> nestedClauses) {
        this.filter = filter;
        // A provided map is kept by reference, not copied. Collections.emptyMap() is immutable, so
        // without a setNestedClauses call, puts through getNestedClauses fail on that map but
        // succeed on the HashMap.
        if (nestedClauses != null) {
            this.nestedClauses = nestedClauses;
        } else {
            this.nestedClauses = Collections.emptyMap();
        }
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Map<String, String> getNestedClauses() {
        return nestedClauses;
    }

    public void setNestedClauses(Map<String, String> nestedClauses) {
        this.nestedClauses = nestedClauses;
    }

    /**
     * Calls nestedClauses.toString() directly, so a null passed to setNestedClauses makes this
     * throw.
     */
    public String toString() {
        return "SecurityFilter{"+
                "filter=" + filter +
                ", nestedClauses="+ nestedClauses.toString() +
                '}';
    }
}
