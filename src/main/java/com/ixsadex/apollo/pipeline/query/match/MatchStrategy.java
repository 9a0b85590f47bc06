package com.ixsadex.apollo.pipeline.query.match;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Each strategy is written to and read from JSON as its lowercase name through toString, for
 * example PHRASE as "phrase".
 */
public enum MatchStrategy {
    /**
     * The query must be equal to one of the query expressions for it to match.
     */
    EXACT,
    /**
     * The query must contain one of the query expressions, at the start of a term, for it to match.
     */
    PHRASE,
    /**
     * The query expression is treated as a regex, the query must match for it to match.
     */
    REGEX,
    /**
     * The query must contain the terms in the query expressions
     */
    MATCH;

    /**
     * Get the MatchStrategy form the JSON string representation in a case insensitive way
     *
     * @param jsonForm JSON spelling of a MatchStrategy
     * @return the MatchStrategy corresponding to the JSON spelling
     */
    @JsonCreator
    public static MatchStrategy forValue(String jsonForm) {
        for (MatchStrategy ms : MatchStrategy.values()) {
            // This compares against the lowercase name while ignoring case, so "REGEX", "Regex"
            // and "regex" all give REGEX. A null input never matches and falls through.
            if (ms.toString().equalsIgnoreCase(jsonForm)) {
                return ms;
            }
        }
        // Both unknown spellings and null end here.
        throw new IllegalArgumentException("Unknown MatchStrategy type: " + jsonForm);
    }

    @JsonValue
    @Override
    public String toString() {
        // For example, MATCH becomes "match". forValue accepts this same spelling, so values
        // survive a round trip through JSON.
        return super.toString().toLowerCase();
    }

}
