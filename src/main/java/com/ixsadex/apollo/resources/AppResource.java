package com.ixsadex.apollo.resources;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.GenericProxyResource;
import com.ixsadex.apollo.client.LocalFusionClient;
import com.ixsadex.apollo.client.resources.AppClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.component.AppComponent;
import com.ixsadex.apollo.component.FusionAppCache;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.GlobPermissionSerializer;
import com.ixsadex.apollo.security.HttpMethod;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.RegexpAuthorizer;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * App resource. In addition to the standard CRUD methods, App proxies requests to the services of its resources,
 * adding implicit permissions limited to the resources within the App.
 */
@ServiceName("apps") @Path("/apps")
public class AppResource extends DefaultCrudResource<FusionApp> implements AppClientResource {

  /**
   * Appended to any incoming Via chain by setViaHeader, so each hop through this resource adds one
   * entry.
   */
  public static final String VIA_HEADER_VALUE = "1.0 " + AppResource.class.getCanonicalName();

  // headers that shouldn't be copied during proxying
  private static final List<String> HEADERS_TO_NOT_COPY = Arrays.asList("Transfer-Encoding".toUpperCase());

  private final LocalFusionClient fusionClient;
  private final LinkManager linkManager;
  /**
   * Keys are all lowercase because getServiceName lowercases the path segment before the lookup. A
   * new key in another case could never be matched.
   */
  private final Map<String, String> pathToServiceNameMap = new HashMap<>();
  private final KeyRingProvider keyRingProvider;
  private final AppComponent appComponent;
  private final FusionAppCache fusionAppCache;

  @SuppressWarnings("unused")
  @Context HttpHeaders httpHeaders;

  @SuppressWarnings("unused")
  @Context UriInfo uriInfo;

  @SuppressWarnings("unused")
  @Context AuthorizationContext authorizationContext;

  /**
   * Constructs an AppResource.
   *
   * @param itemStoreProvider {@link FusionApp} {@link ItemReadWriteStore}
   * @param serviceFactory    {@link ServiceInstanceFactory}
   * @param linkManager       {@link LinkManager}
   * @param fusionClient      {@link LocalFusionClient}
   */
  @Inject
  AppResource(final ItemReadWriteStore<FusionApp> itemStoreProvider, final ServiceInstanceFactory serviceFactory,
      final LinkManager linkManager, final LocalFusionClient fusionClient,
      final KeyRingProvider keyRingProvider, final AppComponent appComponent, final FusionAppCache fusionAppCache) {
    super(FusionApp.class, itemStoreProvider, serviceFactory, linkManager);
    this.fusionClient = fusionClient;
    this.linkManager = linkManager;
    this.keyRingProvider = keyRingProvider;
    this.appComponent = appComponent;
    this.fusionAppCache = fusionAppCache;

    // maps the service path segment to the service name used for proxying, see getServiceName()
    pathToServiceNameMap.put("collections", "collections");
    pathToServiceNameMap.put("parsers", "parsers");
    pathToServiceNameMap.put("index-pipelines", "index-pipelines");
    pathToServiceNameMap.put("query-pipelines", "query-pipelines");
    pathToServiceNameMap.put("connectors", "connectors");
    pathToServiceNameMap.put("groups", "groups");
    pathToServiceNameMap.put("webapps", "webapps-appkit");
    pathToServiceNameMap.put("spark", "spark");
    pathToServiceNameMap.put("tasks", "tasks");
    pathToServiceNameMap.put("jobs", "jobs");
    pathToServiceNameMap.put("index-stages", "index-stages");
    pathToServiceNameMap.put("query-stages", "query-stages");
    // The short segments "index" and "query" map to the profile services, while the full
    // "-profiles" segments map to the "-crud" services. The two pairs are not interchangeable.
    pathToServiceNameMap.put("index", "index-profiles");
    pathToServiceNameMap.put("index-profiles", "index-profiles-crud");
    pathToServiceNameMap.put("query", "query-profiles");
    pathToServiceNameMap.put("query-profiles", "query-profiles-crud");
    pathToServiceNameMap.put("experiments", "experiments");
    pathToServiceNameMap.put("recommend", "recommend");
    pathToServiceNameMap.put("signals", "signals");
    pathToServiceNameMap.put("blobs", "blobs");
    pathToServiceNameMap.put("rules", "rules");
    pathToServiceNameMap.put("query-rewrite", "query-rewrite");
    pathToServiceNameMap.put("custom-rule-types", "custom-rule-type-crud");
  }

  @Override protected ObjectType doGetEntitySchema() {
    ObjectType schema = super.doGetEntitySchema();
    // Lets an app entity carry properties the generated schema does not declare.
    schema.withAdditionalProperties(true);
    return schema;
  }

