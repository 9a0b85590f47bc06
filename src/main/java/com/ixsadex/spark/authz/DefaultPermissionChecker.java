/*
 * Decides READ access to SQL resources by replaying the request to Fusion as the querying user.
 * The user's authenticated FusionPipelineClient issues an HTTP GET, and a successful response
 * grants access. Grants are cached per user, so repeated queries skip the round trip. Solr
 * collections are probed with a zero-row select and fall back to a catalog asset check when Fusion
 * reports them missing, projects are fetched from the catalog, and anything else goes through the
 * asset check. Denials surface as AccessControlException, while ResourceNotFoundException signals
 * a missing resource from getFusionResource to its callers.
 */
package com.ixsadex.spark.authz;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.ixsadex.apollo.common.models.catalog.DataAsset;
import com.ixsadex.spark.FusionHiveAuthenticationProvider;
import com.ixsadex.spark.SecuredResource;
import com.ixsadex.spark.SparkThriftserverComponent;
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
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.core.util.Throwables;
import org.apache.solr.common.SolrException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation checks for READ access by making a request to Fusion's proxy ...
 */
public class DefaultPermissionChecker implements PermissionChecker {

  private static final Logger log = LoggerFactory.getLogger(DefaultPermissionChecker.class);

  /**
   * Holds up to 20 users. Each set is put only when it is created, so all of a user's grants
   * expire together 2 minutes after that user's first check.
   */
  private final Cache<String, Set<SecuredResource>> grantedResourcesPerUser =
          CacheBuilder.newBuilder().maximumSize(20).expireAfterWrite(2, TimeUnit.MINUTES).build();
  private transient ObjectMapper objectMapper;

  protected String zkConnect;
  protected String zkNamespace;
  protected String fusionApiBase;

  public void init(String zkConnect, String zkNamespace) {
    this.zkConnect = zkConnect;
    this.zkNamespace = zkNamespace;
    this.fusionApiBase = SparkThriftserverComponent.getFusionProxyHosts();
    log.debug("Initialized: fusionApiBase={}, zkConnect={}, zkNamespace={}", fusionApiBase, zkConnect, zkNamespace);
  }

  /**
   * Synchronized lazy creation, so one ObjectMapper is built and then reused across calls.
   */
  protected synchronized ObjectMapper getJsonObjectMapper() {
    if (objectMapper == null)
      objectMapper = new ObjectMapper();
    return objectMapper;
  }

  /**
   * Logs an AuthenticationException, for example from a failed client rebuild, and turns it into
   * absent, which checkQueryAccess reports as not authenticated.
   */
  protected Optional<FusionPipelineClient> getFusionClientForUser(String userId) {
    Optional<FusionPipelineClient> maybeFusionClient;
    try {
      maybeFusionClient = FusionHiveAuthenticationProvider.getFusionClientForUser(userId);
    } catch (AuthenticationException authenticationException) {
      log.error("User " + userId + " was not authenticated!", authenticationException);
      maybeFusionClient = Optional.absent();
    }
    return maybeFusionClient;
  }

  /**
   * The single request point that getFusionResource uses; the catalog search in
   * checkQueryAccessToAsset calls the client directly instead.
   */
  protected HttpEntity sendRequestToFusion(FusionPipelineClient fusionClient, HttpUriRequest httpRequest) throws Exception {
    return fusionClient.sendRequestToFusion(httpRequest, true);
  }

