/*
 * Collects the id value of each config map, keeping their order.
 */
package com.ixsadex.apollo.resources.sub;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ConnConfigRes {

    public List<String> getConfigIds(List<Map<String, Object>> configIds) {
        // Raw cast: the ids are not checked to be Strings here, and a map without an id
        // contributes null.
        return (List) configIds
                .stream()
                .map(segment -> segment.get("id"))
                .collect(Collectors.toList());
    }
}