  public Response doHeadProxy(String appId, String service) throws RESTError {
    return doProxyRequest(appId, service, (resource) -> resource.proxyHead(service));
  }

  public Response doHeadProxyWithPath(String appId, String service, String path) throws RESTError {
    return doProxyRequest(appId, service, (resource) -> resource.proxyHeadWithPath(service, path));
  }

  public Response doGetProxy(String appId, String service) throws RESTError {
    return doProxyRequest(appId,service, (resource)->resource.proxyGet(service));
  }

  public Response doGetProxyWithPath(String appId, String service, String path) throws RESTError {
    return doProxyRequest(appId, service, (resource) -> resource.proxyGetWithPath(service, path));
  }

  public Response doPutProxy(String appId,String service, InputStream entity) throws RESTError {
    return doProxyRequest(appId, service, (resource) -> resource.proxyPut(service, getMediaType(), entity));
  }

  public Response doPutProxyWithPath(String appId, String service, String path, InputStream entity) throws RESTError {
    return doProxyRequest(appId, service, (resource) -> resource.proxyPutWithPath(service, path, getMediaType(), entity));
  }

  public Response doPostProxy(String appId, String service, InputStream entity) throws RESTError {
    return doProxyRequest(appId, service, (resource) -> resource.proxyPost(service, getMediaType(), entity));
  }

  public Response doPostProxyWithPath(String appId, String service, String path, InputStream entity) throws RESTError {
    return doProxyRequest(appId, service, (resource) -> resource.proxyPostWithPath(service, path, getMediaType(), entity));
  }

  public Response doDeleteProxy(String appId, String service) throws RESTError {
    return doProxyRequest(appId, service, (resource) -> resource.proxyDelete(service));
  }

  public Response doDeleteProxyWithPath(String appId, String service, String path) throws RESTError {
    return doProxyRequest(appId, service, (resource) -> resource.proxyDeleteWithPath(service, path));
  }

  /**
   * Gets the Entity MediaType
   * @return {@link MediaType}
   */
  MediaType getMediaType() {
    // This is the Content-Type of the incoming request. JAX-RS returns null when the request has
    // none, and that null is passed through to the proxied PUT or POST.
    return httpHeaders.getMediaType();
  }

  /**
   * Instantiates a {@link FusionTarget} and executes a callable that interacts with a JAX-RS Resource type
   * @param appId App ID
   * @param service Service path
   * @param clientCall {@link com.ixsadex.apollo.client.FusionTarget.RequestCallable}
   * @return {@link Response}
   * @throws RESTError
   */
  Response doProxyRequest(String appId, String service, FusionTarget.RequestCallable<GenericProxyResource, Response> clientCall) throws RESTError {
    // check if the app exists, throw an exception right away if it doesn't
    checkIfAppExists(appId);
    // get the service name
    String serviceName = getServiceName(service);
    // get a target for the service
    FusionTarget<GenericProxyResource> target = fusionClient.target(serviceName);
    // copy all existing headers
    for (Map.Entry<String, List<String>> entry : httpHeaders.getRequestHeaders().entrySet()) {
      // unless it needs to not be copied
      if (HEADERS_TO_NOT_COPY.contains(entry.getKey().toUpperCase())) continue;
      // then copy it
      for (String v : entry.getValue()) {
        // Each value of a multi-valued header is added separately, so repeated headers reach the
        // target intact. The skip check uppercases both sides, so Transfer-Encoding is dropped in
        // any case.
        target.header(entry.getKey(), v);
      }
    }
    // copy query parameters
    uriInfo.getQueryParameters().forEach((k, vs) -> vs.forEach((v) -> target.queryParam(k, v)));
    // set the context query param
    target.queryParam("context", FusionResource.app(appId).getSimpleName());
    // set the Via header
    setViaHeader(target);
    // copy the user's subject from the auth context
    Subject currentSubject = authorizationContext.getSubject();
    // figure out the full list of permissions we want to be sending along
    List<GlobPermission> newPermissions = new ArrayList<>(currentSubject.getPermissions());
    // The user's own permissions come first and are kept. The implicit ones are keyed by the raw
    // path segment (e.g. "webapps", not "webapps-appkit") and appended. By this point the app
    // exists and the segment is known, because both checks above throw 404 before any target is
    // built.
    newPermissions.addAll(getOrBuildImplicitPermissions(service, appId));
    // create an implicit auth context that combines the user's explicit permissions with implicitly generated permissions
    rewriteAuthHeaders(authorizationContext, newPermissions, target);
    // make the call and blow up if it fails
    return target.get(clientCall).orThrow();
  }

