/*
 * Holds the configuration keys, defaults and fixed tuning values used by autocomplete, with each
 * key formed by appending a suffix to CONFIG_SUBSET.
 */
package com.ixsadex.apollo.common;

public class AutocompleteConstants {
    public static final String SERVICE_NAME = "autocomplete";
    /**
     * Written as a literal rather than built from SERVICE_NAME, so the two strings must be kept in
     * step by hand.
     */
    public static final String API_PATH = "/autocomplete";

    public static final String CONFIG_SUBSET = "com.ixsadex.apollo.autocomplete";

    public static final String SOLR_COLLECTION = CONFIG_SUBSET + ".solr.collection";
    public static final String DOCUMENTATION_BLOB_NAME = CONFIG_SUBSET + ".documentationBlobName";

    public static final String UI_BLOB = CONFIG_SUBSET + ".uiBlob";
    public static final String UI_BLOB_NAME = CONFIG_SUBSET + ".uiBlobName";

    /**
     * Holds the same text as SERVICE_NAME but as a separate literal, so the two can diverge.
     */
    public static final String BLOBS_PATH_PREFIX = "autocomplete";
    public static final String BLOBS_FILE_RESOURCE_PARENT_RESOURCE_PATH = "/";

    /**
     * The key ends in .ms, and its default, DEFAULT_CLEANUP_INTERVAL, is 300000 ms, which is 300
     * seconds or five minutes.
     */
    public static final String CLEANUP_INTERVAL = CONFIG_SUBSET + ".solr.cleanup.interval.ms";

    public static final String DOC_URL = CONFIG_SUBSET + ".doc.url";
    public static final String DEFAULT_COLLECTION = "system_autocomplete";
    public static final String DEFAULT_DOCUMENTATION_BLOB = "autocomplete_documentation.json";
    public static final String DEFAULT_UI_BLOB = "autocomplete_ui-panel.json";
    public static final int DEFAULT_CLEANUP_INTERVAL = 300000;
    public static final String DEFAULT_DOC_URL = "https://docs.example/autocomplete/4.2/autocomplete_documentation.json";

    public static final int MAX_EVENT_QUEUE_SIZE = 1000;
    public static final int FUSION_OBJ_ID_PRIORITY = 300;
    public static final int FUSION_OBJ_TYPE_PRIORITY = 100;
    public static final String AUTOCOMPLETE_MAX_NGRAM = "25";
    public static String AUTOCOMPLETE_SOLR_TYPE_NAME = "autocomplete";
    public static final int CANONICAL_LABEL_BOOST = 100;
}
