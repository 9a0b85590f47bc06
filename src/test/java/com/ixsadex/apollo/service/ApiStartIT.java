package com.ixsadex.apollo.service;

import static org.junit.Assert.assertTrue;

import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.SearchClusterStore;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

import org.apache.solr.client.solrj.embedded.JettyConfig;
import org.apache.solr.cloud.MiniSolrCloudCluster;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The API's listener starts the program in process, as the webapp does, on a SolrCloud and
 * ZooKeeper of the test's own: the injector holds every auto-bound class, the services register
 * the resources of the collection, index pipeline, parser, blob, archive and core API jobs in
 * ZooKeeper, and the default search cluster is created on the configured Solr. An integration
 * test (failsafe, its own JVM): the API installs its configuration for the whole process.
 */
public class ApiStartIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void theListenerStartsTheServicesOfTheApi() throws Exception {
    MiniSolrCloudCluster solr = new MiniSolrCloudCluster(1, tmp.newFolder("solr").toPath(), JettyConfig.builder().setContext("/solr").build());
    System.setProperty("curator.zk.connect", solr.getZkServer().getZkHost());
    System.setProperty("com.ixsadex.apollo.solr.zk.connect", solr.getZkServer().getZkAddress());
    System.setProperty("var.dir", tmp.newFolder("var").getPath());
    ApiGuiceContextListener listener = new ApiGuiceContextListener();
    ServletContext context = (ServletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {ServletContext.class},
        (proxy, method, args) -> method.getName().equals("getContextPath") ? "/api" : null);
    try {
      listener.contextInitialized(new ServletContextEvent(context));
      CuratorComponent curator = listener.getInjector().getInstance(CuratorComponent.class);
      List<String> services = curator.get().getChildren().forPath("/services");
      for (String service : Arrays.asList("collections", "features", "schema", "partitions", "synonyms-editor", "taxonomy",
          "solr-config", "searchLogs", "index-pipelines", "index-stages", "index-profiles", "index-pipeline-templates",
          "parsers", "parser-templates", "system-autocomplete", "archive", "webapps-admin", "objects", "links", "license",
          "blobs", "apps", "configurations", "system", "solr", "swagger", "dynamicSchema")) {
        assertTrue(service + " is not registered: " + services, services.contains(service + "::v1"));
      }
      // the default search cluster is the Solr that the configuration names, once the API reaches it
      SearchClusterStore clusters = listener.getInjector().getInstance(SearchClusterStore.class);
      for (int i = 0; i < 300 && !clusters.getItem(SearchCluster.DEFAULT_CLUSTER).isPresent(); i++) {
        Thread.sleep(100);
      }
      assertTrue(clusters.getItem(SearchCluster.DEFAULT_CLUSTER).isPresent());
    } finally {
      listener.contextDestroyed(new ServletContextEvent(context));
      solr.shutdown();
      System.clearProperty("curator.zk.connect");
      System.clearProperty("com.ixsadex.apollo.solr.zk.connect");
      System.clearProperty("var.dir");
    }
  }
}
