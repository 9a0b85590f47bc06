/*
 * Sends two JSON events through SignalToPipelineComponent to a dynamic proxy of
 * IndexPipelineClientResource. The proxy records the arguments of each indexPipelineDocument call
 * and throws on any other method. The client must be handed over through whenReady before
 * sendSignalBatch is called. The test then checks the pipeline id, the target collection and the
 * documents passed.
 */
package com.ixsadex.apollo.service.signal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

/**
 * Posted signals become pipeline documents sent through the signals ingest pipeline into the
 * collection's signals collection, with the commit riding on the last document.
 */
public class SignalToPipelineComponentTest {

  @Test
  public void postedSignalsAreIndexedIntoTheSignalsCollection() throws Exception {
    List<Object[]> calls = new ArrayList<>();
    IndexPipelineClientResource indexPipelines = (IndexPipelineClientResource) Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class<?>[]{IndexPipelineClientResource.class}, (proxy, method, args) -> {
          // Any call other than indexPipelineDocument throws UnsupportedOperationException, so an
          // unexpected use of the client fails the test.
          if (!method.getName().equals("indexPipelineDocument")) {
            throw new UnsupportedOperationException(method.getName());
          }
          calls.add(args);
          return null;
        });
    SignalToPipelineComponent signals = new SignalToPipelineComponent(
        new SignalConfig(new ZooKeeperConfigurationComponent(), new MetricRegistry()));
    signals.whenReady(indexPipelines);

    List<Event> events = new ObjectMapper().readValue("[{\"id\":\"e1\",\"type\":\"click\",\"timestamp\":\"2026-12-01T10:00:00Z\","
        + "\"params\":{\"doc id\":\"d7\",\"query\":\"red shoes\"}},{\"id\":\"e2\",\"type\":\"query\",\"params\":{\"query\":\"boots\"}}]",
        new TypeReference<List<Event>>() {});
    signals.sendSignalBatch("shop", events, null, true, false);

    // Both events go in a single call rather than one call per event.
    assertEquals(1, calls.size());
    assertEquals("_signals_ingest", calls.get(0)[0]);
    // The target collection is the given collection name with _signals appended.
    assertEquals("shop_signals", calls.get(0)[1]);
    @SuppressWarnings("unchecked")
    List<PipelineDocument> docs = (List<PipelineDocument>) calls.get(0)[11];
    assertEquals(2, docs.size());
    assertEquals("e1", docs.get(0).getId());
    assertEquals("click", docs.get(0).getFirstFieldValue("type"));
    // The param key "doc id" has its space turned into an underscore and is prefixed with params.
    assertEquals("d7", docs.get(0).getFirstFieldValue("params.doc_id"));
    // epoch holds the event's timestamp in milliseconds since the epoch, as a long.
    assertEquals(1796119200000L, docs.get(0).getFirstFieldValue("epoch"));
    assertTrue(docs.get(0).getCommands().isEmpty());
    // Only the last document carries a command; the first carries none.
    assertEquals(1, docs.get(1).getCommands().size());
  }
}
