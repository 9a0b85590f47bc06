/*
 * Collects shared constants for datasource configuration: property keys, display titles and
 * descriptions, default values, category names and group labels. Being declared on an interface,
 * every field is implicitly public static final and the nested enum is implicitly static.
 */
package com.ixsadex.connectors.models;

public interface DataSourceConstants {
  /**
   * TITLE_FOR and DESC_FOR constants come in pairs, a short label and a longer explanation of the
   * same setting.
   */
  String TITLE_FOR_VERIFY_ACCESS = "Validate access";
  String DESC_FOR_VERIFY_ACCESS = "Set to true to require successful connection to the filesystem before saving this datasource.";
  String TITLE_FOR_DATASOURCE_ID = "Datasource ID";
  String DESCRIPTION_FOR_DATASOURCE_ID = "Unique name for this datasource.";
  String TITLE_FOR_CONNECTOR_TYPE = "Connector Type";
  String DESCRIPTION_FOR_CONNECTOR_TYPE = "Connector Type.";
  String TITLE_FOR_DS_TYPE = "Datasource Type";
  String DESC_FOR_DS_TYPE = "Datasource type supported by the selected connector type.";
  String TITLE_FOR_PIPELINE_ID = "Pipeline ID";
  String DESC_FOR_PIPELINE_ID = "Name of an existing index pipeline for processing documents.";
  String TITLE_FOR_PARSER_CONFIG_ID = "Parser";
  String DESC_FOR_PARSER_CONFIG_ID = "Parser used when parsing raw content. Retry parsing " +
      "setting is available under crawl performance (advance setting)";
  /**
   * A DEF_FOR constant holds the default value for the setting its name pairs with, here the
   * parser id.
   */
  String DEF_FOR_PARSER_CONFIG_ID = "_system";
  String TITLE_FOR_DS_DESC = "Description";
  String DESC_FOR_DS_DESC = "Optional description for this datasource.";
  String TITLE_FOR_CATEGORY = "Category";
  String TITLE_FOR_TYPE_DESC = "Type Description";
  String TITLE_FOR_PROPERTIES = "Properties";
  String DESC_FOR_PROPERTIES = "Datasource configuration properties";
  String TITLE_FOR_COLLECTION = "Collection";
  String DESC_FOR_COLLECTION = "Collection documents will be indexed to.";
  String TITLE_FOR_INITIAL_FIELD_MAPPING = "Initial field mapping";
  String DESC_FOR_INITIAL_FIELD_MAPPING = "Provides mapping of fields before documents are sent to an index pipeline.";
  String TITLE_FOR_CONNECTOR_DB = "Connector DB";
  String DESC_FOR_CONNECTOR_DB = "Type and properties for a ConnectorDB implementation to use with this datasource.";
  String TITLE_FOR_CONNECTOR_DB_TYPE = "Implementation Class Name";
  String DESC_FOR_CONNECTOR_DB_TYPE = "Fully qualified class name of ConnectorDb implementation.";
  String TITLE_FOR_DB_INLINKS = "Process Inlinks?";
  String DESC_FOR_DB_INLINKS = "Keep track of incoming links. This negatively impacts performance and size of DB.";
  /**
   * Defaults are Boolean objects, not primitives, so they can go where an Object or a nullable
   * value is expected.
   */
  Boolean DEF_FOR_DB_INLINKS = Boolean.FALSE;
  /**
   * Minimum lengths for the ID, connector type, datasource type, pipeline ID and DB type settings,
   * each set to one character.
   */
  int MIN_LENGTH_FOR_ID = 1;
  int MIN_LENGTH_FOR_CONNECTOR_TYPE = 1;
  int MIN_LENGTH_FOR_DS_TYPE = 1;
  int MIN_LENGTH_FOR_PIPELINE_ID = 1;
  int MIN_LENGTH_FOR_DB_TYPE = 1;
  /**
   * A fully qualified class name kept as text, so this interface needs no compile-time dependency
   * on that class.
   */
  String DEF_FOR_DB_TYPE = "com.ixsadex.connectors.db.impl.MapDbConnectorDb";
  String TITLE_FOR_DB_ALIASES = "Process Aliases?";
  String DESC_FOR_DB_ALIASES = "Keep track of original URI-s that resolved to the current URI. This negatively impacts performance and size of DB.";
  String TITLE_FOR_DB_INV_ALIASES = "Process Inverted Aliases?";
  String DESC_FOR_DB_INV_ALIASES = "Keep track of target URI-s that the current URI resolves to. This negatively impacts performance and size of DB.";
  Boolean DEF_FOR_DB_INV_ALIASES = Boolean.FALSE;
  String TITLE_FOR_CRAWL_BOUNDS_MAX_CRAWL_DEPTH = "Max crawl depth";
  String DESC_FOR_CRAWL_BOUNDS_MAX_CRAWL_DEPTH = "Number of levels in a directory or site tree to descend for documents.";
  String TITLE_FOR_CRAWL_BOUNDS = "Crawl bounds";
  String DESC_FOR_CRAWL_BOUNDS = "Limits the crawl to a specific directory sub-tree, hostname or domain.";
  String TITLE_FOR_INC_PATHS = "Inclusive regexes";
  String DESC_FOR_INC_PATHS = "Regular expressions for URI patterns to include. " +
      "This will limit this datasource to only URIs that match the regular expression.";
  String TITLE_FOR_EXCLUDE_PATHS = "Exclusive regexes";
  String DESC_FOR_EXCLUDE_PATHS = "Regular expressions for URI patterns to exclude. " +
      "This will limit this datasource to only URIs that do not match the regular expression.";
  String TITLE_FOR_COMMIT_ON_FINISH = "Solr commit on finish";
  String DESC_FOR_COMMIT_ON_FINISH = "Set to true for a request to be sent to Solr after " +
      "the last batch has been fetched to commit the documents to the index.";
  /**
   * These are key names under which credentials are looked up, not credential values.
   */
  String CONSUMER_KEY = "consumer_key";
  String CONSUMER_SECRET = "consumer_secret";
  String ACCESS_TOKEN = "access_token";
  String TOKEN_SECRET = "token_secret";
  String SLEEP_AMOUNT = "sleep";
  int DEFAULT_SLEEP = 10000;
  /**
   * Prefix text, properties followed by a dot, that marks a key as belonging to the properties
   * map.
   */
  String PROPERTIES_PREFIX = "properties.";
  /**
   * Matches a whole string of one or more ASCII letters, digits, underscores or hyphens; anchors
   * at both ends stop a partial match from passing.
   */
  String ID_PATTERN = "^[a-zA-Z0-9_-]+$";
  /**
   * Suffix text for temporary datasource ids.
   */
  String TMP_DS_SUFFIX = "_samplelw_tmp";
  long DEFAULT_MAX_DOCS = -1L;

