package com.ixsadex.connectors.subversion;

import static org.junit.Assert.assertEquals;

import com.ixsadex.common.models.DataSource;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.service.ConnectorsClassicWebappIT;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNClientManager;

/**
 * A crawl of a Subversion repository made from a folder of files, through the running program:
 * every file reaches the datasource's collection as one document with its content, and the job
 * ends FINISHED with its counters; a second datasource of the connector fills its own collection.
 */
public class SubversionCrawlTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void crawlsEveryFileOfTheRepository() throws Exception {
    File folder = tmp.newFolder("docs");
    Files.write(new File(folder, "readme.txt").toPath(), "hello subversion".getBytes(StandardCharsets.UTF_8));
    File guide = new File(folder, "guide");
    guide.mkdir();
    Files.write(new File(guide, "intro.txt").toPath(), "an introduction".getBytes(StandardCharsets.UTF_8));
    SVNURL url = SVNRepositoryFactory.createLocalRepository(tmp.newFolder("repo"), true, false);
    SVNClientManager svn = SVNClientManager.newInstance();
    try {
      svn.getCommitClient().doImport(folder, url, "import docs", null, false, false, SVNDepth.INFINITY);
    } finally {
      svn.dispose();
    }

    ConnectorConfig connector = new ConnectorConfig("lucid.subversion", null, SubversionConnector.class.getName(), null,
        SubversionFetcher.class.getName(), null, null, null, null, null, null, null, null);
    DataSource ds = new DataSource("svn-docs", "lucid.subversion", SubversionConnector.SUBVERSION_TYPE);
    ds.setProperty("url", url.toString());
    // Not "package": the JavaHL calls are served by SVNKit's pure-Java implementation.
    ds.setProperty(SubversionType.SUBVERSION_NATIVE_LIBRARY, "svnkit");

    Map<String, Object> crawled = new TreeMap<>();
    JobStatus status = ConnectorsClassicWebappIT.crawl(connector, ds, crawled);
    assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
    assertEquals("{guide/intro.txt=an introduction, readme.txt=hello subversion}", crawled.toString());
    assertEquals(2, status.getCounter("new"));

    // A second datasource of the connector has a pipeline and collection of its own.
    DataSource copy = new DataSource("svn-copy", "lucid.subversion", SubversionConnector.SUBVERSION_TYPE);
    copy.getProperties().putAll(ds.getProperties());
    Map<String, Object> copied = new TreeMap<>();
    ConnectorsClassicWebappIT.crawl(connector, copy, copied);
    assertEquals(crawled, copied);
  }
}
