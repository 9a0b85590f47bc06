/*
 * Holds the autocomplete settings as public fields that Governator fills from the property named
 * in each @Configuration value, keeping the initializer as the default when no property is set.
 * The factory reads solrCollection to pick the Solr collection for the system autocomplete
 * component.
 */
package com.ixsadex.apollo.autocomplete;

import com.netflix.governator.annotations.Configuration;

public class AutocompleteConfiguration {

  /**
   * Solr Collection to use for Solr Backend Autocomplete
   */
  @Configuration(
      value = "com.ixsadex.apollo.autocomplete.solr.collection",
      documentation = "The Solr collection to use for the Solr Autocomplete backend"
  )
  public String solrCollection = "system_autocomplete";

  @Configuration(
          value = "com.ixsadex.apollo.autocomplete.documentationBlobName",
          documentation = "The name to hold the blob that contains autocomplete documentation documents"
  )
  public String documentationBlobName = "autocomplete_documentation.json";

  @Configuration(
          value = "com.ixsadex.apollo.autocomplete.uiBlobName",
          documentation = "The name to hold the blob that contains autocomplete ui documents"
  )
  public String uiBlobName = "autocomplete_ui-panel.json";

  /**
   * Milliseconds between cleanups; the default of 300000 ms is five minutes.
   */
  @Configuration(
          value = "com.ixsadex.apollo.autocomplete.solr.cleanup.interval.ms",
          documentation = "The interval in milliseconds that we clean up autocomplete data"
  )
  public int cleanupIntervalMs = 300000;

  @Configuration(
          value = "com.ixsadex.apollo.autocomplete.doc.url",
          documentation = "Url with autocomplete doc file"
  )
  public String docUrl = "https://docs.example/autocomplete/4.2/autocomplete_documentation.json";

  /**
   * Lists the collection, both blob names and the cleanup interval; docUrl is not part of the
   * output.
   */
  @Override
  public String toString() {
    return "AutocompleteConfiguration{" +
        "solrCollection='" + solrCollection + '\'' +
        ", documentationBlobName='" + documentationBlobName + '\'' +
        ", uiBlobName='" + uiBlobName + '\'' +
        ", cleanupIntervalMs=" + cleanupIntervalMs +
        '}';
  }
}