  @Override
  public void checkQueryAccess(UserGroupInformation ugi, SecuredResource resource) {
    final String userId = ugi.getUserName();
    if (userId == null) {
      log.error("Unable to determine current user!");
      throw new AccessControlException("Unable to determine current user!");
    }

    Optional<FusionPipelineClient> maybeFusionClient = getFusionClientForUser(userId);
    if (!maybeFusionClient.isPresent()) {
      throw new AccessControlException("User "+userId+" was not authenticated!");
    }

    Set<SecuredResource> grantedResources = grantedResourcesPerUser.getIfPresent(userId);
    if (grantedResources == null) {
      grantedResources = Collections.newSetFromMap(new ConcurrentHashMap<SecuredResource, Boolean>());
      grantedResourcesPerUser.put(userId, grantedResources);
    }

    // A cache hit returns without contacting Fusion, so a change to permissions in Fusion is seen
    // only after the user's grant set expires.
    if (grantedResources.contains(resource)) {
      if (log.isDebugEnabled())
        log.debug("User {} already granted access to {} {}", new Object[]{userId, resource.resourceType(), resource.resource()});

      return; // already granted
    }

    FusionPipelineClient fusionClient = maybeFusionClient.get();
    if ("solr".equals(resource.resourceType())) {
      String collectionId = resource.resource();
      log.debug("Checking if user {} has read access to Solr collection {}", userId, collectionId);
      try {
        // rows=0 asks for no documents, so the call only tests whether the user may query the
        // collection.
        getFusionResource(fusionClient, userId, "Solr collection " + collectionId,
                "/api/apollo/solr/" + collectionId + "/select?q=*:*&rows=0&distrib.singlePass=true");
      } catch (ResourceNotFoundException notFound) {
        checkQueryAccessToAsset(fusionClient, resource, userId, grantedResources);
      } catch (SecurityException exc) {
        Throwable rootCause = Throwables.getRootCause(exc);
        if (!(rootCause instanceof SolrException))
          throw exc;

        SolrException solrExc = (SolrException)rootCause;
        if (solrExc.code() != 404)
          throw exc;

        checkQueryAccessToAsset(fusionClient, resource, userId, grantedResources);
      }
    } else if ("project".equals(resource.resourceType())) {
      String projectId = resource.resource();
      log.debug("Checking if user {} has read access to catalog project {}", userId, projectId);
      getFusionResource(fusionClient, userId, "Catalog project " + projectId,
              "/api/apollo/catalog/" + projectId);
    } else {
      // Any type other than solr or project is treated as a catalog table name.
      checkQueryAccessToAsset(fusionClient, resource, userId, grantedResources);
    }

    // if we get here, then success!
    grantedResources.add(resource);

    // Reached only when no check threw. The resource has been added to the granted set, so later
    // calls return at the cache check until the set expires.
    log.debug("GRANTED READ access to {} to user: {}", resource, userId);
  }

