/*
 * Checks the order in which SignalRedirector.createSignalsFromPipelineDocuments refuses requests,
 * and where accepted documents go. Collection configs are written straight into an embedded
 * ZooKeeper, and the index pipeline client is a proxy that records its arguments. The redirector
 * answers 503 before init. After init it answers 404 for an unknown collection and 403 for a
 * collection without signals, and it sends the documents of a signals-enabled collection through
 * _signals_ingest to shop_signals.
 */
package com.ixsadex.apollo.experiment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Suppliers;
import com.google.common.eventbus.EventBus;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.SignalClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.config.CuratorConfiguration;
import com.ixsadex.apollo.startup.DependencyManager;
import com.ixsadex.apollo.startup.EventBusDependencyManager;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.apache.curator.test.TestingServer;
import org.junit.Test;

/**
 * Signals sent through a query profile as pipeline documents go to the signals collection of a
 * collection with signals enabled; unknown collections, collections without signals and a service
 * that is not ready yet are refused.
 */
public class SignalRedirectorTest {

  /**
   * Runs the call and returns the HTTP status of the RESTError it throws. A call that returns
   * normally fails the test, and any other exception propagates to the caller.
   */
  private static int status(ThrowingRunnable call) throws Throwable {
    try {
      call.run();
      fail("not refused");
      return 0;
    } catch (RESTError e) {
      return e.getHttpStatus();
    }
  }

  /**
   * Lets the lambdas passed to status throw checked exceptions, which Runnable does not allow.
   */
  interface ThrowingRunnable {
    void run() throws Throwable;
  }

  @Test
  public void signalDocumentsGoToTheSignalsCollection() throws Throwable {
    // Passing true starts the server right away.
    try (TestingServer zk = new TestingServer(true)) {
      CuratorConfiguration config = new CuratorConfiguration();
      config.zkConnect = Suppliers.ofInstance(zk.getConnectString());
      Injector injector = Guice.createInjector(binder -> {
        binder.bind(CuratorConfiguration.class).toInstance(config);
        binder.bind(MetricRegistry.class).toInstance(new MetricRegistry());
        binder.bind(DependencyManager.class).toInstance(new EventBusDependencyManager(new EventBus()));
      });
      CuratorComponent curator = injector.getInstance(CuratorComponent.class);
      // Only shop has a signals feature that is enabled. logs has no features at all, which is why
      // it is refused with 403 below.
      curator.get().create().creatingParentsIfNeeded().forPath("/collections/shop",
          "{\"id\":\"shop\",\"features\":{\"signals\":{\"name\":\"signals\",\"collectionId\":\"shop\",\"enabled\":true}}}".getBytes(StandardCharsets.UTF_8));
      curator.get().create().forPath("/collections/logs", "{\"id\":\"logs\"}".getBytes(StandardCharsets.UTF_8));

      List<Object[]> indexed = new ArrayList<>();
      // Every call on this proxy is recorded with its arguments and returns null, so the size of
      // indexed counts the indexing requests.
      IndexPipelineClientResource indexPipelines = (IndexPipelineClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[]{IndexPipelineClientResource.class}, (proxy, method, args) -> {
            indexed.add(args);
            return null;
          });
      SignalRedirector redirector = injector.getInstance(SignalRedirector.class);
      List<PipelineDocument> docs = new ArrayList<>(Arrays.asList(new PipelineDocument("e1"), new PipelineDocument("e2")));

      // Before init the redirector has no clients, so it refuses with 503 even for a collection
      // that exists.
      assertEquals(503, status(() -> redirector.createSignalsFromPipelineDocuments("shop", null, true, false, docs)));
      // The signal client proxy answers every call with null; only the index pipeline client is
      // inspected.
      redirector.init((SignalClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
          new Class<?>[]{SignalClientResource.class}, (proxy, method, args) -> null), indexPipelines);
      assertEquals(404, status(() -> redirector.createSignalsFromPipelineDocuments("nope", null, true, false, docs)));
      assertEquals(403, status(() -> redirector.createSignalsFromPipelineDocuments("logs", null, true, false, docs)));

      // One call handles both documents as a single indexing request. The recorded first two
      // arguments are the pipeline id and the target collection.
      redirector.createSignalsFromPipelineDocuments("shop", null, true, false, docs);
      assertEquals(1, indexed.size());
      assertEquals("_signals_ingest", indexed.get(0)[0]);
      assertEquals("shop_signals", indexed.get(0)[1]);
      // After the call the second document carries one command, so the redirector changes the
      // documents in the list it was given.
      assertEquals(1, docs.get(1).getCommands().size());
      // Closes the Curator client before the try block closes the server.
      curator.get().close();
    }
  }
}
