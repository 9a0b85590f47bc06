/*
 * Builds the JSON fragments for Solr add and delete commands and converts between maps, JSON text
 * and UTF-8 byte streams, all through one shared Gson instance from GsonFactory. An add fragment
 * embeds the serialized map directly, while a delete fragment embeds whatever JSON a SolrDelete
 * returns; both delete kinds escape backslashes and quotes in their value first. Each fragment is
 * a bare key-value pair with no enclosing braces, so a caller must join fragments into a JSON
 * object before sending.
 */
package com.ixsadex.fusion.service.helper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixsadex.fusion.service.GsonFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class FusionClientHelper {

    /**
     * Gson instances are thread-safe, so this one static copy serves every static method here.
     */
    private static final Gson gson = GsonFactory.build();

    /*
    * Methods for index & deletion
    */

    public static String prepareAddSolrDocument(Map<String, Object> document) {
        // With default serialization, a map holding id "1" yields "add": {"doc": {"id":"1"}}.
        return String.format("\"add\": {\"doc\": %s}", FusionClientHelper.mapToJson(document));
    }

    public static String prepareDeleteSolrDocument(SolrDelete solrDelete) {
        // The query is inserted without further quoting, so getQuery must return a complete JSON
        // value.
        return String.format("\"delete\": %s", solrDelete.getQuery());
    }

    /* Hack to transform query results into indexable documents */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> convertToMapDocuments(Map<String, Object> mapResponse) {
        // Expects a "response" map holding a "docs" list; a missing "response" key ends in a
        // NullPointerException, and the casts are unchecked, so a wrong element type surfaces only
        // when a caller reads it.
        Object documents = ((Map<String, Object>) mapResponse.get("response")).get("docs");
        return (List<Map<String, Object>>) documents;
    }

    public static Map<String, Object> convertResponseToMap(InputStream jsonResponse) {
        Type resultType = new TypeToken<Map<String, Object>>() {}.getType();
        // Reads the bytes as UTF-8; the stream is not closed here and stays owned by the caller.
        return gson.fromJson(new InputStreamReader(jsonResponse, StandardCharsets.UTF_8), resultType);
    }

    public static Map<String, Object> convertResponseToMap(String jsonResponse) {
        Type resultType = new TypeToken<Map<String, Object>>() {}.getType();
        return gson.fromJson(jsonResponse, resultType);
    }

    public static InputStream stringToInputStream(String string) {
        return new ByteArrayInputStream(string.getBytes(StandardCharsets.UTF_8));
    }

    public static String mapToJson(Map<String,Object> map) {
        return gson.toJson(map);
    }

    public static InputStream mapToJsonInputStream(Map<String, Object> map) {
        return stringToInputStream(gson.toJson(map));
    }

    public static InputStream collectionMapToJsonInputStream (Collection<Map<String, Object>> collection) {
        return stringToInputStream(gson.toJson(collection));
    }

    /* Escapes backslashes and quotes so the value stays inside a JSON string literal */
    private static String escapeJsonString(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: a"b\c becomes a\"b\\c.
        return value.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public interface SolrDelete {
        String getQuery();
    }

    public static class SolrDeleteById implements SolrDelete{

        private final String id;
        private SolrDeleteById(String id) {
            this.id = id;
        }

        @Override
        public String getQuery() {
            return String.format("{\"id\": \"%s\"}", escapeJsonString(id));
        }

        public static SolrDeleteById create(String id) {
            return new SolrDeleteById(id);
        }

    }

    public static class SolrDeleteByQuery implements SolrDelete {

        private String query;

        private SolrDeleteByQuery(String query) {
            this.query = query;
        }

        @Override
        public String getQuery() {
            return String.format("{\"query\": \"%s\"}", escapeJsonString(query));
        }

        public static SolrDeleteByQuery create(String query) {
            return new SolrDeleteByQuery(query);
        }
    }

}
