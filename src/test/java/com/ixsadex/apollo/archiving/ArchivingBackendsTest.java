/*
 * Starts a one-node Solr cloud cluster once for the class, creates the archive collection from a
 * configset unzipped off the test classpath, and shares one configuration and one Solr metadata
 * store across the tests. The file-system and Solr archivers both run saveReadReplayPurge, which
 * archives two versions of report.txt, reads each back by version, replays the collection and
 * purges old versions; ArchivingStoresTest reuses that helper and stream. Two more tests go
 * through ArchivingResource for a raw document and archive a pipeline document as signals to read
 * it back.
 */
package com.ixsadex.apollo.archiving;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.archiving.fs.FSArchivingComponentImpl;
import com.ixsadex.apollo.archiving.solr.SolrArchivingComponentImpl;
import com.ixsadex.apollo.archiving.solr.SolrMetadataStore;
import com.ixsadex.apollo.component.BufferingSolrServer;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.resources.ArchivingResource;

import java.io.File;
import java.io.InputStream;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.ws.rs.core.Response;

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
 * Archiving raw documents (save, read back by version, replay a collection, purge old versions) on
 * the file-system archiver and on the Solr archiver, both keeping their metadata in Solr.
 */
public class ArchivingBackendsTest {
  /**
   * Temporary root that holds the Solr home, the unzipped configset and the file-system archive;
   * stopSolr deletes the whole tree.
   */
  private static Path baseDir;
  private static MiniSolrCloudCluster cluster;
  private static ArchivingConfiguration conf;
  private static SolrMetadataStore metadataStore;
  private static SolrClientFactory solrClientFactory;

  @BeforeClass
  public static void startSolr() throws Exception {
    baseDir = Files.createTempDirectory("archiving-test");
    cluster = new MiniSolrCloudCluster(1, baseDir.resolve("solr"), JettyConfig.builder().setContext("/solr").build());
    cluster.uploadConfigSet(unzipBundledConfigSet(baseDir.resolve("conf")), "archive");
    conf = new ArchivingConfiguration();
    conf.root = baseDir.resolve("archive").toString();
    // Small chunks make the first version, written to be longer than one chunk, span several, so
    // reading it back must put the chunks together again.
    conf.chunkSize = 8;
    // With one version kept, deleteOldVersions in saveReadReplayPurge must leave only the newest
    // version readable.
    conf.keepVersions = 1;
    // One shard, one replica, from the configset uploaded under the name archive;
    // waitForActiveCollection blocks until it can serve requests, which must happen before the
    // default collection is set and the store is built.
    CollectionAdminRequest.createCollection(conf.solrCollection, "archive", 1, 1).process(cluster.getSolrClient());
    cluster.waitForActiveCollection(conf.solrCollection, 1, 1);
    // Requests that name no collection go here, and the test factory hands this same client out
    // for every collection id.
    cluster.getSolrClient().setDefaultCollection(conf.solrCollection);
    solrClientFactory = new TestSolrClientFactory(cluster.getSolrClient());
    // Every archiver in this class shares this store, so all their metadata lands in one
    // collection; the distinct collection ids passed by each test keep their documents apart.
    metadataStore = new SolrMetadataStore(conf, solrClientFactory);
  }

  @AfterClass
  public static void stopSolr() throws Exception {
    // The null check covers a startSolr that failed before the cluster was assigned; deleteQuietly
    // does not throw if the directory is missing or partly deleted.
    if (cluster != null) cluster.shutdown();
    FileUtils.deleteQuietly(baseDir.toFile());
  }

  @Test
  public void fileSystemArchiver() throws Exception {
    FSArchivingComponentImpl archiver = new FSArchivingComponentImpl(conf, new ObjectMapper(), metadataStore);
    saveReadReplayPurge(archiver, "fs-docs");
    // The file-system archiver writes under conf.root, so a non-empty root shows the content
    // reached disk and not only the Solr metadata.
    assertTrue(new File(conf.root).list().length > 0);
  }

  @Test
  public void solrArchiver() throws Exception {
    // The Solr archiver also gets the client factory, since it keeps the content itself in Solr,
    // not only the metadata.
    saveReadReplayPurge(new SolrArchivingComponentImpl(conf, new ObjectMapper(), metadataStore, solrClientFactory), "solr-docs");
  }

