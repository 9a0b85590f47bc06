/*
 * Maps each stored attribute of an archived chunk to its Solr field name and a readable label, and
 * gathers all names of each kind into shared sets while the constants are built.
 */
package com.ixsadex.apollo.archiving.solr;

import java.util.HashSet;
import java.util.Set;

/**
 * Enum with the field names as they appear in Solr.
 */
public enum Field {
    NAME("name", "name_s"),
    SIZE("size", "size_i"),
    MD5("md5", "md5_s"),
    CHUNK("chunk", "chunk_i"),
    RAWDATA("raw data", "rawdata_bin"),
    LAST_CHUNK("last chunk", "last_chunk_b"),
    ID("id", "id"),
    MODIFICATION_TIME("modification time", "modification_time_dt"),
    VERSION("version", "version_i"),
    CURR_VERSION("current version", "curr_version_i"),
    LAST_PURGED_VERSION("last purged version", "last_purged_version_i"),
    COLLECTION("collection", "collection_s"),
    INDEXING_CONTEXT("indexing context", "indexing_context_s"),
    DATASOURCE("datasource", "datasource_s"),
    ORIGIN_RAW_DOC_NAME("original raw doc name", "orig_raw_doc_name_s"),
    STATE("raw doc state", "state_i");

    String prettyName;
    String fieldName;

    /**
     * Enum constructors cannot use the enum's own static fields, which are not yet initialized
     * while constants are created, so the sets live in the nested class and are initialized on
     * first use from here.
     */
    Field(String prettyName, String fieldName) {
        this.fieldName = fieldName;
        this.prettyName = prettyName;
        Nested.allFieldNames.add(fieldName);
        Nested.allPrettyNames.add(prettyName);
    }

    static class Nested {
        static final Set<Field> requiredManifestFields = new HashSet<>();
        static final Set<String> allFieldNames = new HashSet<>();
        static final Set<String> allPrettyNames = new HashSet<>();
    }

    public static Set<Field> getRequiredManifestFields() {return Nested.requiredManifestFields; }
    /**
     * The live shared sets are returned, so a caller that changes one changes what every later
     * caller sees.
     */
    public static Set<String> getAllFieldNames() { return Nested.allFieldNames; }
    public static Set<String> getAllPrettyNames() { return Nested.allPrettyNames; }


    public String getFieldName() {
        return fieldName;
    }

    public String getPrettyName() { return prettyName; }
}
