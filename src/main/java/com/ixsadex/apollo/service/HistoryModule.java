/*
 * Binds HistoryStore to SolrHistoryStore, so every HistoryStore injection point receives that
 * class.
 */
package com.ixsadex.apollo.service;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.component.SolrHistoryStore;

public class HistoryModule implements Module {
  @Override
  public void configure(Binder binder) {
    binder.bind(HistoryStore.class).to(SolrHistoryStore.class);
  }
}