  /**
   * Given a {@link FusionTarget} set the "Via" header.
   * @param target {@link FusionTarget}
   */
  void setViaHeader(FusionTarget<GenericProxyResource> target) {
    // Only the first incoming Via value is extended. For example, "1.1 edge" becomes "1.1 edge,
    // 1.0 com.ixsadex.apollo.resources.AppResource".
    String via = httpHeaders.getRequestHeaders().getFirst("Via");
    if (StringUtils.isEmpty(via)) {
      via = VIA_HEADER_VALUE;
    } else {
      via += ", " + VIA_HEADER_VALUE;
    }
    // Drops the Via values copied from the request, so the target carries one Via holding the
    // extended chain.
    target.removeHeader("Via");
    target.header("Via", via);
  }

  /**
   * Checks the {@link FusionAppCache} to see if the app exists.
   * @param appId App id
   * @throws RESTError If the App doesn't exist, a {@link Response.Status#NOT_FOUND} {@link RESTError}
   */
  void checkIfAppExists(String appId) throws RESTError {
    // Existence is checked against the app cache, not the item store.
    if (!fusionAppCache.hasItem(appId)) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "App '" + appId + "' does not exist");
    }
  }

  /**
   * Gets the service name given the service path segment.
   * @param servicePath Service path segment
   * @return the service name
   * @throws RESTError {@link Response.Status#NOT_FOUND}
   */
  String getServiceName(String servicePath) throws RESTError {
    // The segment is matched case-insensitively, e.g. "Index-Pipelines" resolves. An unknown
    // segment gives 404, so only the listed services can be reached through /apps.
    String serviceName = pathToServiceNameMap.get(servicePath.toLowerCase());
    if (serviceName == null) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Cannot access '" + servicePath + "' through the /apps endpoint");
    }
    return serviceName;
  }

  /**
   * Looks up all of the collections linked to the App
   * @param appId App ID
   * @return {@link java.util.Set} of Collection IDs.
   */
  Set<String> getCollectionIdsInApp(String appId) {
    // Follows links transitively from the app. Cached link data is allowed.
    Stream<Link> allAppLinks = linkManager.newLinkStreamBuilder()
        .setSubjectValue(FusionResource.app(appId))
        .setReturnTransitive(true)
        .setDirectionalLinks(true)
        .setBypassCache(false)
        .build();
    // A link yields a collection ID when either end is a collection, with the object end checked
    // first. Links with no collection end map to null and are filtered out. The set removes
    // duplicates.
    return allAppLinks.map((link) -> {
      if (link.getObject().getType().equals(FusionResourceType.COLLECTION)) {
        return link.getObject().getId();
      } else if (link.getSubject().getType().equals(FusionResourceType.COLLECTION)) {
        return link.getSubject().getId();
      } else {
        return null;
      }
    }).filter(Objects::nonNull).collect(Collectors.toSet());
  }

  /**
   * Gets the appropriate {@link GlobPermission}s for the {@link FusionTarget} from the permission cache, building them if absent.
   * @param service Service path e.g. "/apps/{id}/{service}"
   * @param appId App ID
   * @return {@link List} of {@link GlobPermission}s
   */
  List<GlobPermission> getOrBuildImplicitPermissions(String service, String appId) {
    // The cache key is (service segment, app ID). While an entry is cached, collections linked to
    // the app later are not reflected.
    Pair<String, String> pair = Pair.of(service, appId);
    try {
      return appComponent.getPermissionCache().get(pair, () -> buildImplicitPermissions(pair.getLeft(), pair.getRight()));
    } catch (ExecutionException e) {
      // Unwraps the loader's failure. A checked cause is rethrown wrapped in a RuntimeException.
      throw Throwables.propagate(e.getCause());
    }
  }

  /**
   * Builds the implicit permissions for a service, limited to the collections inside the App
   * @param service Service name
   * @param appId App ID
   * @return {@link List} of {@link GlobPermission}s
   */
  List<GlobPermission> buildImplicitPermissions(String service, String appId) {
    Preconditions.checkNotNull(service, "Service name cannot be null");
    Preconditions.checkNotNull(appId, "App ID cannot be null");
    Collection<String> collectionIds = getCollectionIdsInApp(appId);
    List<GlobPermission> permissionList = new ArrayList<>();
    if (service.equals("index-pipelines") || service.equals("query-pipelines")) {
      permissionList.add(buildCollectionPermission(service, collectionIds, "/{service}/*/collections/{collection}/**"));
      permissionList.add(buildServicePermission(service, false));
    } else if (service.equals("recommend")) {
      permissionList.add(buildCollectionPermission(service, collectionIds, "/{service}/{collection}/**"));
      permissionList.add(buildServicePermission(service, false));
    } else if (service.equals("signals")) {
      // Signals allows only the exact "/signals/{collection}" path, with nothing below it.
      permissionList.add(buildCollectionPermission(service, collectionIds, "/{service}/{collection}"));
      permissionList.add(buildServicePermission(service, false));
    } else {
      // Any other service gets its whole tree. It also gets read/write on each app collection's
      // own "/collections/{collection}" entry, so the collection definitions are reachable too.
      permissionList.add(buildServicePermission(service, true));
      permissionList.add(buildCollectionPermission(service, collectionIds, "/collections/{collection}"));
    }
    return permissionList;
  }

  /**
   * Builds a cross product of all methods and Collection IDs.
   * @param serviceName Service name
   * @param collectionIds {@link Collection} of IDs
   * @param permissionPath Path
   * @return {@link GlobPermission}
   */
  GlobPermission buildCollectionPermission(final String serviceName, Collection<String> collectionIds, String permissionPath) {
    // Grants all seven HTTP methods. The resulting permission covers every combination of the
    // collection IDs with the single service value.
    GlobPermission.Builder builder = GlobPermission.newBuilder()
        .addMethod(HttpMethod.GET)
        .addMethod(HttpMethod.PUT)
        .addMethod(HttpMethod.POST)
        .addMethod(HttpMethod.DELETE)
        .addMethod(HttpMethod.HEAD)
        .addMethod(HttpMethod.OPTIONS)
        .addMethod(HttpMethod.PATCH);
    builder.setPath(permissionPath);
    // One "collection" param per ID. An app with no linked collections adds no collection values.
    collectionIds.forEach((collectionId) -> builder.addParam("collection", collectionId));
    builder.addParam("service", serviceName);
    return builder.build();
  }

  /**
   * Builds a simple permission for a service.
   * @param serviceName The name of the service
   * @param doubleWildcard If the permission should be double wildcarded.
   * @return {@link GlobPermission}
   */
  GlobPermission buildServicePermission(final String serviceName, boolean doubleWildcard) {
    GlobPermission.Builder builder = GlobPermission.newBuilder()
        .addMethod(HttpMethod.GET)
        .addMethod(HttpMethod.PUT)
        .addMethod(HttpMethod.POST)
        .addMethod(HttpMethod.DELETE)
        .addMethod(HttpMethod.HEAD)
        .addMethod(HttpMethod.OPTIONS)
        .addMethod(HttpMethod.PATCH);
    if(doubleWildcard) {
      builder.setPath("/{service}/**");
    } else {
      builder.setPath("/{service}/*");
    }
    builder.addParam("service", serviceName);
    return builder.build();
  }

  /**
   * Re-issues the caller's token with the combined permission set and attaches a matching auth
   * context, so the target service authorizes against the app-scoped permissions.
   */
  void rewriteAuthHeaders(AuthorizationContext authorizationContext, List<GlobPermission> newPermissions, FusionTarget<?> fusionTarget) {
    if (authorizationContext.hasToken()) {
      // extract the raw iss, aud, etc claims from the incoming JWT
      String originalToken = authorizationContext.getToken();
      // Parsing with the signing key verifies the incoming signature and throws on a token that
      // fails it. A token whose body is not a claims set fails at the Claims cast below.
      Jwt jwt = Jwts.parser().setSigningKey(keyRingProvider.get().getEncodedSigningKey()).parse(originalToken);
      // start building a new JWT on top of those claims
      JwtBuilder builder = Jwts.builder().setClaims((Claims) jwt.getBody());
      // set the permissions claim with our new permission set
      List<String> permissionStrings = newPermissions.stream()
          .map(GlobPermissionSerializer::writeToString).collect(Collectors.toList());
      // Replaces the permissions claim wholesale. The other original claims are carried over
      // unchanged.
      builder.claim("permissions", permissionStrings);
      // re-sign the new token
      builder.signWith(SignatureAlgorithm.HS256, keyRingProvider.get().getEncodedSigningKey());
      // get the new token string
      String authToken = builder.compact();
      // set the new auth token header on the request
      fusionTarget.removeHeader("fusion-auth-token");
      // The copied original token is removed first, so only the re-signed token is sent.
      fusionTarget.header("fusion-auth-token", authToken);
    }
    // create a new Subject instance that combines override permissions with explicit ones
    Subject newSubject = new Subject(
        authorizationContext.getSubject().getUserId(),
        newPermissions,
        authorizationContext.getSubject().getRoles(),
        authorizationContext.getSubject().getRealm()
    );
    // build the new auth context that has the combined permissions on it
    AuthorizationContext newAuthContext = new AuthorizationContext(new RegexpAuthorizer(), newSubject);
    // User ID, roles and realm are kept from the caller. Only the permissions differ.
    fusionTarget.authContext(newAuthContext);
  }
}