  protected void checkQueryAccessToAsset(FusionPipelineClient fusionClient, SecuredResource resource, String userId, Set<SecuredResource> grantedResources) {
    // When an asset id is known for the table it is checked directly; otherwise the catalog is
    // searched by table name.
    Optional<String> maybeAssetId = FusionCatalogRelation.getDataAssetIdForTable(resource.resource());
    if (maybeAssetId.isPresent()) {
      String assetId = maybeAssetId.get();
      log.debug("Checking if user {} has read access to catalog asset {}", userId, assetId);

      int dotAt = assetId.indexOf(".");
      String projectId = dotAt != -1 ? assetId.substring(0, dotAt) : assetId;
      String assetName = dotAt != -1 ? assetId.substring(dotAt + 1) : null;

      String assetPath = (assetName != null) ? "/api/apollo/catalog/" + projectId + "/assets/" + assetName :
              "/api/apollo/catalog/" + projectId;

      getFusionResource(fusionClient, userId, maybeAssetId.get(), assetPath);
    } else {

      // have not seen access to this asset before ...
      String tableName = resource.resource();
      log.debug("Received permission request for {} to read from previously unseen table: {}", userId, tableName);
      String availableServer = fusionClient.getAvailableServer();
      HttpGet httpGet = new HttpGet(availableServer + "/api/apollo/catalog/_search?name=" + tableName);
      HttpEntity respBody = null;
      List<DataAsset> assets = null;
      try {
        respBody = fusionClient.sendRequestToFusion(httpGet, true);
        // Jackson reads the body as a list of DataAsset. An HTTP failure and a parse failure both
        // become a denial, and the cause appears in the message only at debug level.
        assets = getJsonObjectMapper().readValue(respBody.getContent(), new TypeReference<List<DataAsset>>() {});
      } catch (Exception exc) {
        log.error("Failed to resolve request to read from " + tableName + " due to: " + exc, exc);
        if (log.isDebugEnabled())
          throw new AccessControlException("User " + userId + " does not have access to protected resource " + tableName + " due to: " + exc);
        else
          throw new AccessControlException("User " + userId + " does not have access to protected resource " + tableName);
      } finally {
        // Closing or consuming the entity releases its connection whether or not parsing
        // succeeded.
        if (respBody != null) {
          if (respBody instanceof FusionPipelineClient.HttpEntityAndResponse) {
            ((FusionPipelineClient.HttpEntityAndResponse)respBody).close();
          } else {
            try {
              EntityUtils.consume(respBody);
            } catch (Exception ignore) {
              log.warn("Failed to consume entity due to: "+ignore);
            }
          }
        }
      }

      // An unknown table is logged but not denied: the method returns normally, and
      // checkQueryAccess then grants it.
      if (assets == null || assets.isEmpty()) {
        log.warn("Not checking access permissions to unknown table: " + resource.resource());
      } else {
        // Only the first search hit is checked, through its schema endpoint.
        DataAsset asset = assets.get(0);

        // also check they have read permission from the schema API to ensure the asset is not restricted in some way
        String assetPath = "/api/apollo/catalog/" + asset.projectId + "/assets/" + asset.name + "/schema";
        getFusionResource(fusionClient, userId, asset.id, assetPath);
        grantedResources.add(resource); // only remembered once the schema check has passed
      }
    }
  }

  /**
   * Request a resource (via HTTP GET) from Fusion, which succeeds if the resource exists and the user has read access
   */
  protected void getFusionResource(FusionPipelineClient fusionClient, String userId, String resourceId, String resourcePath) {
    // Builds the URL from the server the client currently reports as available, and maps any
    // exception from the request to either not-found or a denial.
    String availableServer = fusionClient.getAvailableServer();
    HttpGet httpGet = new HttpGet(availableServer + resourcePath);
    HttpEntity httpEntity = null;
    try {
      httpEntity = sendRequestToFusion(fusionClient, httpGet);
    } catch (Exception e) {

      // Only a SolrException can mean not found: either code 404, or a message naming a missing
      // table or a table with no columns that can be exposed via SQL.
      if (e instanceof SolrException) {
        SolrException solrExc = (SolrException)e;
        if (solrExc.code() == 404)
          throw new ResourceNotFoundException(resourceId);

        // TODO: is there a nicer way than looking for a particular string in the message?
        String msg = solrExc.getLocalizedMessage();
        if (msg != null) {
            // Locale.US keeps lower-casing independent of the default locale, so the substring
            // tests behave the same everywhere.
            String msgLc = msg.toLowerCase(Locale.US);
            if (msgLc.contains("table not found") || msgLc.contains("have any columns that can be exposed via sql"))
              throw new ResourceNotFoundException(resourceId);
        }
      }

      // Every other failure is a denial, and the underlying error appears in the message only when
      // debug logging is on.
      if (log.isDebugEnabled())
        throw new AccessControlException("User "+userId+" does not have access to secured "+resourceId+" due to: "+e);
      else
        throw new AccessControlException("User "+userId+" does not have access to protected asset: "+resourceId);
    } finally {
      if (httpEntity != null) {
        if (httpEntity instanceof FusionPipelineClient.HttpEntityAndResponse) {
          ((FusionPipelineClient.HttpEntityAndResponse)httpEntity).close();
        } else {
          try {
            EntityUtils.consume(httpEntity);
          } catch (Exception ignore) {
            log.warn("Failed to consume entity due to: "+ignore);
          }
        }
      }
    }
  }

}
