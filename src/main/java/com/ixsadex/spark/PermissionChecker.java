/*
 * Decides whether a Hadoop user may read a Solr collection, catalog project or catalog asset by
 * sending HTTP GET requests to a Fusion server under that user's client. A failed request counts
 * as a denial, except for errors recognised as "not found", which let a Solr check fall back to a
 * catalog asset lookup. Checks that pass are remembered in a per-user set held in a small expiring
 * cache. grantReadAccess and checkQueryAccess share that cache, so later checks of the same
 * resource skip the network. Every probe goes through getFusionResource, and write checks always
 * throw.
 */
package com.ixsadex.spark;

import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.apollo.common.models.catalog.DataAsset;
import com.ixsadex.spark.catalog.FusionCatalogRelation;
import com.ixsadex.spark.fusion.FusionPipelineClient;

import java.security.AccessControlException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.security.sasl.AuthenticationException;

import org.apache.hadoop.security.UserGroupInformation;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.core.util.Throwables;
import org.apache.solr.common.SolrException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PermissionChecker {

  private static final Logger log = LoggerFactory.getLogger(PermissionChecker.class);

  /**
   * Unchecked and carries the id, so callers can tell a missing resource apart from a denial and
   * try another kind of lookup.
   */
  public static class ResourceNotFoundException extends RuntimeException {
    public final String resourceId;
    public ResourceNotFoundException(String resourceId) {
      super(resourceId + " not found!");
      this.resourceId = resourceId;
    }
  }

  /**
   * Holds at most 20 users. Expiry counts from when a user's set was put, not from later adds to
   * it, so each grant is rechecked within two minutes. Once a 21st user arrives, some user's set
   * is evicted and that user goes back to Fusion.
   */
  private final Cache<String, Set<SecuredResource>> grantedResourcesPerUser =
  CacheBuilder.newBuilder().maximumSize(20).expireAfterWrite(2, TimeUnit.MINUTES).build();

  private transient ObjectMapper objectMapper;
  /**
   * Creates the mapper lazily on first use; synchronized so concurrent callers share one instance.
   */
  protected synchronized ObjectMapper getJsonObjectMapper() {
    if (objectMapper == null)
      objectMapper = new ObjectMapper();
    return objectMapper;
  }

  public void grantReadAccess(String userId, SecuredResource sr) {
    // Get-or-create is race-safe: if two threads both miss, putIfAbsent keeps one set and the
    // loser adopts it. The set is backed by a ConcurrentHashMap, so adds need no lock.
    Set<SecuredResource> grantedResources = grantedResourcesPerUser.getIfPresent(userId);
    if (grantedResources == null) {
      grantedResources = Collections.newSetFromMap(new ConcurrentHashMap<SecuredResource, Boolean>());
      Set<SecuredResource> existing = grantedResourcesPerUser.asMap().putIfAbsent(userId, grantedResources);
      if (existing != null)
        grantedResources = existing;
    }
    grantedResources.add(sr);
  }

  /**
   * Returns normally when the user may read the resource, and throws AccessControlException
   * otherwise.
   */
  public void checkQueryAccess(UserGroupInformation ugi, SecuredResource resource) {
    // if there's a system identity configured, then allow all requests
    if (SparkThriftserverComponent.getSystemIdentity() != null)
      return;

    String userId = ugi.getUserName();
    if (userId == null) {
      log.error("Unable to determine current user!");
      throw new AccessControlException("Unable to determine current user!");
    }

    // An authentication failure is only logged, leaving the client absent, so it ends in the same
    // exception as a user with no client.
    Optional<FusionPipelineClient> maybeFusionClient = Optional.absent();
    try {
      maybeFusionClient = FusionHiveAuthenticationProvider.getFusionClientForUser(userId);
    } catch (AuthenticationException authenticationException) {
      log.error("User "+userId+" was not authenticated!", authenticationException);
    }

    if (!maybeFusionClient.isPresent())
      throw new AccessControlException("User "+userId+" was not authenticated!");

    // Uses the same race-safe get-or-create as grantReadAccess.
    Set<SecuredResource> grantedResources = grantedResourcesPerUser.getIfPresent(userId);
    if (grantedResources == null) {
      grantedResources = Collections.newSetFromMap(new ConcurrentHashMap<SecuredResource, Boolean>());
      Set<SecuredResource> existing = grantedResourcesPerUser.asMap().putIfAbsent(userId, grantedResources);
      if (existing != null)
        grantedResources = existing;
    }

    // A cached grant skips every HTTP round trip until the user's entry expires or is evicted.
    if (grantedResources.contains(resource)) {
      if (log.isDebugEnabled())
        log.debug("User {} already granted access to {} {}", userId, resource.resourceType(), resource.resource());
      return; // pre-authorized
    }

    FusionPipelineClient fusionClient = maybeFusionClient.get();
    if ("solr".equals(resource.resourceType())) {
      String collectionId = resource.resource();
      log.debug("Checking if user {} has read access to Solr collection {}", userId, collectionId);
      try {
        // rows=0 only tests that the user may search the collection; no documents are fetched.
        getFusionResource(fusionClient, userId, "Solr collection "+collectionId, "/api/apollo/solr/"+collectionId+"/select?q=*:*&rows=0&distrib.singlePass=true");
      } catch (ResourceNotFoundException notFound) {
        // not found means this isn't actually a Solr collection but maybe it's a catalog project or asset
        checkQueryAccessToAsset(fusionClient, resource, userId, grantedResources);
      } catch (SecurityException exc) {
        // A SecurityException is treated as "not a collection" only when its root cause is a
        // SolrException with code 404; any other cause is rethrown.
        Throwable rootCause = Throwables.getRootCause(exc);
        if (!(rootCause instanceof SolrException))
          throw exc;
        SolrException solrExc = (SolrException)rootCause;
        if (solrExc.code() != 404)
          throw exc;

        // 404 means this isn't actually a Solr collection but maybe it's a catalog project or asset
        checkQueryAccessToAsset(fusionClient, resource, userId, grantedResources);
      }
    } else if ("project".equals(resource.resourceType())) {
      String projectId = resource.resource();
      log.debug("Checking if user {} has read access to catalog project {}", userId, projectId);
      // No not-found handling here, so a ResourceNotFoundException reaches the caller.
      getFusionResource(fusionClient, userId, "Catalog project "+projectId, "/api/apollo/catalog/"+projectId);
    } else {
      // Any other resource type is resolved as a table through the catalog.
      checkQueryAccessToAsset(fusionClient, resource, userId, grantedResources);
    }

    // if we get here, then count this as read permission granted
    grantedResources.add(resource);
    log.debug("GRANTED READ access to {} to user: {}", resource, userId);
  }

  /**
   * Attempts to validate a user's read permissions to an asset. The table is first resolved
   * to an asset in the catalog, then a metadata request is sent to the catalog service for
   * that asset.
   */
  protected void checkQueryAccessToAsset(final FusionPipelineClient fusionClient, final SecuredResource resource, final String userId, final Set<SecuredResource> grantedResources) {
    // The lookup by table name decides which path runs: a known asset id is probed directly,
    // otherwise the catalog is searched by name.
    Optional<String> maybeAssetId = FusionCatalogRelation.getDataAssetIdForTable(resource.resource());
    if (maybeAssetId.isPresent()) {
      String assetId = maybeAssetId.get();
      log.debug("Checking if user {} has read access to catalog asset {}", userId, assetId);
      // Splits at the first dot. "sales.orders" gives /api/apollo/catalog/sales/assets/orders,
      // while "sales" with no dot gives /api/apollo/catalog/sales.
      int dotAt = assetId.indexOf(".");
      String projectId = (dotAt != -1) ? assetId.substring(0, dotAt) : assetId;
      String assetName = (dotAt != -1) ? assetId.substring(dotAt + 1) : null;
      String assetPath = (assetName != null)
        ? "/api/apollo/catalog/" + projectId + "/assets/" + assetName : "/api/apollo/catalog/" + projectId;
      // On success this branch records nothing itself; checkQueryAccess adds the grant after this
      // method returns.
      getFusionResource(fusionClient, userId, maybeAssetId.get(), assetPath);
    } else {
      String tableName = resource.resource();
      log.debug("Received permission request for {} to read from previously unseen table: {}", userId, tableName);
      // try to resolve the table name to a catalog asset in Fusion
      String availableServer = fusionClient.getAvailableServer();
      HttpGet httpGet = new HttpGet(availableServer+"/api/apollo/catalog/_search?name="+tableName);
      HttpEntity respBody = null;
      List<DataAsset> assets = null;
      try {
        respBody = fusionClient.sendRequestToFusion(httpGet, true);
        // Parses the search response as a JSON list of DataAsset.
        assets = getJsonObjectMapper().readValue(respBody.getContent(), new TypeReference<List<DataAsset>>(){});
      } catch (Exception exc) {
        log.error("Failed to resolve request to read from " + tableName + " due to: " + exc, exc);
        // The underlying exception text goes into the message only when debug logging is on.
        if (log.isDebugEnabled())
          throw new AccessControlException("User " + userId + " does not have access to protected resource " + tableName+" due to: "+exc);
        else
          throw new AccessControlException("User " + userId + " does not have access to protected resource " + tableName);
      } finally {
        // Releases the response: HttpEntityAndResponse is closed, any other entity is consumed. A
        // failure while consuming is only logged, so it cannot hide the result.
        if (respBody != null) {
          if (respBody instanceof FusionPipelineClient.HttpEntityAndResponse) {
            ((FusionPipelineClient.HttpEntityAndResponse)respBody).close();
          } else {
            try {
              EntityUtils.consume(respBody);
            } catch (Exception ignore) {
              log.warn("Failed to consume entity due to: " + ignore);
            }
          }
        }
      }

      // Nothing is thrown for an empty or missing search result, so the method returns normally.
      if (assets == null || assets.isEmpty()) {
        log.warn("Not checking access permissions to unknown table: "+resource.resource());
      } else {
        // table found, check if the user can access it ...
        DataAsset asset = assets.get(0);
        // Only the first search hit is checked. For project "sales" and name "orders" it probes
        // /api/apollo/catalog/sales/assets/orders/schema.
        String assetPath = "/api/apollo/catalog/"+asset.projectId+"/assets/"+asset.name+"/schema";
        getFusionResource(fusionClient, userId, asset.id, assetPath);
        // if we get here, then the user is allowed to read from this table
        grantedResources.add(resource);
      }
    }
  }

  /**
   * Has no result: returning normally means access is allowed, and the response body is discarded.
   * Not-found errors become ResourceNotFoundException and all other failures become
   * AccessControlException.
   */
  protected void getFusionResource(FusionPipelineClient fusionClient, String userId, String resourceId, String resourcePath) {
    String availableServer = fusionClient.getAvailableServer();
    HttpGet httpGet = new HttpGet(availableServer+resourcePath);
    HttpEntity httpEntity = null;
    try {
      httpEntity = fusionClient.sendRequestToFusion(httpGet, true);
    } catch (Exception e) {
      if (e instanceof SolrException) {
        SolrException solrExc = (SolrException)e;
        // Besides a 404, two message phrases, matched case-insensitively after lowercasing with
        // Locale.US, also count as not found.
        if (solrExc.code() == 404)
          throw new ResourceNotFoundException(resourceId);
        else {
          // also treat specific error messages as not found
          String msg = solrExc.getLocalizedMessage();
          if (msg != null) {
            String msgLc = msg.toLowerCase(Locale.US);
            if (msgLc.contains("table not found") || msgLc.contains("have any columns that can be exposed via sql"))
              throw new ResourceNotFoundException(resourceId);
          }
        }
      }

      // Reached for non-Solr exceptions and for Solr errors not recognised as not found.
      if (log.isDebugEnabled())
        throw new AccessControlException("User " + userId + " does not have access to secured " + resourceId + " due to: " + e);
      else
        throw new AccessControlException("User " + userId + " does not have access to protected asset: " + resourceId);
    } finally {
      // Same release rule as in the catalog search: close HttpEntityAndResponse, otherwise consume
      // and only log failures.
      if (httpEntity != null) {
        if (httpEntity instanceof FusionPipelineClient.HttpEntityAndResponse) {
          ((FusionPipelineClient.HttpEntityAndResponse)httpEntity).close();
        } else {
          try {
            EntityUtils.consume(httpEntity);
          } catch (Exception ignore) {
            log.warn("Failed to consume entity due to: " + ignore);
          }
        }
      }
    }
  }

  /**
   * Always throws, whatever the user or resource.
   */
  public void checkWriteAccess(UserGroupInformation ugi, SecuredResource resource) {
    // writes not supported yet
    throw new AccessControlException("Writes not currently supported!");
  } 
}
