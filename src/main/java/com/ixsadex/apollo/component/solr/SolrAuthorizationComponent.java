/*
 * Decides whether a principal may send a Solr request that names collections or shards. For each
 * comma-separated collection name it looks up the Fusion collection with that Solr name in the
 * same search cluster and checks the proxy permission on that collection. If that permission is
 * not granted, it falls back to the admin proxy permission on the cluster path for that name. A
 * non-empty shards list needs the admin proxy permission on the cluster root. The first denial
 * throws AccessDeniedException; otherwise the ids of the matched Fusion collections are returned.
 */
package com.ixsadex.apollo.component.solr;

import com.google.inject.Singleton;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.resources.SolrAdminProxyResource;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.solr.common.util.StrUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class SolrAuthorizationComponent {
  private static Logger LOG = LoggerFactory.getLogger(SolrAuthorizationComponent.class);
  public static final String COLLECTIONS_PARAM = "collection";
  public static final String SHARDS_PARAM = "shards";

  private final CollectionComponent collectionComponent;

  @Inject
  public SolrAuthorizationComponent(CollectionComponent collectionComponent) {

    this.collectionComponent = collectionComponent;
  }

  /**
   * If the request contains a collection or a shards param, validate that the principal has access to all the
   * collections being queried. It checks for access in order of:
   * 1) SolrProxyResource
   * 2) SolrAdminProxyResource
   *
   * Returns the ids of the Fusion collections matching the requested Solr collections.
   */
  public List<String> checkSolrCollectionAndShardsParams(String searchClusterId, String collectionParam, String shardsParam, AuthorizationContext authorizationContext) throws Exception {

    // An id is added as soon as a collection matches, even when access is later granted only
    // through the admin fallback.
    final List<String> fusionCollectionIds = new ArrayList<>();

    final Class searchProxyClass = SolrProxyResource.class;

    if (collectionParam != null) {
      List<String> collectionList = splitParamValue(collectionParam);
      if (!collectionList.isEmpty()) {
        for (String solrCollection : collectionList) {

          boolean isGranted = false;

          // Collections are listed again for each requested name, and only the first one matching
          // both Solr name and cluster id is considered.
          List<Collection> collections = collectionComponent.listCollections();
          for (Collection collection : collections) {
            if (solrCollection.equals(collection.solrParams.name) && searchClusterId.equals(collection.searchClusterId)) {
              fusionCollectionIds.add(collection.id);
              if (authorizationContext.isAuthorized(searchProxyClass, "proxyRequestToSolr", collection.id, "/")) {
                isGranted = true;
              }
              break; // break out of loop through collections
            }
          }

          // If SolrProxyResource authorization has not been granted, check if SolrAdminProxyResource is authorized.
          if (!isGranted) {
            // A name with no matching Fusion collection also lands here, so for example 'logs'
            // with no match is allowed only if the principal may use the admin proxy on this
            // cluster for the path '/logs/'.
            if (!authorizationContext.isAuthorized(SolrAdminProxyResource.class, "proxyGetRequestToSolr", searchClusterId, "/" + solrCollection + "/")) {
              throw new AccessDeniedException("Access to Solr collection '" + solrCollection + "' is not authorized");
            }
          }
        }
      }
    }

    if (shardsParam != null) {
      List<String> shardList = splitParamValue(shardsParam);
      if (!shardList.isEmpty()) {
        // Shards are not checked one by one: a single admin check on the cluster root covers the
        // whole list.
        if (!authorizationContext.isAuthorized(SolrAdminProxyResource.class, "proxyGetRequestToSolr", searchClusterId, "/")) {
          throw new AccessDeniedException("Access to querying shards '" + shardsParam + "' is not authorized");
        }
      }
    }

    return fusionCollectionIds;
  }

  /**
   * Uses Solr's splitSmart to split the raw parameter value on commas.
   */
  public static List<String> splitParamValue(String value) {
    return StrUtils.splitSmart(value, ",", true);
  }
}
