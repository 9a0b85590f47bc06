/*
 * Declares how keyed strings, string lists and multivalued maps are appended to a response of type
 * T.
 */
package com.ixsadex.apollo.solr.response;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Represents a generic appendable Solr response object
 */
public interface AppendableResponse<T> {
    String FUSION_NODE = "fusion";
    void appendString(String key, String str);
    void appendStringList(String key, List<String> strs);
    void appendMultiMap(String key, MultivaluedMap<String, String> map);

    /**
     * Gives back the wrapped response object.
     */
    T getUnderlyingObject();
}