  // consts for model fields
  String DATASOURCES = "datasources";
  /**
   * Field names as they appear in the datasource model.
   */
  String COLLECTION_IDS = "collectionIds";
  String PROPERTIES = "properties";
  String CATEGORY = "category";
  /**
   * Category values are display text with spaces and capitals, unlike the lower-case keys around
   * them.
   */
  String CATEGORY_FS = "Filesystem";
  String CATEGORY_DB = "Database";
  String CATEGORY_REPO = "Repository";
  String CATEGORY_HADOOP = "Hadoop cluster";
  String CATEGORY_WEB = "Web";
  String CATEGORY_PUSH = "Push content";
  String CATEGORY_TWITTER = "Twitter";
  String CATEGORY_SCRIPT = "Script";
  String CATEGORY_SOCIAL = "Social";
  String CATEGORY_LOGGING = "Logging";
  String NAME = "name";
  String TITLE = "title";
  String TYPE_DESCRIPTION = "type_description";
  String URL = "url";
  String EXCLUDE_PATHS = "exclude_paths";
  String INCLUDE_PATHS = "include_paths";
  String INCLUDE_EXTENSIONS = "include_extensions";
  String CRAWL_BOUNDS = "bounds";
  /**
   * Constant names are lower case, so name() returns the same text a lower-case bounds value would
   * hold.
   */
  enum Bounds {tree, host, domain, none}
  String MAX_BYTES = "max_bytes";
  String MAX_THREADS = "max_threads";
  String INDEX_DIRECTORIES = "index_directories";
  String REMOVE_OLD_DOCS = "remove_old_docs";
  String MAX_DOCS = "max_docs";
  String CRAWL_DEPTH = "crawl_depth";
  String DESCRIPTION = "description";
  /**
   * DS_TYPE and DB_TYPE below share the value "type", so the key alone does not say which of them
   * is meant; the context has to.
   */
  String DS_TYPE = "type";
  String CONNECTOR_TYPE = "connector";
  String COLLECTION = "collection";
  String INITIAL_MAPPING = "initial_mapping";
  String ID = "id";
  String PATH = "path";
  String USERNAME = "username";
  String PASSWORD = "password";
  String WINDOWSDOMAIN = "windows_domain";
  String AUTHENTICATION = "auth";
  String PROXY_HOST = "proxy_host";
  String PROXY_PORT = "proxy_port";
  String PROXY_USERNAME = "proxy_username";
  String PROXY_PASSWORD = "proxy_password";
  String COMMIT_ON_FINISH = "commit_on_finish";
  String VERIFY_ACCESS = "verify_access";

  // system and connectors specific properties
  String FS_CRAWL_HOME = "filesystem.crawl.home";
  /**
   * Keys for system-wide and connector-specific crawl properties.
   */
  String IGNORE_ROBOTS = "ignore_robots";
  String FOLLOW_LINKS = "follow_links";
  String ADD_FAILED_DOCS = "add_failed_docs";
  String ENABLE_SECURITY_TRIMMING = "enable_security_trimming";
  String MAX_RETRIES = "max_retries";
  String PIPELINE = "pipeline";
  String PARSER_ID = "parserId";
  String DB = "db";
  String DB_TYPE = "type";
  String DB_INLINKS = "inlinks";
  String DB_ALIASES = "aliases";
  String DB_INV_ALIASES = "inv_aliases";
  String BATCH_ID = "batch_id";

  // UI grouping
  String LIMIT_DOCUMENTS_GROUP = "Limit Documents";
  /**
   * Group labels used to sort settings into sections for display.
   */
  String CRAWL_PERFORMANCE_GROUP = "Crawl Performance";
  String SECURITY_TRIMMING_GROUP = "Security Trimming";
  String LINK_DISCOVERY_GROUP = "Link Discovery";
  String CRAWL_HISTORY_GROUP = "Crawl History";
  String KERBEROS_AUTHENTICATION = "Kerberos Authentication";
  String FIELD_MAPPING_GROUP = "Field Mapping";
  String AUTHENTICATION_GROUP = "Authentication";
  String DEDUPE_GROUP = "Dedupe";
  String RECRAWL_RULES_GROUP = "Recrawl Rules";

  /**
   * Lower-case type identifiers for individual connectors.
   */
  String SHAREPOINT = "sharepoint";
  String GITHUB = "github";
  String FILE = "file";
  String WEB = "web";
  String GOOGLE_DRIVE = "googledrive";
  String JAVASCRIPT = "javascript";
  String INPUT = "input";

  /**
   * A MIME pattern whose type and subtype are both wildcards, so it matches any media type.
   */
  String WILDCARD_MIMETYPE = "*/*";
}
