/*
 * Keeps each crawled item's last fetched state in a MapDB store and uses it to decide what to
 * refetch and what to delete. A batch runs in this order: beginUpdates clears the in-memory seen
 * set. shouldProcess and finishProcessing then add each item's id to it. Finally
 * removeDeletedItems deletes every item of the main table whose id was not added. Changes are
 * written by the commits in commitUpdates, removeDeletedItems and dropTable.
 */
package com.ixsadex.connectors.db.impl;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.db.DbVisitor;
import com.ixsadex.connectors.fetcher.FetchItem;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.mapdb.DB;
import org.mapdb.DBMaker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default crawl DB of a classic connector datasource: a MapDB file under the connectors' data
 * dir (crawldb/{datasource id}/db), or a memory DB when the process has no data dir. Tables are
 * MapDB tree maps, so they are visited in key order; the ids seen in the current batch are kept
 * in memory until the next batch begins.
 */
public class MapDbConnectorDb implements ConnectorDb {

  private static final Logger LOG = LoggerFactory.getLogger(MapDbConnectorDb.class);

  private final DB db;
  /**
   * Ids touched in the current batch; it is a concurrent set because shouldProcess and
   * finishProcessing are not synchronized.
   */
  private final Set<String> seen = ConcurrentHashMap.newKeySet();
  private volatile boolean closing;

  public MapDbConnectorDb(String dsId) {
    // Without the apollo.connectors.data system property the DB lives in memory and is lost when
    // the process ends.
    String dataDir = System.getProperty("apollo.connectors.data");
    if (dataDir == null) {
      db = DBMaker.newMemoryDB().make();
    } else {
      File dir = new File(new File(dataDir, "crawldb"), dsId);
      if (!dir.isDirectory() && !dir.mkdirs()) {
        throw new IllegalStateException("Could not create the crawl DB folder " + dir);
      }
      db = DBMaker.newFileDB(new File(dir, "db")).closeOnJvmShutdown().make();
      LOG.info("Crawl DB of datasource {} in {}", dsId, dir);
    }
  }

  private NavigableMap<String, Object> table(String name) {
    // MapDB's getTreeMap creates a missing map, so the read-only methods below check exists first
    // and leave absent tables absent.
    return db.getTreeMap(name);
  }

  @Override
  public synchronized void beginUpdates(String batchId) {
    if (closing) {
      throw new IllegalStateException("The crawl DB is closing; batch " + batchId + " not started");
    }
    seen.clear();
  }

  @Override
  public synchronized void commitUpdates(String batchId) {
    db.commit();
  }

  @Override
  public boolean shouldProcess(String id, FetchItem item) {
    seen.add(id);
    Object last = table(ITEMS_TABLE).get(id);
    // A missing record, or one that is not a FetchItem, always counts as new; otherwise the stored
    // item decides from the new timestamp. Nothing is written here; finishProcessing stores the
    // item.
    return !(last instanceof FetchItem) || ((FetchItem) last).isModified(item.getTimestamp());
  }

  @Override
  public void finishProcessing(String id, FetchItem item) {
    seen.add(id);
    table(ITEMS_TABLE).put(id, item);
  }

  @Override
  public synchronized int removeDeletedItems(PipelineProcessor pipeline, Context context, String idField) throws Exception {
    NavigableMap<String, Object> items = table(ITEMS_TABLE);
    // Ids are collected before any removal so the key set is not changed while it is iterated. For
    // example, items a, b and c with only a and c seen leave b, which is deleted and counted as 1.
    List<String> gone = new ArrayList<>();
    for (String id : items.keySet()) {
      if (!seen.contains(id)) {
        gone.add(id);
      }
    }
    int removed = 0;
    for (String id : gone) {
      // When closing, the loop stops early, but the removals already made are still committed
      // below.
      if (closing) {
        break;
      }
      PipelineDocument delete = PipelineDocument.newDelete(id, false);
      delete.addField(idField, id);
      pipeline.process(delete, context);
      items.remove(id);
      removed++;
    }
    db.commit();
    return removed;
  }

  @Override
  public void setClosing(boolean closing) {
    this.closing = closing;
  }

  @Override
  public boolean hasTable(String name) {
    return db.exists(name);
  }

  @Override
  public synchronized boolean dropTable(String name) {
    if (!db.exists(name)) {
      return false;
    }
    db.delete(name);
    db.commit();
    return true;
  }

  @Override
  public Object getItem(String name, String id) {
    return db.exists(name) ? table(name).get(id) : null;
  }

  @Override
  public void removeItem(String name, String id) {
    if (db.exists(name)) {
      table(name).remove(id);
    }
  }

  @Override
  public void visit(String name, DbVisitor visitor) {
    if (!db.exists(name)) {
      return;
    }
    NavigableMap<String, Object> map = table(name);
    Map<String, Object> from = visitor.getStartKey() == null ? map : map.tailMap(visitor.getStartKey(), true);
    int rows = 0;
    for (Map.Entry<String, Object> e : from.entrySet()) {
      // The count is checked before each visit, so rows set to 10 passes at most 10 entries and 0
      // passes none; tailMap includes the start key itself.
      if (rows++ >= visitor.getRows()) {
        break;
      }
      visitor.visit(e.getKey(), e.getValue());
    }
  }

  @Override
  public Map<String, Object> getStats() {
    Map<String, Object> stats = new LinkedHashMap<>();
    stats.put("tables", new ArrayList<>(db.getAll().keySet()));
    return stats;
  }

  @Override
  public Map<String, Object> getTableStats(String name) {
    Map<String, Object> stats = new LinkedHashMap<>();
    stats.put("name", name);
    stats.put("size", db.exists(name) ? table(name).size() : 0);
    return stats;
  }
}
