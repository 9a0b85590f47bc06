/*
 * Collects the constants used by archiving: configuration key names built by appending suffixes to
 * CONFIG_SUBSET, their default values, document field names and a Solr delete-query template.
 */
package com.ixsadex.apollo.common;

/**
 * Every config key is prefixed with CONFIG_SUBSET. For example, CHUNK_SIZE is
 * "com.ixsadex.apollo.archive.chunk.size.bytes".
 */
public class ArchivingConstants {
    /**
     * API_PATH is built from NAME, giving "/archive".
     */
    public static final String NAME = "archive";
    public static final String API_PATH = "/" + NAME;

    /**
     *  These are the actual apollo plugin config keys and default values.
     */
    public static final String CONFIG_SUBSET = "com.ixsadex.apollo.archive";
    /**
     * Each key is CONFIG_SUBSET plus a dotted suffix, so changing CONFIG_SUBSET renames every key
     * below at once.
     */
    public static final String CHUNK_SIZE = CONFIG_SUBSET + ".chunk.size.bytes";
    public static final String ARCHIVE_SIGNALS = CONFIG_SUBSET + ".signals";
    public static final String ACCESS_KEY = CONFIG_SUBSET + ".aws.access.key";
    public static final String SECRET_KEY = CONFIG_SUBSET + ".aws.secret.key";
    public static final String AWS_REGION = CONFIG_SUBSET + ".aws.region";
    public static final String S3_BUCKET = CONFIG_SUBSET + ".aws.s3.bucket";
    public static final String DYNAMODB_TABLE = CONFIG_SUBSET + ".aws.dynamodb.table";
    public static final String DYNAMODB_LOCAL = CONFIG_SUBSET + ".aws.dynamodb.local";
    public static final String DYNAMODB_PREFIX = CONFIG_SUBSET + ".aws.dynamodb.prefix";
    public static final String SOLR_COLLECTION = CONFIG_SUBSET + ".solr.collection.name";
    public static final String MYSQL_HOST = CONFIG_SUBSET + ".mysql.host";
    public static final String MYSQL_PORT = CONFIG_SUBSET + ".mysql.port";
    public static final String MYSQL_USER = CONFIG_SUBSET + ".mysql.user";
    public static final String MYSQL_PWD = CONFIG_SUBSET + ".mysql.pwd";
    public static final String MYSQL_DATABASE = CONFIG_SUBSET + ".mysql.database";
    public static final String ARCHIVER = CONFIG_SUBSET + ".archiver.name";
    public static final String METADATA_STORE = CONFIG_SUBSET + ".metadatastore.name";
    public static final String ROOT = CONFIG_SUBSET + ".root";
    public static final String ARCHIVE_AND_READ_STRATEGY = CONFIG_SUBSET + ".and.read.strategy";
    public static final String MAX_CONNECTIONS = CONFIG_SUBSET + ".max.connections";
    public static final String KEEP_VERSIONS = CONFIG_SUBSET + ".keep.versions";
    public static final String PURGE_BATCH_SIZE = CONFIG_SUBSET + ".purge.batch";
    public static final String PURGE_THREADS_COUNT = CONFIG_SUBSET + ".purge.threads";

    public static final String READ_AFTER_FULL_ARCHIVE = "rafa";
    public static final String ARCHIVE_WHILE_READING = "awr";

    public static final String DEFAULT_ROOT = "";
    public static final String DEFAULT_DYNAMODB_PREFIX = "";
    /**
     * Defaults pair with the keys above only by naming convention, such as DEFAULT_MAX_CONNECTIONS
     * for MAX_CONNECTIONS, and nothing in this class links them.
     */
    public static final String DEFAULT_AWS_REGION = "us-west-2";
    public static final int DEFAULT_MAX_CONNECTIONS = 20;
    public static final int DEFAULT_KEEP_VERSIONS = 1;
    public static final int DEFAULT_PURGE_BATCH = 100;
    public static final int DEFAULT_PURGE_THREADS = 10;
    public static final boolean DEFAULT_ARCHIVE_SIGNALS = false;
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes (16 MiB), matching the bytes unit in CHUNK_SIZE's
     * suffix.
     */
    public static final int DEFAULT_CHUNK_SIZE = 16 * 1024 * 1024;

    /**
     * Three %s slots joined by dots, so String.format(RAW_DOCUMENT_ID_FORMAT, "a", "b", "c")
     * yields "a.b.c".
     */
    public static final String RAW_DOCUMENT_ID_FORMAT = "%s.%s.%s";
    public static final String LW_ARCHIVE_VERSION = "_lw_archiving_version";
    public static final String LW_RAW_DOC_ID= "_lw_archiving_raw_doc_id";
    /**
     * These are the two field names above plus the _i and _s suffixes. DELETE_OLDER_VERSIONS also
     * spells them out literally, so a rename must touch both places.
     */
    public static final String SOLR_LW_ARCHIVE_VERSION = "_lw_archiving_version_i";
    public static final String SOLR_LW_RAW_DOC_ID = "_lw_archiving_raw_doc_id_s";

    /**
     * Takes a raw document id and an upper version. String.format(DELETE_OLDER_VERSIONS, "x", 3)
     * gives "_lw_archiving_raw_doc_id_s:x AND _lw_archiving_version_i:[1 TO 3]", where the square
     * brackets make both ends of the range inclusive.
     */
    public static final String DELETE_OLDER_VERSIONS =
            "_lw_archiving_raw_doc_id_s:%s AND _lw_archiving_version_i:[1 TO %s]";
}
