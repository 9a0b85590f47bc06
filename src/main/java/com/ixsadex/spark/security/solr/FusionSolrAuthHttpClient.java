/*
 * Builds an authenticated SolrJ client builder for the search cluster whose connect string matches
 * the ZooKeeper host passed to the constructor. getHttpClientBuilder asks getAuthContext, which
 * asks getSearchCluster. That method pulls the cluster store from the Spark job injector, lists
 * every known cluster, and lets lookupSearchClusterWithZkHost pick the match. Errors while
 * building the builder are printed and turned into a null result rather than thrown.
 */
package com.ixsadex.spark.security.solr;

import com.google.inject.Injector;
import com.ixsadex.apollo.common.auth.AuthContext;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.SearchCluster;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.SearchClusterStore;
import com.ixsadex.apollo.component.ZooKeeperConfigurationComponent;
import com.ixsadex.apollo.solrj.AuthenticatedHttpSolrClient;
import com.ixsadex.spark.job.SparkJobInjector;
import com.ixsadex.spark.util.FusionAuthHttpClient;

import java.lang.invoke.MethodHandles;
import java.util.Collection;

import org.apache.solr.client.solrj.impl.BinaryResponseParser;
import org.apache.solr.client.solrj.impl.HttpSolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FusionSolrAuthHttpClient extends FusionAuthHttpClient {

  private static final Logger logger = LoggerFactory.getLogger(MethodHandles.lookup().lookupClass());

  public FusionSolrAuthHttpClient(String zkHost) {
    super(zkHost);
  }

  /**
   * Returns null when the auth context can't be created, so callers must check for null before
   * calling build on the result.
   */
  public HttpSolrClient.Builder getHttpClientBuilder() throws Exception {
    try {
      AuthContext context = this.getAuthContext();
      return new AuthenticatedHttpSolrClient.Builder()
              .withAuthContext(context).withResponseParser(new BinaryResponseParser());
    } catch (Exception e) {
      e.printStackTrace();
    } catch (RESTError restError) {
      restError.printStackTrace();
    }
    return null;
  }

  public AuthContext getAuthContext() throws Exception, RESTError {
    AuthContext authContext = AuthContext.createAuthContext(this.getSearchCluster());
    return authContext;
  }

  public SearchCluster getSearchCluster() throws Exception, RESTError {
    SearchCluster cluster = null;

    // Components come from the injector that SparkJobInjector.get returns, so the job's injector
    // must be set up before this method is called.
    Injector injector = SparkJobInjector.get();

    // some of the components below aren't used, but we're referencing them here to make sure their dependencies
    // are injected into SearchClusterStore, which is used
    ConfigurationComponent config = injector.getInstance(ConfigurationComponent.class);
    ZooKeeperConfigurationComponent zkConfig = injector.getInstance(ZooKeeperConfigurationComponent.class);
    SearchClusterStore searchClusterStore = injector.getInstance(SearchClusterStore.class);
    Collection<SearchCluster> searchClusters = searchClusterStore.getItems();
    // May be null when no cluster matches; the null is passed on unchanged to
    // AuthContext.createAuthContext.
    cluster = this.lookupSearchClusterWithZkHost(searchClusters);

    return cluster;
  }

  /**
   * Compares each cluster's connect string with getZkHost using exact string equality and returns
   * the first match. For example, "zk1:2181/solr" does not match "zk1:2181", so a differing chroot
   * or host order yields no match. When nothing matches, an error is logged and null is returned.
   */
  protected SearchCluster lookupSearchClusterWithZkHost(Collection<SearchCluster> searchClusters) throws Exception {
    String zkHost = getZkHost();
    for (SearchCluster cluster : searchClusters) {
      if (cluster.getConnectString().equals(getZkHost())) {
        logger.info("Found matching search cluster with id '" + cluster.getId() + "' for zkhost '" + zkHost + "'");
        return cluster;
      }
    }
    logger.error("Error retrieving search cluster for zkHost " + zkHost);
    return null;
  }

}
