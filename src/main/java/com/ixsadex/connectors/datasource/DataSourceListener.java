package com.ixsadex.connectors.datasource;

/**
 * Receives each DataSourceEvent raised through DataSourceManager.fireListeners.
 */
public interface DataSourceListener {

  /**
   * Process events.
   *
   * @param event the datasource event
   */
  public void processEvent(DataSourceEvent event);
}
