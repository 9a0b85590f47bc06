/*
 * A map from parsing-context key to its list of values; the second constructor copies every entry
 * of the given map.
 */
package com.ixsadex.apollo.common.archiving;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ParsingContextMetadata extends HashMap<String, List<Object>> {

    public ParsingContextMetadata() {
    }

    public ParsingContextMetadata(Map<String, List<Object>> initialMetadata) {
        super.putAll(initialMetadata);
    }
}
