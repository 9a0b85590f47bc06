package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * Query fragments and parameter names of the security-trimming filters.
 */
public final class SecurityFilterConstants {

  /**
   * Matches no document.
   */
  public static final String DENY_ALL = "-*:*";

  public static final String LUCENE_OR_OP = "{!lucene q.op=OR}";
  public static final String LUCENE_AND_OP = "{!lucene q.op=AND}";

  /**
   * Refers to a nested clause by its parameter name.
   */
  public static final String QUERY_FORMAT = "{!query v=$%s}";

  /**
   * Prefix of the parameter that holds one data source's clause; the data source id follows.
   */
  public static final String DS_PREFIX = "ds_";

  /**
   * Parameter name of the public data sources' ids; %s is a hash of the ids.
   */
  public static final String PUBLIC_DOCS_PARAM = "public_ds_%s";

  /**
   * Parameter that holds the clause of the valid data sources.
   */
  public static final String WRAPPED_VALID_DATA_SOURCES = "wrapped_valid_ds";

  /**
   * Documents that come from no data source, e.g. indexed through the API; everyone may see them.
   */
  public static final String EXT_DOCS_PARAM = "ext_docs";
  public static final String EXT_DOCS_PARAM_VALUE = "*:* -_lw_data_source_s:*";
  public static final String EXT_DOCS_QUERY = String.format(QUERY_FORMAT, EXT_DOCS_PARAM);

  /**
   * Documents whose data source no longer exists.
   */
  public static final String ORPHAN_DOCUMENTS_QUERY = "(*:* -_lw_data_source_s:*)";

  private SecurityFilterConstants() {
  }
}
