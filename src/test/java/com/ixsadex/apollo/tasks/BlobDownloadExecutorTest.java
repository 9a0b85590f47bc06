/*
 * Drives BlobDownloadExecutor's runnable three times against a JDK HttpServer source and a
 * reflective proxy of BlobClientResource that keeps one blob's content and metadata in fields.
 * Each run is expected to read the stored metadata and fetch the source. It uploads only if the
 * source's Last-Modified differs from the value recorded on the last upload, and the uploads
 * counter shows whether it did. content and lastModified are volatile because the server thread
 * reads them while the test thread changes them.
 */
package com.ixsadex.apollo.tasks;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.client.DefaultFusionClient;
import com.ixsadex.apollo.client.ResourceFactory;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.common.blobs.BlobHeaders;
import com.ixsadex.apollo.common.models.Task;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import javax.ws.rs.core.Response;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * A "blob-download" task refreshes a blob from its source URL (an HTTP endpoint of the test) through
 * the blob service, and only when the source's Last-Modified has changed since its last download.
 */
public class BlobDownloadExecutorTest {

  private HttpServer source;
  private volatile String content = "model v1";
  private volatile String lastModified = "Mon, 14 Dec 2026 10:00:00 GMT";
  /**
   * Content before any run; the first run must replace it.
   */
  private String stored = "model v0";
  private final Map<String, String> metadata = new HashMap<>();
  /**
   * Counts putBlob calls so the test can tell an upload from a skipped run.
   */
  private final AtomicInteger uploads = new AtomicInteger();
  private BlobDownloadExecutor executor;

  @Before
  public void start() throws Exception {
    source = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    source.createContext("/model.bin", exchange -> {
      byte[] body = content.getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().add("Last-Modified", lastModified);
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    source.start();
    // A metadata entry that exists before any run. The test checks it is still there after the
    // upload, so existing metadata has to be carried over.
    metadata.put("type", "model");

    // the blob service: one stored blob with its metadata
    BlobClientResource blobs = (BlobClientResource) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {BlobClientResource.class}, (proxy, method, args) -> {
          // Only the two blob calls made here are answered. Any other method throws, so an
          // unexpected call fails the run.
          switch (method.getName()) {
            case "getBlobMetadata":
              Response.ResponseBuilder answer = Response.ok().type("application/octet-stream");
              // BlobHeaders.addPrefix turns each metadata key into a response header name.
              metadata.forEach((k, v) -> answer.header(BlobHeaders.addPrefix(k), v));
              return answer.build();
            case "putBlob":
              uploads.incrementAndGet();
              metadata.clear();
              // The metadata map and the body stream are taken by position, args[4] and args[7],
              // so these indexes follow putBlob's parameter order. The metadata is replaced, not
              // merged.
              metadata.putAll((Map<String, String>) args[4]);
              stored = IOUtils.toString((InputStream) args[7], StandardCharsets.UTF_8);
              return Response.ok().build();
            default:
              throw new UnsupportedOperationException(method.getName());
          }
        });
    // Every ResourceFactory method returns the same blob proxy, whatever resource is asked for.
    ResourceFactory resources = (ResourceFactory) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {ResourceFactory.class}, (proxy, method, args) -> blobs);
    executor = new BlobDownloadExecutor(new DefaultFusionClient(resources, null));
  }

  @After
  public void stop() {
    source.stop(0);
  }

  @Test
  public void blobIsRefreshedWhenItsSourceChanges() {
    Task.BlobDownloadTask task = new Task.BlobDownloadTask("refresh-model",
        "http://127.0.0.1:" + source.getAddress().getPort() + "/model.bin", "model.bin");

    executor.getRunnable(task).run();
    assertEquals("model v1", stored);
    assertEquals(lastModified, metadata.get(BlobDownloadExecutor.BLOB_DOWNLOAD_TASK_LAST_MODIFIED));
    assertEquals("model", metadata.get(BlobClientResource.RESOURCE_TYPE_KEY)); // the blob keeps its type

    // The source still sends the same Last-Modified as on the first run, so the count stays at 1.
    executor.getRunnable(task).run(); // unchanged source
    assertEquals(1, uploads.get());

    content = "model v2";
    // A new Last-Modified makes the third run upload the new content, which brings the count to 2.
    lastModified = "Mon, 14 Dec 2026 11:00:00 GMT";
    executor.getRunnable(task).run();
    assertEquals(2, uploads.get());
    assertEquals("model v2", stored);
  }
}
