/*
 * Starts Jetty on a free port with the OpenCMIS AtomPub servlet in front of an in-memory
 * repository named docs. It adds one folder holding one text document through a CMIS session, then
 * crawls that repository with the lucid.cmis connector. Helpers from DrupalCrawlTest build the
 * connector and datasource and run the crawl, keeping one value per crawled item from the
 * cmis:name field. The server is stopped in finally whether the crawl succeeds or not.
 */
package com.ixsadex.connectors.anda;

import static org.junit.Assert.assertEquals;

import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.inmemory.server.InMemoryServiceFactoryImpl;
import org.apache.chemistry.opencmis.server.impl.CmisRepositoryContextListener;
import org.apache.chemistry.opencmis.server.impl.atompub.CmisAtomPubServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.Test;

/**
 * An Alfresco datasource (lucid.cmis, the Anda crawl of the CMIS fetcher) on an OpenCMIS
 * in-memory repository served over AtomPub: from the server's root the crawl reaches every folder
 * and document.
 */
public class CmisCrawlTest {

  @Test
  public void crawlsTheFoldersAndDocumentsOfTheRepository() throws Exception {
    Map<String, String> repo = new HashMap<>();
    // This id must match REPOSITORY_ID in the session parameters below.
    repo.put("InMemoryServer.RepositoryId", "docs");
    InMemoryServiceFactoryImpl factory = new InMemoryServiceFactoryImpl();
    factory.init(repo);
    // Port 0 picks a free port, which is read back from the first connector once the server has
    // started.
    Server server = new Server(0);
    ServletContextHandler context = new ServletContextHandler();
    context.setContextPath("/cmis");
    // The AtomPub servlet takes its services factory from this context attribute, so the in-memory
    // factory has to be in place before start.
    context.setAttribute(CmisRepositoryContextListener.SERVICES_FACTORY, factory);
    ServletHolder atom = new ServletHolder(new CmisAtomPubServlet());
    // The basic-auth handler reads the user and password from each request. Both the setup session
    // and the datasource send them.
    atom.setInitParameter("callContextHandler", "org.apache.chemistry.opencmis.server.shared.BasicAuthCallContextHandler");
    atom.setInitParameter("cmisVersion", "1.1");
    context.addServlet(atom, "/atom11/*");
    server.setHandler(context);
    server.start();
    try {
      // Built from the chosen port and the servlet's /cmis/atom11 mapping. Both the setup session
      // and the datasource use it.
      String url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/cmis/atom11";
      Map<String, String> params = new HashMap<>();
      params.put(SessionParameter.ATOMPUB_URL, url);
      params.put(SessionParameter.BINDING_TYPE, BindingType.ATOMPUB.value());
      params.put(SessionParameter.USER, "editor");
      params.put(SessionParameter.PASSWORD, "secret");
      params.put(SessionParameter.REPOSITORY_ID, "docs");
      Session session = SessionFactoryImpl.newInstance().createSession(params);
      Map<String, Object> props = new HashMap<>();
      // The same props map is reused for the document below, with its type and name overwritten.
      props.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
      props.put(PropertyIds.NAME, "guides");
      Folder guides = session.getRootFolder().createFolder(props);
      props.put(PropertyIds.OBJECT_TYPE_ID, "cmis:document");
      props.put(PropertyIds.NAME, "intro.txt");
      byte[] text = "how to begin".getBytes(StandardCharsets.UTF_8);
      // VersioningState.NONE creates the document unversioned. The stream length is the UTF-8 byte
      // count of the text.
      guides.createDocument(props, new ContentStreamImpl("intro.txt", BigInteger.valueOf(text.length),
          "text/plain", new ByteArrayInputStream(text)), VersioningState.NONE);

      Connector connector = DrupalCrawlTest.connector("lucid.cmis");
      DataSource ds = DrupalCrawlTest.datasource("cmis-docs", "lucid.cmis", "alfresco");
      ds.setProperty("f.cmis_repo_url", url);
      ds.setProperty("f.cmis_username", "editor");
      ds.setProperty("f.cmis_password", "secret");
      Map<String, Object> crawled = new TreeMap<>();
      // cmis:name selects the field whose value is kept for each crawled item, so the map's values
      // are object names.
      JobStatus status = DrupalCrawlTest.crawl(connector, ds, crawled, "cmis:name");
      assertEquals(status.getMessage(), JobStatus.State.FINISHED, status.getState());
      // A TreeSet sorts and drops duplicates, so crawl order does not matter. Exactly the folder
      // and the document must appear.
      assertEquals("[guides, intro.txt]", new TreeSet<>(crawled.values()).toString());
    } finally {
      server.stop();
    }
  }
}