  /** Through the archive resource: a saved raw document reads back with its version; a missing one is refused. */
  @Test
  public void archiveResourceSavesAndReadsRawDocuments() throws Throwable {
    // Only the archiving component is supplied; the two null collaborators are not needed by the
    // save and read calls made here.
    ArchivingResource resource = new ArchivingResource(null, new FSArchivingComponentImpl(conf, new ObjectMapper(), metadataStore), null);
    Response saved = resource.saveRawDocument("page.html", "web-docs", "text/html", "_system", "web", null, stream("<p>hello</p>"));
    // The version assigned on save comes back in a response header; the later read must report the
    // same value.
    Object version = saved.getMetadata().getFirst("fusion-rda-version");

    Response read = resource.getRawDocument("page.html", "web-docs", 0);
    // Version 0 is passed to the read, and it must still return the version assigned at save time.
    assertEquals(version, read.getMetadata().getFirst("fusion-rda-version"));
    assertEquals("<p>hello</p>", IOUtils.toString((InputStream) read.getEntity(), StandardCharsets.UTF_8));
    try {
      resource.getRawDocument("missing.html", "web-docs", 0);
      fail("a missing raw document was read");
    } catch (RESTError e) {
      // A document that was never saved is reported as a RESTError with HTTP status 400, not as an
      // empty response.
      assertEquals(400, e.getHttpStatus());
    }
  }

  /** Signals replay: pipeline documents archived together read back as documents to re-index. */
  @Test
  public void archivedSignalsReadBackAsDocuments() throws Exception {
    // Set on the shared configuration before the archiver is built, since the archiver is handed
    // this configuration at construction.
    conf.archiveSignals = true;
    FSArchivingComponentImpl archiver = new FSArchivingComponentImpl(conf, ObjectMapperFactory.create(), metadataStore);
    archiver.archive(Collections.singletonList(PipelineDocument.newDocument("s1").addField("query", "hobbit")), "signal-docs", "_signals_ingest");

    List<String> archived = new ArrayList<>();
    // Replay hands each archived id to the callback; the first id is then read back as a signals
    // archive at version 0.
    archiver.processCollection("signal-docs", archived::add);
    PipelineDocument doc = archiver.readSignals(archived.get(0), "signal-docs", 0).getPipelineDocuments().iterator().next();
    assertEquals("hobbit", doc.getFirstFieldValue("query"));
  }

  /**
   * Package-private and static so ArchivingStoresTest can run the same scenario; it takes the
   * abstract base type so any backend fits.
   */
  static void saveReadReplayPurge(AbstractArchivingComponentImpl archiver, String collectionId) throws Exception {
    String first = "first version of the raw document, longer than one chunk";
    String second = "second version";
    // Archiving the same id into the same collection twice must yield a new version number each
    // time.
    int v1 = archiver.archive(stream(first), ArchiveMetadata.createRawDocMetadata("report.txt", collectionId, "pipe", null, null)).getVersion();
    int v2 = archiver.archive(stream(second), ArchiveMetadata.createRawDocMetadata("report.txt", collectionId, "pipe", null, null)).getVersion();
    assertNotEquals(v1, v2);

    assertEquals(first, read(archiver, collectionId, v1));
    assertEquals(second, read(archiver, collectionId, v2));

    List<String> replayed = new ArrayList<>();
    // Replay visits each document id once, so two versions of report.txt still give a single
    // entry.
    archiver.processCollection(collectionId, replayed::add);
    assertEquals(Collections.singletonList("report.txt"), replayed);

    // keepVersions is 1 in both test classes, so the purge leaves v2 and removes v1.
    archiver.deleteOldVersions("report.txt", collectionId);
    assertEquals(second, read(archiver, collectionId, v2));
    try {
      read(archiver, collectionId, v1);
      fail("version " + v1 + " should be purged");
    } catch (Exception expected) {
      // the purged version can no longer be read
    }
  }

  /**
   * Encodes as UTF-8 to match the UTF-8 decoding in read, so strings compare exactly.
   */
  static InputStream stream(String text) {
    return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Always reads report.txt; try-with-resources closes the archive stream even when decoding
   * fails.
   */
  private static String read(ArchivingComponent archiver, String collectionId, int version) throws Exception {
    try (InputStream in = archiver.read("report.txt", collectionId, version)) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }

  /**
   * Copies every zip entry into dir under its own name; Files.copy reads only up to the end of the
   * current entry and fails if a file already exists, so dir must start empty.
   */
  private static Path unzipBundledConfigSet(Path dir) throws Exception {
    Files.createDirectories(dir);
    try (ZipInputStream zip = new ZipInputStream(ArchivingBackendsTest.class.getClassLoader().getResourceAsStream("solr/conf/8.11.2.zip"))) {
      for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
        Files.copy(zip, dir.resolve(entry.getName()));
      }
    }
    return dir;
  }

  /** Sends everything to the test cluster's archive collection. */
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
      // Commit-within of 1000 milliseconds for every collection.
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
