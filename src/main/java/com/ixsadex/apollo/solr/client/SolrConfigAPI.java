package com.ixsadex.apollo.solr.client;

/**
 * Reads and edits a collection's solrconfig.xml.
 */
public interface SolrConfigAPI {

  /** True when the collection's schema can be changed through the Schema API. */
  boolean isSchemaApiEnabled(String collection) throws Exception;

  /** Makes the collection's schema editable through the Schema API, then reloads it. */
  void enableSchemaApi(String collection) throws Exception;

  /** Makes the collection's managed schema read-only, then reloads it. */
  void disableSchemaApi(String collection) throws Exception;

  /** Name of the schema file in the collection's config set. */
  String getSchemaFile(String collection) throws Exception;

  /** Removes the document cache and reloads the collection. */
  void disableDocumentCache(String collection) throws Exception;

  /** Adds a global (distributed) stats cache unless one exists, then reloads. */
  void enableGlobalStatsCache(String collection) throws Exception;

  /** True when the collection adds unknown fields to its schema while indexing. */
  boolean isDataDriven(String collection) throws Exception;
}
