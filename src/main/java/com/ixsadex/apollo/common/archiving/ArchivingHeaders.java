/*
 * Holds the header names used for raw-document archiving fields, and converts between
 * parsing-context header names and bare keys by adding or stripping one shared prefix.
 */
package com.ixsadex.apollo.common.archiving;

public class ArchivingHeaders {

    public static final String RAW_DOCUMENT_ID = "fusion-rda-id";
    public static final String RAW_DOCUMENT_COLLECTION_ID = "fusion-rda-col-id";
    public static final String RAW_DOCUMENT_PARSER_ID = "fusion-rda-parser-id";
    public static final String RAW_DOCUMENT_INDEXING_PIPELINE_ID = "fusion-rda-ip-id";
    public static final String RAW_DOCUMENT_VERSION = "fusion-rda-version";


    public static final String RAW_DOCUMENT_LAST_PURGED_VERSION = "fusion-rda-last-purged-version";
    public static final String NO_ARCHIVING = "fusion-rda-no-archiving";


    public static final String RAW_DOCUMENT_PARSING_CONTEXT_PREFIX = "fusion-rda-pc-";

    /**
     * Returns the part after the parsing-context prefix, e.g. "fusion-rda-pc-lang" gives "lang"; a
     * name without the prefix throws IllegalArgumentException, so callers filter on the prefix
     * first.
     */
    public static String stripPrefix(String headerName) {
        if(headerName.startsWith(RAW_DOCUMENT_PARSING_CONTEXT_PREFIX)) {
            return headerName.substring(RAW_DOCUMENT_PARSING_CONTEXT_PREFIX.length());
        } else {
            throw new IllegalArgumentException("Invalid raw document parsing context header name: " + headerName);
        }
    }

    /**
     * Idempotent: a key that already carries the prefix comes back unchanged, so applying it twice
     * never doubles the prefix.
     */
    public static String addPrefix(String key){
        if(key.startsWith(RAW_DOCUMENT_PARSING_CONTEXT_PREFIX)) {
            return key;
        }
        return  RAW_DOCUMENT_PARSING_CONTEXT_PREFIX + key;
    }
}
