/*
 * Checks that the stop filter factory takes its word list over HTTP rather than from the
 * classpath. A JDK HttpServer serves a two-word list under /api/blobs/, and an in-process
 * ZooKeeper holds a Curator service-discovery entry pointing at that server. The
 * curator.zk.connect system property tells the factory where ZooKeeper is. The factory is then
 * built with words=stopwords.txt, informed, and wrapped around a whitespace tokenizer, so only the
 * tokens missing from the served list may come out. The property and the HTTP server are
 * process-wide state, so the finally block undoes both.
 */
package com.ixsadex.apollo.solr.analysis;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.client.LoadBalancedServiceFinder;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.sun.net.httpserver.HttpServer;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.Tokenizer;
import org.apache.lucene.analysis.core.WhitespaceTokenizer;
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute;
import org.apache.lucene.analysis.util.ClasspathResourceLoader;
import org.junit.Test;

/**
 * The stop filter that Solr loads from a field type reads its word list from the blob
 * store of the API it finds in ZooKeeper (curator.zk.connect), and drops those words.
 */
public class FusionStopFilterFactoryTest {

  @Test
  public void stopWordsComeFromTheBlobStore() throws Exception {
    // Port 0 lets the OS pick a free port. The chosen port is read back through getAddress when
    // the service is registered, so nothing depends on a fixed number.
    HttpServer blobs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    blobs.createContext("/api/blobs/", exchange -> {
      byte[] body = "the\nand\n".getBytes(StandardCharsets.UTF_8);
      // Only paths ending in /stopwords.txt get the list and anything else gets 404. A request for
      // another name would not yield the two words, and the final assertion would fail.
      int status = exchange.getRequestURI().getPath().endsWith("/stopwords.txt") ? 200 : 404;
      // A length of -1 tells HttpServer there is no body, which the 404 branch needs because it
      // writes nothing.
      exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
      if (status == 200) {
        exchange.getResponseBody().write(body);
      }
      exchange.close();
    });
    blobs.start();
    // TestingServer(true) starts ZooKeeper at once. The namespace "core" prefixes every Curator
    // path, so the registration below lands under /core/services.
    try (TestingServer zk = new TestingServer(true);
         CuratorFramework curator = CuratorFrameworkFactory.builder().connectString(zk.getConnectString()).namespace("core")
             .retryPolicy(new RetryOneTime(100)).build()) {
      curator.start();
      // the blob service of the API, registered as the API registers its resources
      try (ServiceDiscovery<ResourceDescriptor> discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class)
          .client(curator).basePath("/services").build()) {
        discovery.start();
        String uri = "/api/blobs";
        // The instance name joins the service name from BlobClientResource's annotation with the
        // finder's service version. The payload and the URI spec carry the same /api/blobs path,
        // so a lookup for the blob service resolves to this server's port.
        discovery.registerService(ServiceInstance.<ResourceDescriptor>builder()
            .name(Version.joinServiceNameAndVersion(BlobClientResource.class.getAnnotation(ServiceName.class).value(),
                LoadBalancedServiceFinder.SERVICE_VERSION))
            .address("127.0.0.1").port(blobs.getAddress().getPort())
            .payload(new ResourceDescriptor(uri, LoadBalancedServiceFinder.SERVICE_VERSION))
            .uriSpec(new UriSpec("{scheme}://{address}:{port}" + uri)).build());
        // Set only after the registration exists, so the factory's lookup can find it. It is
        // cleared in finally because system properties outlive the test.
        System.setProperty("curator.zk.connect", zk.getConnectString());

        Map<String, String> args = new HashMap<>();
        args.put("words", "stopwords.txt");
        FusionStopFilterFactory factory = new FusionStopFilterFactory(args);
        // The list is expected to be loaded at this point from the blob service, not through the
        // classpath loader passed in.
        factory.inform(new ClasspathResourceLoader(getClass()));

        Tokenizer tokenizer = new WhitespaceTokenizer();
        tokenizer.setReader(new StringReader("the cat and the dog"));
        List<String> terms = new ArrayList<>();
        try (TokenStream stream = factory.create(tokenizer)) {
          CharTermAttribute term = stream.addAttribute(CharTermAttribute.class);
          // The TokenStream contract needs reset before the first incrementToken and end after the
          // last; try-with-resources then closes the stream.
          stream.reset();
          while (stream.incrementToken()) {
            terms.add(term.toString());
          }
          stream.end();
        }
        // "the" occurs twice and "and" once. All three are dropped, leaving cat and dog in input
        // order.
        assertEquals("[cat, dog]", terms.toString());
      }
    } finally {
      // stop(0) shuts the server down without waiting for open exchanges.
      System.clearProperty("curator.zk.connect");
      blobs.stop(0);
    }
  }
}
