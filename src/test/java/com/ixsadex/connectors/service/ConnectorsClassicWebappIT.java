package com.ixsadex.connectors.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.inject.servlet.GuiceFilter;
import com.ixsadex.apollo.common.Constants;
import com.ixsadex.apollo.common.Version;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.commons.io.IOUtils;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.x.discovery.ServiceDiscovery;
import org.apache.curator.x.discovery.ServiceDiscoveryBuilder;
import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.UriSpec;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The connectors-classic webapp, as its Jetty base deploys it (the listener and Guice's filter at
 * /connectors), starts on a ZooKeeper and Solr where the API's services are registered, publishes
 * its own services at its address and serves /connectors/v1/connectors-classic and the merged
 * /connectors/v1/connectors facade.
 */
public class ConnectorsClassicWebappIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static String get(int port, String path) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + port + "/connectors/v1/" + path).openConnection();
    assertEquals(path, 200, c.getResponseCode());
    try (InputStream in = c.getInputStream()) {
      return IOUtils.toString(in, StandardCharsets.UTF_8);
    }
  }

  @Test
  public void webappStartsAndServesTheClassicConnectors() throws Exception {
    int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    MiniSolrCloudCluster solr = new MiniSolrCloudCluster(1, tmp.newFolder("solr").toPath(), JettyConfig.builder().build());
    String zk = solr.getZkServer().getZkAddress().replace("/solr", "");
    System.setProperty("curator.zk.connect", zk);
    System.setProperty("curator.namespace", "fusion");
    System.setProperty("com.ixsadex.apollo.solr.zk.connect", zk + "/solr");
    System.setProperty("com.ixsadex.apollo.app.port", String.valueOf(port));
    System.setProperty("com.ixsadex.apollo.app.hostname", "localhost");
    System.setProperty("apollo.connectors.app", tmp.newFolder("app").getPath());
    System.setProperty("apollo.connectors.data", tmp.newFolder("data").getPath());
    System.setProperty("var.dir", tmp.newFolder("var").getPath());
    try (CuratorFramework curator = CuratorFrameworkFactory.builder().connectString(zk).namespace("fusion")
        .retryPolicy(new RetryOneTime(100)).build()) {
      curator.start();
      // The API's services the webapp asks for while it starts.
      ServiceDiscovery<ResourceDescriptor> discovery = ServiceDiscoveryBuilder.builder(ResourceDescriptor.class).client(curator)
          .basePath(Constants.DEFAULT_CURATOR_SERVICES_PATH).serializer(new JsonInstanceSerializer<>(ResourceDescriptor.class)).build();
      discovery.start();
      for (String name : new String[] {"blobs", "index-pipelines", "connectors-experimental"}) {
        String uri = "http://localhost:1/api/v1/" + name;
        discovery.registerService(ServiceInstance.<ResourceDescriptor>builder().name(Version.getServiceNameWithVersion(name))
            .address("localhost").port(1).uriSpec(new UriSpec(uri)).payload(new ResourceDescriptor(uri, Version.CURRENT_API_VERSION)).build());
      }

      Server server = new Server(port);
      ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
      context.setContextPath("/connectors");
      context.addEventListener(new ConnectorServiceGuiceContextListener());
      context.addFilter(GuiceFilter.class, "/*", EnumSet.of(DispatcherType.REQUEST));
      server.setHandler(context);
      server.start();
      try {
        assertEquals("[]", get(port, "connectors-classic/plugins"));
        assertTrue(get(port, "connectors-classic/service/status").contains("\"status\":\"ok\""));
        assertEquals("{\"datasources\":0}", get(port, "connectors-classic/usage"));
        // The merged facade asks this service (classic) and the connectors-rpc one, which is down here.
        assertEquals("[]", get(port, "connectors/plugins"));
        assertTrue(get(port, "nodes").contains("\"connectors-classic::v1\":[\"http://localhost:" + port + "/connectors/v1/connectors-classic\"]"));
      } finally {
        server.stop();
        discovery.close();
      }
    } finally {
      solr.shutdown();
    }
  }
}
