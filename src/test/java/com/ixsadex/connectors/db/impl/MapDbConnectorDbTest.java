/*
 * Runs MapDbConnectorDb through two begin/commit batches and checks which items it asks to
 * process, which it removes and what it keeps. A proxied PipelineProcessor records the id field of
 * each document sent to process, and that list is how deletions show up. In both batches,
 * shouldProcess and finishProcessing are called between beginUpdates and commitUpdates, and
 * removeDeletedItems is called after the commit.
 */
package com.ixsadex.connectors.db.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.db.ConnectorDb;
import com.ixsadex.connectors.fetcher.FetchItem;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The default crawl DB across two crawl batches: an unchanged item is not fetched again, a changed
 * one is, and an item the second batch did not see is deleted through the pipeline and dropped.
 */
public class MapDbConnectorDbTest {

  @Test
  public void secondBatchSkipsUnchangedItemsAndDeletesUnseenOnes() throws Exception {
    List<String> deleted = new ArrayList<>();
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName())) {
            deleted.add(String.valueOf(((PipelineDocument) args[0]).getFirstFieldValue("id")));
          }
          // Boolean methods get false and all others get null, because a proxy cannot return null
          // for a primitive boolean.
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    ConnectorDb db = new MapDbConnectorDb("blobs");

    db.beginUpdates("1");
    for (String id : new String[] {"a.txt", "b.txt", "c.txt"}) {
      assertTrue(db.shouldProcess(id, new FetchItem("100", 1)));
      // The first FetchItem argument is what getTimestamp returns later, and changing it from
      // "100" to "200" is what marks an item as changed.
      db.finishProcessing(id, new FetchItem("100", 1));
    }
    db.commitUpdates("1");
    // Every item was seen in the first batch, so nothing is removed.
    assertEquals(0, db.removeDeletedItems(pipeline, null, "id"));

    db.beginUpdates("2");
    // a.txt has the same timestamp as in batch 1, so it is not processed again, yet it still
    // counts as seen and is kept.
    assertFalse(db.shouldProcess("a.txt", new FetchItem("100", 1)));
    assertTrue(db.shouldProcess("b.txt", new FetchItem("200", 1)));
    db.finishProcessing("b.txt", new FetchItem("200", 1));
    db.commitUpdates("2");
    // c.txt was neither checked nor finished in batch 2, so it alone is removed: one document
    // passes through the pipeline and the count is 1.
    assertEquals(1, db.removeDeletedItems(pipeline, null, "id"));

    assertEquals("[c.txt]", deleted.toString());
    assertNull(db.getItem(ConnectorDb.ITEMS_TABLE, "c.txt"));
    assertEquals("200", ((FetchItem) db.getItem(ConnectorDb.ITEMS_TABLE, "b.txt")).getTimestamp());
    // Only a.txt and b.txt remain, giving a size of 2.
    assertEquals(2, db.getTableStats(ConnectorDb.ITEMS_TABLE).get("size"));
  }
}
