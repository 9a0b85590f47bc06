/*
 * Starts a one-node Solr cloud cluster, creates the blob collection from the configset unzipped
 * off the test classpath, and builds a SolrBlobStore whose buffer size is 16. One test then pushes
 * a single text blob through upload, listing, fetch with content and MD5 check, and delete. The
 * cluster and store are shared for the class and shut down in stopSolr, store first.
 */
package com.ixsadex.apollo.blob;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.models.Blob;
import com.ixsadex.apollo.component.BlobConfiguration;
import com.ixsadex.apollo.component.BufferingSolrServer;
import com.ixsadex.apollo.component.SolrClientFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.client.solrj.request.CollectionAdminRequest;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A blob goes into the Solr blob store in several parts and comes back whole: upload, list, get
 * (content and checksum), delete.
 */
public class SolrBlobStoreTest {
  /**
   * Temporary root for the Solr home and the unzipped configset, deleted after the class.
   */
  private static Path baseDir;
  private static MiniSolrCloudCluster cluster;
  /**
   * Built once in startSolr over the test client factory; the test relies on it writing to the
   * collection made there.
   */
  private static SolrBlobStore store;

  @BeforeClass
  public static void startSolr() throws Exception {
    baseDir = Files.createTempDirectory("blobstore-test");
    cluster = new MiniSolrCloudCluster(1, baseDir.resolve("solr"), JettyConfig.builder().setContext("/solr").build());
    cluster.uploadConfigSet(unzipBundledConfigSet(baseDir.resolve("conf")), "blobs");
    BlobConfiguration config = new BlobConfiguration();
    // The buffer size is a supplier, here fixed at 16, far below the 52-byte blob written by the
    // test.
    config.bufferSize = () -> 16;
    // Uses the collection name the blob configuration carries, so the store and the cluster agree
    // on it.
    CollectionAdminRequest.createCollection(config.solrCollection, "blobs", 1, 1).process(cluster.getSolrClient());
    cluster.waitForActiveCollection(config.solrCollection, 1, 1);
    cluster.getSolrClient().setDefaultCollection(config.solrCollection);
    // Both null collaborators are left out; the store only needs the client factory and
    // configuration for these calls.
    store = new SolrBlobStore(new TestSolrClientFactory(cluster.getSolrClient()), config, null, null);
  }

  @AfterClass
  public static void stopSolr() throws Exception {
    // The store is shut down before the cluster it writes to; each null check covers a startSolr
    // that failed early.
    if (store != null) store.shutdown();
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  @Test
  public void uploadListGetDelete() throws Exception {
    // 52 ASCII characters, so 52 bytes: more than three times the 16 buffer size.
    String content = "a blob bigger than the 16 byte parts it is stored in";
    Optional<Blob> put = store.putBlob("docs/readme.txt", -1, "text/plain", Collections.singletonMap("owner", "tests"),
        new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    // An empty Optional here would mean the upload was not stored.
    assertTrue(put.isPresent());

    // The new id must show up in the listing before any fetch by id.
    assertTrue(store.listBlobs(true).stream().anyMatch(b -> "docs/readme.txt".equals(b.getId())));
    Blob blob = store.getBlob("docs/readme.txt").get();
    assertEquals("text/plain", blob.getContentType());
    // Characters equal bytes for this ASCII text, so the size checks that no part was lost or
    // repeated.
    assertEquals(content.length(), blob.getSize());
    // The MD5 of the whole text must match, which only holds if the parts were joined in order.
    assertEquals(DigestUtils.md5Hex(content), blob.getMD5());
    // Each open gives a new stream, closed here by try-with-resources.
    try (InputStream in = blob.open()) {
      assertEquals(content, IOUtils.toString(in, StandardCharsets.UTF_8));
    }

    // Deletes with the version reported by getBlob.
    store.deleteBlob("docs/readme.txt", blob.getVersion());
    // After delete, a lookup by the same id must come back empty.
    assertFalse(store.getBlob("docs/readme.txt").isPresent());
  }

  /**
   * Copies every zip entry into dir under its own name; Files.copy stops at the end of the current
   * entry and fails on an existing file, so dir must start empty.
   */
  private static Path unzipBundledConfigSet(Path dir) throws Exception {
    Files.createDirectories(dir);
    try (ZipInputStream zip = new ZipInputStream(SolrBlobStoreTest.class.getClassLoader().getResourceAsStream("solr/conf/8.11.2.zip"))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        Files.copy(zip, dir.resolve(entry.getName()));
      }
    }
    return dir;
  }

  /** Sends everything to the test cluster's blob collection. */
  private static class TestSolrClientFactory implements SolrClientFactory {
    private final SolrClient client;

    TestSolrClientFactory(SolrClient client) {
      this.client = client;
    }

    @Override
    public SolrClient getSolrServer(String collectionId) {
      return client;
    }

    @Override
    public BufferingSolrServer getBufferingSolrServer(String collectionId) {
      throw new UnsupportedOperationException();
    }

    @Override
    public int getCommitWithin(String collectionId) {
      return 1000;
    }

    @Override
    public com.ixsadex.apollo.solr.client.SolrClient getSolrClientForCollection(String collectionId) {
      throw new UnsupportedOperationException();
    }

    @Override
    public com.ixsadex.apollo.solr.client.SolrClient getSolrClientForSearchCluster(String clusterId) {
      throw new UnsupportedOperationException();
    }
  }
}
