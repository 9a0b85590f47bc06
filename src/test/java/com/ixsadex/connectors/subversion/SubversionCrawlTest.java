package com.ixsadex.connectors.subversion;

import static org.junit.Assert.assertEquals;

import com.google.inject.Guice;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.common.models.DataSource;
import com.ixsadex.common.models.JobStatus;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.ConnectorJob;
import com.ixsadex.connectors.delegate.DefaultConnectorDelegate;
import com.ixsadex.connectors.models.ConnectorConfig;
import com.ixsadex.connectors.pipeline.PipelineProcessor;

import java.io.File;
import java.lang.reflect.Proxy;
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
 * A crawl of a Subversion repository made from a folder of files: every file reaches the
 * job's pipeline as one document with its content, and the job ends FINISHED with its counters.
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

    Map<String, String> crawled = new TreeMap<>();
    PipelineProcessor pipeline = (PipelineProcessor) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {PipelineProcessor.class}, (proxy, method, args) -> {
          if ("process".equals(method.getName()) && args.length == 2) {
            PipelineDocument doc = (PipelineDocument) args[0];
            crawled.put(doc.getId(), new String(doc.getContent(), StandardCharsets.UTF_8));
          }
          return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
        });
    Connector connector = new Connector();
    connector.setDelegate(new DefaultConnectorDelegate(connector, Guice.createInjector(), null, null));
    connector.setConfig(new ConnectorConfig("lucid.subversion", null, SubversionConnector.class.getName(), null,
        SubversionFetcher.class.getName(), null, null, null, null, null, null, null, null));
    DataSource ds = new DataSource("svn-docs", "lucid.subversion", SubversionConnector.SUBVERSION_TYPE);
    ds.setProperty("url", url.toString());
    // Not "package": the JavaHL calls are served by SVNKit's pure-Java implementation.
    ds.setProperty(SubversionType.SUBVERSION_NATIVE_LIBRARY, "svnkit");

    ConnectorJob job = new ConnectorJob();
    job.init(connector, ds, pipeline, null);
    job.start();

    assertEquals(JobStatus.State.FINISHED, job.getJobStatus().getState());
    assertEquals("{guide/intro.txt=an introduction, readme.txt=hello subversion}", crawled.toString());
    assertEquals(2, job.getJobStatus().getCounter("new"));
  }
}
