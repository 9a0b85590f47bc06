package com.ixsadex.connectors.db;

import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.fetcher.FetchItem;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.util.Map;

/**
 * The crawl database of one datasource: named tables of items keyed by id (the main table holds
 * what each crawled item looked like when last fetched). Updates are made in batches between
 * {@link #beginUpdates(String)} and {@link #commitUpdates(String)}; items not seen in the last
 * batch are the deleted ones.
 */
public interface ConnectorDb {

  /** The main table of fetched items. */
  String ITEMS_TABLE = "items";

  void beginUpdates(String batchId) throws Exception;

  void commitUpdates(String batchId) throws Exception;

  /**
   * True when the item is new or changed since it was last fetched (its version differs), so it
   * should be fetched and indexed again; marks it as seen in the current batch either way.
   */
  boolean shouldProcess(String id, FetchItem item) throws Exception;

  /** Records the outcome of fetching the item. */
  void finishProcessing(String id, FetchItem item) throws Exception;

  /**
   * Sends a delete to the pipeline for every item of the main table not seen in the last batch
   * and removes it; the given field of the delete document carries the item id.
   *
   * @return the number of items removed
   */
  int removeDeletedItems(PipelineProcessor pipeline, Context context, String idField) throws Exception;

  /** While closing, pending work ends early and no new batch is started. */
  void setClosing(boolean closing);

  boolean hasTable(String table) throws Exception;

  boolean dropTable(String table) throws Exception;

  Object getItem(String table, String id) throws Exception;

  void removeItem(String table, String id) throws Exception;

  /** Passes the table's items in key order to the visitor, from its start key, up to its row count. */
  void visit(String table, DbVisitor visitor) throws Exception;

  /** Size and table names of the database. */
  Map<String, Object> getStats() throws Exception;

  Map<String, Object> getTableStats(String table) throws Exception;
}
