/*
 * Builds the system autocomplete component from injected dependencies: getSystemAutocomplete
 * passes the configured Solr collection name, together with the link manager, setup barrier,
 * search cluster component and entity viewer, to a new DefaultAutocompleteComponent.
 */
package com.ixsadex.apollo.autocomplete.impl;

import com.ixsadex.apollo.autocomplete.AutocompleteComponent;
import com.ixsadex.apollo.autocomplete.AutocompleteConfiguration;
import com.ixsadex.apollo.autocomplete.AutocompleteSetupBarrier;
import com.ixsadex.apollo.common.AutocompleteEntityViewer;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.links.LinkManager;

import javax.inject.Inject;

public class AutocompleteComponentFactory {

  private final AutocompleteConfiguration config;
  private final AutocompleteSetupBarrier autocompleteSetupBarrier;
  private final LinkManager linkManager;
  private final SearchClusterComponent searchClusterComponent;
  private final AutocompleteEntityViewer autocompleteEntityViewer;

  @Inject
  public AutocompleteComponentFactory(AutocompleteConfiguration config, LinkManager linkManager, AutocompleteSetupBarrier autocompleteSetupBarrier, SearchClusterComponent searchClusterComponent, AutocompleteEntityViewer autocompleteEntityViewer) {
    this.config = config;
    this.linkManager = linkManager;
    this.autocompleteSetupBarrier = autocompleteSetupBarrier;
    this.searchClusterComponent = searchClusterComponent;
    this.autocompleteEntityViewer = autocompleteEntityViewer;
  }

  /**
   * Each call creates a separate instance and reads config.solrCollection at that moment;
   * AutocompleteRefreshRunnable calls it once in its constructor and keeps the result.
   */
  public AutocompleteComponent getSystemAutocomplete() {
    return new DefaultAutocompleteComponent(config.solrCollection, linkManager, autocompleteSetupBarrier, searchClusterComponent, autocompleteEntityViewer);
  }

}
