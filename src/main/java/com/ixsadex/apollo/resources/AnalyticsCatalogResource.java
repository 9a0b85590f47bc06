/*
 * Serves a REST catalog of projects and their table or view assets under /catalog, backed by a
 * persistent store and a query executor that runs SQL over those assets. Asset reads go through
 * getAsset and getAssetIfExist into the store. Every create, update or delete is followed by a
 * notification to the executor, so its cached view follows the store. SQL requests are parsed for
 * table names, and each table is resolved to a catalog asset or a Solr collection and
 * permission-checked before the executor runs the query. Creating or updating an asset that names
 * a virtualTableField makes syncVirtualTablesIfNeeded create one filtered clone table per distinct
 * value of that field, by calling back into createAsset.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.ixsadex.apollo.catalog.AnalyticsCatalogStore;
import com.ixsadex.apollo.catalog.QueryExecutor;
import com.ixsadex.apollo.catalog.QueryResponseTupleProvider;
import com.ixsadex.apollo.catalog.SparkJdbcService;
import com.ixsadex.apollo.client.resources.AnalyticsCatalogClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.SignalConstants;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.catalog.CatalogQuery;
import com.ixsadex.apollo.common.models.catalog.CatalogQueryResults;
import com.ixsadex.apollo.common.models.catalog.ColumnInfo;
import com.ixsadex.apollo.common.models.catalog.DataAsset;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.solr.SolrAuthorizationComponent;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.HttpMethod;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.spark.catalog.SQLSupport;

import java.io.IOException;
import java.net.URISyntaxException;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.solr.client.solrj.SolrClient;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.response.FacetField;
import org.apache.solr.client.solrj.response.QueryResponse;
import org.apache.solr.client.solrj.util.ClientUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.util.RTimer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only final injected collaborators and static constants, so one instance keeps no
 * per-request state in its fields.
 */
@Path("/catalog")
@ServiceName("catalog")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class AnalyticsCatalogResource extends AbstractResource implements AnalyticsCatalogClientResource {

  /**
   * Each ErrorType below is registered at class load under this component with its own code, 0 to
   * 7. Handlers throw RESTError with one of these codes paired with an HTTP status.
   */
  public static final String COMPONENT = "CATALOG";
  public static final ErrorType Unknown = ErrorType.register(COMPONENT, 0, "An unknown catalog error occurred.");
  public static final ErrorType AlreadyExists = ErrorType.register(COMPONENT, 1, "Catalog asset already exists!");
  public static final ErrorType NotExists = ErrorType.register(COMPONENT, 2, "Catalog asset does not exist!");
  public static final ErrorType PersistFailed = ErrorType.register(COMPONENT, 3, "Catalog asset could not be persisted to storage!");
  public static final ErrorType QueryFailed = ErrorType.register(COMPONENT, 4, "Failed to execute catalog query.");
  public static final ErrorType NoSchemaAvailable = ErrorType.register(COMPONENT, 5, "Schema information not available for the requested asset type.");
  public static final ErrorType NotAuthorized = ErrorType.register(COMPONENT, 6, "Insufficient permissions to access proctected data asset.");
  public static final ErrorType InvalidAssetName = ErrorType.register(COMPONENT, 7, "Catalog asset name should only contain valid regex word characters.");

  /**
   * Used with matches(), so the whole name must be one or more word characters. For example,
   * "sales_2" passes, while "sales-2" or an empty name fails.
   */
  private static final Pattern namePattern = Pattern.compile("\\w+");

  private static final Logger log = LoggerFactory.getLogger(AnalyticsCatalogResource.class);

  /**
   * Persistent source of truth for assets. The executor below is notified after every write so
   * that its cached assets follow it.
   */
  private final AnalyticsCatalogStore catalogStore;
  /**
   * Runs SQL and count, row, schema and column requests, and keeps a cache of assets keyed by
   * string.
   */
  private final QueryExecutor queryExecutor;
  /**
   * Checks whether a caller may read a given Solr collection in a given search cluster.
   */
  private final SolrAuthorizationComponent solrAuthz;
  /**
   * Resolves table names to Solr collections and their search clusters, and hands out Solr clients
   * for the facet lookup.
   */
  private final SearchClusterComponent searchClusterComponent;
  /**
   * Supplies collection configuration, whose composite id spec gives the domain join key for
   * virtual tables.
   */
  private final CollectionComponent collectionComponent;

  @Inject
  public AnalyticsCatalogResource(final ServiceInstanceFactory serviceInstanceFactory,
                                  final AnalyticsCatalogStore catalogStore,
                                  final QueryExecutor queryExecutor,
                                  final SolrAuthorizationComponent solrAuthz,
                                  final SearchClusterComponent searchClusterComponent,
                                  final CollectionComponent collectionComponent) throws Exception {
    super(serviceInstanceFactory);
    this.solrAuthz = solrAuthz;
    this.catalogStore = catalogStore;
    this.queryExecutor = queryExecutor;
    this.searchClusterComponent = searchClusterComponent;
    this.collectionComponent = collectionComponent;
  }

  /**
   * Find Data Assets matching the request's query parameters that the caller is allowed to see.
   */
  @GET
  @Path("_search")
  @Produces(MediaType.APPLICATION_JSON)
  public List<DataAsset> findAssets(@Context UriInfo uriInfo, @Context HttpHeaders headers, @Context AuthorizationContext authzContext) throws RESTError {
    // A null project id makes the search span every project. The overload then drops any asset the
    // caller is not authorized to read.
    return findAssets(authzContext, uriInfo, null);
  }

  @POST
  @Path("{project}/query")
  @Produces(MediaType.APPLICATION_JSON)
  public CatalogQueryResults executeQuery(@Context AuthorizationContext authzContext,
                                          @PathParam("project") String projectId, CatalogQuery catalogQuery) throws RESTError
  {
    String userId;
    // Permission checks run only when a subject is present. With no context or no subject, the
    // query runs unchecked and is attributed to "?anonymous?".
    if (authzContext != null && authzContext.getSubject() != null) {

      userId = authzContext.getSubject().getUserId();
      log.debug("Verifying user {} has perms to execute {} query.", authzContext.getSubject(), projectId);

      // Cleaning the SQL first means the SHOW TABLES match and the table extraction below both
      // work on the same normalized text.
      String sqlStmt = SQLSupport.cleanSQL(catalogQuery.sql);
      Matcher showTablesMatcher = SQLSupport.SHOW_TABLES_IN_REGEX.matcher(sqlStmt);
      if (showTablesMatcher.matches()) {
        // SHOW TABLES is not passed through. It is answered with only the tables this user may
        // read.
        return showTablesForUser(projectId, userId, sqlStmt, authzContext); // special case!
      }

      Set<String> tablesInSQL = SQLSupport.tablesInSQL(sqlStmt);
      if (log.isDebugEnabled()) {
        log.debug("Checking if user "+userId+" has access to tables: "+tablesInSQL);
      }

      // Every referenced table must pass its check. The first denial throws 401 before the
      // executor is called.
      for (String table : tablesInSQL) {
        DataAsset tableAsset = getTableForAuthz(projectId, table);
        if (tableAsset != null) {
          try {
            // Access is tested as a GET on the asset's REST path, using the asset's own projectId.
            // That id can differ from the path's project, because getTableForAuthz searches by
            // name across all projects.
            if (!authzContext.isAuthorized(HttpMethod.GET, "/catalog/" + tableAsset.projectId + "/assets/" + tableAsset.name)) {
              throw new RESTError(Response.Status.UNAUTHORIZED, NotAuthorized, "Access to "+table+" is protected.");
            }
          } catch (URISyntaxException synExc) {
            // A malformed path is rethrown unchecked rather than mapped to a RESTError.
            throw new RuntimeException(synExc);
          }
          log.debug("User {} has query access to {}", userId, table);
        } else {
          // not a catalog table ... maybe a Solr collection?
          log.debug("Table {} not found in catalog, checking if it is a Fusion collection?", table);

          com.ixsadex.apollo.common.models.Collection collection = null;
          try {
            // assume tables names correspond to Solr collection ID
            collection = searchClusterComponent.getCollection(table);
          } catch (Exception exc) {
            log.warn("Failed to locate collection "+table+" due to: "+exc);
          }

          if (collection != null) {
            // check if the user has GET permissions to the underlying collection
            try {
              // The check is expected to throw when access is denied. Any exception here,
              // including one from resolving the cluster, becomes 401.
              solrAuthz.checkSolrCollectionAndShardsParams(searchClusterComponent.getSearchCluster(collection).getId(),
                      collection.solrParams.name, null, authzContext);
              log.debug("User {} has query access to Solr collection {}", userId, collection.solrParams.name);
            } catch (Exception e) {
              throw new RESTError(Response.Status.UNAUTHORIZED, NotAuthorized, "Access to "+table+" is protected.");
            }
          } else {
            // A table that is neither a catalog asset nor a known collection is only logged, and
            // the loop moves on to the next table.
            log.warn("Unable to determine if user {} has query access to {} in SQL: {}", userId, table, sqlStmt);
          }
        }
      }
    } else {
      userId = "?anonymous?";
    }

    CatalogQueryResults queryResults = null;

    try {
      // Any executor failure, including runtime exceptions, becomes a 500 QueryFailed error naming
      // the project, the user and the query's string form.
      queryResults = queryExecutor.query(projectId, catalogQuery);
    } catch (Exception exc) {
      String errMsg = "Failed to execute [" + catalogQuery + "] in project "+projectId+" as user "+userId+" due to: " + exc;
      log.error(errMsg, exc);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, QueryFailed, errMsg);
    }

    return queryResults;
  }

  protected CatalogQueryResults showTablesForUser(String projectId, String userId, String sql, final AuthorizationContext authzContext) throws RESTError {
    CatalogQueryResults cqr = null;
    ResultSet rs = null;
    try {
      // Runs a plain "show tables" in the project whatever the caller wrote; the sql argument
      // appears only in the error message.
      rs = queryExecutor.executeQuery(projectId, "show tables", 2, null);
      List<SolrDocument> docs = new LinkedList<>();
      while (rs.next()) {
        String tableName = rs.getString("tableName");
        boolean isTemporary = rs.getBoolean("isTemporary");

        // user needs access to the table / view
        DataAsset tableAsset = getTableForAuthz(projectId, tableName);
        // A row is kept only if it maps to a catalog asset the user may GET. Tables with no
        // catalog asset are left out.
        if (tableAsset != null &&
            authzContext.isAuthorized(HttpMethod.GET, "/catalog/" + tableAsset.projectId + "/assets/" + tableAsset.name)) {
          // Each kept row is rebuilt as a SolrDocument with the same two fields, so
          // QueryResponseTupleProvider can wrap the list as query results.
          SolrDocument doc = new SolrDocument();
          doc.setField("tableName", tableName);
          doc.setField("isTemporary", isTemporary);
          docs.add(doc);
        }

      }
      cqr = new CatalogQueryResults(new QueryResponseTupleProvider(docs));
    } catch (Exception exc) {
      String errMsg = "Failed to execute [" + sql + "] in project "+projectId+" as user "+userId+" due to: " + exc;
      log.error(errMsg, exc);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, QueryFailed, errMsg);
    } finally {
      // Closes the JDBC resources on both success and failure. rs is null only when the executor
      // call itself threw.
      if (rs != null) SparkJdbcService.closeJdbcResources(rs);
    }
    return cqr;
  }

  /**
   * Returns null when the table is found neither in the executor's cache nor in the store. A store
   * failure becomes 500 Unknown.
   */
  protected DataAsset getTableForAuthz(String projectId, String table) throws RESTError {
    DataAsset tableAsset = null;
    // The cache is probed with "project.table", for example "sales.orders" for project sales and
    // table orders.
    Optional<DataAsset> maybeAsset = queryExecutor.getCachedAsset(projectId+"."+table);
    if (maybeAsset.isPresent()) {
      tableAsset = maybeAsset.get();
    } else {
      Map<String,String> clientFilters = new HashMap<>();
      clientFilters.put("name", table);

      try {

        // On a cache miss, the store is searched by name across all projects (null project), and
        // the first match is used.
        List<DataAsset> assets = catalogStore.findAssets(null, clientFilters);
        if (!assets.isEmpty()) {
          tableAsset = assets.get(0);
          // The hit is cached under the asset's id, not under the lookup key built above.
          queryExecutor.cacheAsset(tableAsset.id, tableAsset);
        }

      } catch (Exception exc) {
        String errMsg = "Failed to find data assets matching " + clientFilters + " due to: " + exc;
        log.error(errMsg, exc);
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Unknown, errMsg);
      }
    }
    return tableAsset;
  }

  @POST
  @Produces(MediaType.APPLICATION_JSON)
  public DataAsset createProject(DataAsset projectAsset) throws RESTError {
    // Only project-type assets are accepted here; anything else raises IllegalArgumentException.
    if (projectAsset.assetType != DataAsset.DataAssetType.project)
      throw new IllegalArgumentException(projectAsset.id+" is not a project!");

    // "_search" is refused because GET /catalog/_search is the search endpoint, and a project with
    // that name would collide with it in the {project} paths.
    if ("_search".equals(projectAsset.name)) {
      throw new IllegalArgumentException("Cannot create requested project! '_search' is a reserved keyword of the Catalog API!");
    }

    // The null project id is harmless: createAsset reads the id, name and project only from the
    // asset body.
    return createAsset(null, projectAsset);
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<DataAsset> getProjects() throws RESTError {
    // A single filter, assetType=project, over all projects. Unlike the _search path, no
    // authorization pruning is applied.
    MultivaluedMap<String,String> queryParams = new MultivaluedHashMap<>();
    queryParams.putSingle("assetType", DataAsset.DataAssetType.project.toString());
    return findAssets(queryParams, null);
  }

  @DELETE
  @Path("{project}")
  public void deleteProject(@PathParam("project") String projectId) throws RESTError {
    // getProject fails with an error if the project does not exist, so the store's delete is never
    // reached for an unknown id.
    DataAsset projectAsset = getProject(projectId);
    try {
      catalogStore.deleteAsset(projectAsset);
    } catch (Exception e) {
      String errMsg = "Failed to delete project "+projectAsset.id+" due to: "+e;
      log.error(errMsg, e);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, PersistFailed, errMsg);
    } finally {
      // Runs in finally, so the executor is told of the deletion even when the store delete threw.
      queryExecutor.onAssetDeleted(projectAsset);
    }
  }

  @POST
  @Path("{project}/assets")
  @Produces(MediaType.APPLICATION_JSON)
  public DataAsset createAsset(@PathParam("project") String projectId, DataAsset newDataAsset) throws RESTError {

    DataAsset created = null;

    try {

      // Checks run in this order: id already taken, invalid name, then name used in any project.
      // Only after all three pass is the asset persisted.
      if (catalogStore.hasAsset(newDataAsset.id)) {
        throw new RESTError(Response.Status.BAD_REQUEST, AlreadyExists, newDataAsset.assetType +" "+newDataAsset.name+" already exists in project "+newDataAsset.projectId+"!");
      }

      Matcher matcher = namePattern.matcher(newDataAsset.name);
      if (!matcher.matches()) {
        throw new RESTError(Response.Status.BAD_REQUEST, InvalidAssetName, newDataAsset.name+" is not a valid regex word! Avoid using special characters for table names.");
      }

      // table / view assets must have unique names across all projects
      Map<String,String> clientFilters = new HashMap<>();
      clientFilters.put("name", newDataAsset.name);
      // Searching with a null project enforces unique table and view names across every project.
      // getTableForAuthz relies on this when it looks tables up by name.
      List<DataAsset> assets = catalogStore.findAssets(null, clientFilters);
      if (!assets.isEmpty()) {
        throw new RESTError(Response.Status.BAD_REQUEST, AlreadyExists,
                newDataAsset.assetType +" "+newDataAsset.name+" already exists in catalog project "+assets.get(0).projectId+"! Please use a unique name across all projects.");
      }

      catalogStore.createAsset(newDataAsset);

      // Re-reads the asset so the caller gets what the store persisted, not the request body.
      created = catalogStore.getAsset(newDataAsset.id).get();
      // The executor is told of the new asset before any virtual tables are derived from it.
      queryExecutor.onAssetUpdated(created.id, true);
    } catch (Exception exc) {
      String errMsg = "Failed to create new "+newDataAsset.assetType +" "+newDataAsset.id+" due to: " + exc;
      log.error(errMsg, exc);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, PersistFailed, errMsg);
    }
    // Runs outside the try, so a failure while syncing virtual tables is only logged and the
    // created asset is still returned.
    String virtualTableField = (String)created.additionalSettings.get("virtualTableField");
    if (virtualTableField != null && !virtualTableField.trim().isEmpty()) {
      try {
        syncVirtualTablesIfNeeded(created, virtualTableField.trim());
      } catch (RESTError restError) {
        log.error("Failed to sync virtual tables for "+created.name+" due to: "+restError);
      } catch (IOException ioExc) {
        log.error("Failed to sync virtual tables for " + created.name + " due to: " + ioExc);
      }
    }
    return created;
  }

  @GET
  @Path("{project}/assets")
  @Produces(MediaType.APPLICATION_JSON)
  public List<DataAsset> getAssetsForProject(@PathParam("project") String projectId, @Context UriInfo uriInfo, @Context HttpHeaders headers, @Context AuthorizationContext authzContext) throws RESTError {
    // getProject checks that the project exists and supplies its stored id before the search is
    // scoped to it.
    return findAssets(authzContext, uriInfo, getProject(projectId).id);
  }

  protected List<DataAsset> findAssets(final AuthorizationContext authzContext, UriInfo uriInfo, String projectId) throws RESTError {
    // With no UriInfo there are no filters, and the search is limited only by projectId.
    MultivaluedMap<String, String> queryParams = (uriInfo != null) ? uriInfo.getQueryParameters() : null;
    List<DataAsset> assets = findAssets(queryParams, projectId);

    if (authzContext != null) {
      // remove found assets the user isn't allowed to see ...
      List<DataAsset> securityPrunedAssets = new LinkedList<>();
      for (DataAsset next : assets) {
        // Projects are checked as a getProject call on their id, and other assets as a getAsset
        // call on project and name. This mirrors the checks a direct request would face.
        if (next.assetType == DataAsset.DataAssetType.project) {
          if (authzContext.isAuthorized(AnalyticsCatalogResource.class, "getProject", new Object[]{next.id})) {
            securityPrunedAssets.add(next);
          }
          continue;
        }

        if (authzContext.isAuthorized(AnalyticsCatalogResource.class, "getAsset", new Object[]{next.projectId,next.name})) {
          securityPrunedAssets.add(next);
        }
      }
      // When authzContext is null, the unpruned store result is returned as is.
      assets = securityPrunedAssets;
    }
    return assets;

  }
  /**
   * Find Data Assets matching the given query
   */
  protected List<DataAsset> findAssets(MultivaluedMap<String,String> queryParams, String projectId) throws RESTError {
    Map<String,String> clientFilters = new HashMap<>();
    // Every query parameter becomes a store filter, and only its first value is kept. For example,
    // ?tag=a&tag=b filters on tag=a alone.
    if (queryParams != null) {
      for (String param : queryParams.keySet()) {
        List<String> tmp = queryParams.get(param);
        if (tmp != null && !tmp.isEmpty()) {
          clientFilters.put(param, tmp.get(0));
        }
      }
    }

    try {
      return catalogStore.findAssets(projectId, clientFilters);
    } catch (Exception exc) {
      String errMsg = "Failed to find data assets matching " + queryParams + " due to: " + exc;
      log.error(errMsg, exc);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Unknown, errMsg);
    }
  }

  @GET
  @Path("{project}")
  @Produces(MediaType.APPLICATION_JSON)
  public DataAsset getProject(@PathParam("project") String projectId) throws RESTError {
    // A project is stored as an asset with no parent project, so its id is built from a null
    // project id and its own name.
    return getAsset(null, projectId);
  }

  @GET
  @Path("{project}/assets/{asset}")
  @Produces(MediaType.APPLICATION_JSON)
  public DataAsset getAsset(@PathParam("project") String projectId, @PathParam("asset") String assetName) throws RESTError {
    try {

      Optional<DataAsset> maybeDataAsset = getAssetIfExist(projectId, assetName);
      if (!maybeDataAsset.isPresent()) {
        // The message wording depends on whether a project was given: with one it reports a
        // missing data asset, without one a missing project.
        String errMsg = (projectId != null) ? "Data asset "+assetName+" not found in the "+projectId+" project." : "Project "+assetName+" not found in the catalog.";
        throw new RESTError(Response.Status.NOT_FOUND, NotExists, errMsg);
      }

      DataAsset asset = maybeDataAsset.get();
      return asset;
    } catch (Exception exc) {
      String errMsg = "Failed to get data asset "+assetName+" from the catalog due to: " + exc;
      log.error(errMsg, exc);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Unknown, errMsg);
    }
  }

  @GET
  @Path("{project}/assets/{asset}/schema")
  @Produces(MediaType.APPLICATION_JSON)
  public ObjectType getAssetSchema(@PathParam("project") String projectId, @PathParam("asset") String assetName, @Context UriInfo uriInfo) throws RESTError {
    DataAsset asset = getAsset(projectId, assetName);
    // Only tables and views have schemas. Other asset types get 400 before the executor is called.
    if (asset.assetType != DataAsset.DataAssetType.table && asset.assetType != DataAsset.DataAssetType.view) {
      throw new RESTError(Response.Status.BAD_REQUEST, NoSchemaAvailable, "No schema information available for "+asset.assetType);
    }

    try {
      // TODO: Honor additional query filters?
      return queryExecutor.getSchema(asset, toMutableQueryParams(uriInfo));
    } catch (Exception exc) {
      String errMsg = "Failed to get schema for data asset "+asset.id+" from the catalog due to: " + exc;
      log.error(errMsg, exc);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Unknown, errMsg);
    }
  }

  @GET
  @Path("{project}/assets/{asset}/count")
  @Produces(MediaType.APPLICATION_JSON)
  public CatalogQueryResults getCount(@PathParam("project") String projectId,
                                      @PathParam("asset") String assetName,
                                      @Context UriInfo uriInfo) throws RESTError
  {
    DataAsset asset = getAsset(projectId, assetName);
    if (asset.assetType != DataAsset.DataAssetType.table && asset.assetType != DataAsset.DataAssetType.view) {
      throw new RESTError(Response.Status.BAD_REQUEST, NoSchemaAvailable, "No count information available for "+asset.assetType);
    }

    try {
      // fq values are passed separately as a sorted, deduplicated set, and all other parameters as
      // a first-value map.
      return queryExecutor.getCount(asset, getQueryFilters(uriInfo), toMutableQueryParams(uriInfo));
    } catch (Exception exc) {
      String errMsg = "Failed to get count for data asset "+asset.id+" from the catalog due to: " + exc;
      log.error(errMsg, exc);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Unknown, errMsg);
    }
  }

  @GET
  @Path("{project}/assets/{asset}/rows")
  @Produces(MediaType.APPLICATION_JSON)
  public CatalogQueryResults getRows(@PathParam("project") String projectId,
                                     @PathParam("asset") String assetName,
                                     @Context UriInfo uriInfo) throws RESTError
  {
    DataAsset asset = getAsset(projectId, assetName);
    if (asset.assetType != DataAsset.DataAssetType.table && asset.assetType != DataAsset.DataAssetType.view) {
      throw new RESTError(Response.Status.BAD_REQUEST, NoSchemaAvailable, "No rows available for "+asset.assetType);
    }

    try {
      return queryExecutor.getRows(asset, getQueryFilters(uriInfo), toMutableQueryParams(uriInfo));
    } catch (Exception exc) {
      String errMsg = "Failed to get rows for data asset "+asset.id+" from the catalog due to: " + exc;
      log.error(errMsg, exc);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Unknown, errMsg);
    }
  }

  @GET
  @Path("{project}/assets/{asset}/columns/{column}")
  @Produces(MediaType.APPLICATION_JSON)
  public ColumnInfo getColumnInfo(@PathParam("project") String projectId,
                                  @PathParam("asset") String assetName,
                                  @PathParam("column") String columnName,
                                  @Context UriInfo uriInfo) throws RESTError
  {
    // The timer starts before the asset lookup, so the logged time includes it. It is logged only
    // on success.
    RTimer timer = new RTimer();
    DataAsset asset = getAsset(projectId, assetName);
    ColumnInfo col = null;
    try {
      // Unlike count and rows, this endpoint has no asset-type check, so any asset type reaches
      // the executor.
      col = queryExecutor.getColumnInfo(asset, columnName, getQueryFilters(uriInfo), toMutableQueryParams(uriInfo));
    } catch (Exception exc) {
      String errMsg = "Failed to get info for "+columnName+" column of data asset "+asset.id+" from the catalog due to: " + exc;
      log.error(errMsg, exc);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Unknown, errMsg);
    }
    log.info("Took " + timer.getTime() + " (ms) to compute column info for "+columnName+" for data asset "+asset.id);
    return col;
  }

  @DELETE
  @Path("{project}/assets/{asset}")
  public void deleteAsset(@PathParam("project") String projectId, @PathParam("asset") String assetName, @QueryParam("version") long version) throws RESTError {
    DataAsset asset = getAsset(projectId, assetName);
    // The store receives the caller's version on the loaded asset, not the version that was read
    // back.
    asset.setVersion(version);
    try {
      catalogStore.deleteAsset(asset);
    } catch (Exception e) {
      String errMsg = "Failed to delete data asset " + assetName + " from the "+projectId+" project due to: "+e;
      log.error(errMsg, e);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, PersistFailed, errMsg);
    } finally {
      // Runs in finally, so the executor drops the asset even when the store delete failed.
      queryExecutor.onAssetDeleted(asset);
    }
    log.info("Deleted catalog asset: "+asset.id);
  }

  @PUT
  @Path("{project}/assets/{asset}")
  @Produces(MediaType.APPLICATION_JSON)
  public DataAsset updateAsset(@PathParam("project") String projectId, @PathParam("asset") String assetName, DataAsset updatedDataAsset) throws RESTError {

    // for valid requests, we should always find the asset
    getAsset(projectId, assetName);

    // the asset in the request body mush match
    String assetId = DataAsset.toId(projectId, assetName);
    // The body's id must equal the id built from the path's project and asset. A mismatch is
    // rejected with 400 before anything is written.
    if (!assetId.equals(updatedDataAsset.id)) {
      throw new RESTError(Response.Status.BAD_REQUEST, AlreadyExists,
              "Data asset id from request path ("+assetId+") does not match the id ("+updatedDataAsset.id+") in the request body!");
    }

    try {
      catalogStore.updateAsset(updatedDataAsset);
    } catch (Exception exc) {
      String errMsg = "Failed to update data asset "+assetId+" in the catalog due to: "+exc;
      log.error(errMsg, exc);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, PersistFailed, errMsg);
    } finally {
      // Runs in finally, so the executor refreshes the asset whether or not the store update
      // succeeded.
      queryExecutor.onAssetUpdated(assetId, false);
    }
    log.info("Updated catalog asset: "+updatedDataAsset.id);

    // The sync reads the settings from the request body, and its failures are only logged. Virtual
    // tables that already exist are not changed.
    String virtualTableField = (String)updatedDataAsset.additionalSettings.get("virtualTableField");
    if (virtualTableField != null && !virtualTableField.trim().isEmpty()) {
      try {
        syncVirtualTablesIfNeeded(updatedDataAsset, virtualTableField.trim());
      } catch (RESTError restError) {
        log.error("Failed to sync virtual tables for "+assetName+" due to: "+restError);
      } catch (IOException ioExc) {
        log.error("Failed to sync virtual tables for " + assetName + " due to: " + ioExc);
      }
    }

    // Re-reads the asset so the response reflects the stored state after the update.
    return getAsset(projectId, assetName); // return the updated asset
  }

  // virtual tables are used to dynamically split a source collection into multiple tables based on a field value
  protected void syncVirtualTablesIfNeeded(DataAsset asset, String virtualTableField) throws IOException, RESTError {

    // A non-empty explicit list under additionalSettings "virtualTableTypes" takes precedence. A
    // Solr facet lookup is made only when that list is absent or empty.
    Set<String> virtualTableTypes = new HashSet<>();
    List<String> explicitTypes = (List<String>)asset.additionalSettings.get("virtualTableTypes");
    if (explicitTypes != null && !explicitTypes.isEmpty()) {
      virtualTableTypes.addAll(explicitTypes);
    }

    if (virtualTableTypes.isEmpty()) {
      virtualTableTypes.addAll(lookupVirtualTableTypes(asset, virtualTableField));
    }

    String domainJoinKey = null;
    // The source collection is the asset's "collection" option when present, otherwise the asset's
    // own name.
    String assetCollection = asset.name;
    if (asset.getOptionsMap().containsKey("collection")) {
      assetCollection = asset.getOptionsMap().get("collection");
    }

    Optional<com.ixsadex.apollo.common.models.Collection> maybeFusionCollection =
            collectionComponent.getCollection(assetCollection);

    // When the collection's config has a composite id spec, its routeKey1Field becomes the domain
    // join key added to every clone.
    if (maybeFusionCollection.isPresent() && maybeFusionCollection.get().compositeIdSpec != null) {
      domainJoinKey = maybeFusionCollection.get().compositeIdSpec.routeKey1Field;
      log.info("Found domain_join_key '{}' for collection {}", domainJoinKey, asset.name);
    }

    log.info("Found "+virtualTableTypes+" virtual tables for asset "+asset.name);

    for (String vt : virtualTableTypes) {
      // Each value is mapped to a table name in the source's project. An existing asset with that
      // name is skipped, so running the sync again creates only the missing tables and never edits
      // existing ones.
      String virtualTableName = SignalConstants.collectionToTableName(vt);
      Optional<DataAsset> maybeVirtualTableAsset = getAssetIfExist(asset.projectId, virtualTableName);
      if (maybeVirtualTableAsset.isPresent()) {
        // TODO: Modify the virtual table options if needed?
        log.debug("Skip creation of virtual table {} for {}={} as it already exists.", virtualTableName, virtualTableField, vt);
        continue; // virtual table is current
      }

      // create the virtual table which should be pretty much a clone of the source but with an additional filter clauses to only take rows from the source matching {virtualTableField}:{vt}
      // virtual tables have to have a unique name across all projects, so create the table in the same project as the source
      List<String> clonedOptions = new ArrayList<>(asset.options);
      String filters = null;
      // Only the first "filters -> " option is removed. The break is required, because removing
      // during a for-each would throw ConcurrentModificationException on the next iteration.
      for (String opt : clonedOptions) {
        if (opt.startsWith("filters -> ")) {
          filters = opt.substring("filters -> ".length());
          clonedOptions.remove(opt); // need to add an updated filter back
          break;
        }
      }

      // Both sides are escaped for Solr syntax. For example, field type, value click and an
      // existing filter status:ok give "(type:click AND status:ok)", and with no existing filter
      // just "type:click".
      String virtualTableFilter = ClientUtils.escapeQueryChars(virtualTableField)+":"+ClientUtils.escapeQueryChars(vt);
      if (filters != null) {
        virtualTableFilter = String.format("(%s AND %s)", virtualTableFilter, filters);
      }

      // The combined filter is added back in the same "name -> value" form that the loop above
      // parsed.
      clonedOptions.add(String.format("%s -> %s", "filters", virtualTableFilter));

      if (domainJoinKey != null) {
        // propagate the domain join key down to the Solr DF
        clonedOptions.add("domain_join_key -> " + domainJoinKey);
      }

      log.info("Adding virtual table "+virtualTableName+" with options: "+clonedOptions);

      // The clone is a solr-backed table in the source's project, stamped with the current time.
      DataAsset virtualTableAsset = new DataAsset(asset.projectId, virtualTableName, DataAsset.DataAssetType.table,
              "Virtual table "+virtualTableName+" from "+asset.name+" "+virtualTableField+"="+vt, null,null,null, null,
              "solr", clonedOptions, null, null, false, null, null, new Date(), null);
      // createAsset applies the same name and uniqueness rules. A failure throws out of the loop,
      // leaving tables created before it in place, and the caller only logs it.
      createAsset(asset.projectId, virtualTableAsset);
      log.info("Created new virtual table {} for {}={}", virtualTableName, virtualTableField, vt);
    }
  }

  protected Set<String> lookupVirtualTableTypes(DataAsset asset, String virtualTableField) {
    Set<String> virtualTableTypes = new HashSet<>();

    // data for virtual table types are stored in a Solr collection; however the asset might be a table or a view over
    // a Solr collection, so we have two ways of determining which Solr collection has the virtual table data
    com.ixsadex.apollo.common.models.Collection collection = null;
    // The asset name is tried first as a collection id, then its "collection" option. If neither
    // resolves, an empty set is returned and no tables are made.
    try {
      // assume tables names correspond to Solr collection ID
      collection = searchClusterComponent.getCollection(asset.name);
    } catch (Exception exc) {
      log.debug("Failed to locate collection "+asset.name+" due to: "+exc);
    }

    if (collection == null) {
      // see if asset specifies which Solr collection has the data
      Map<String,String> opts = asset.getOptionsMap();
      String collectionId = opts.get("collection");
      if (collectionId == null) {
        log.error("No collection available to sync virtual tables for asset: "+asset);
        return Collections.emptySet();
      }

      try {
        collection = searchClusterComponent.getCollection(collectionId);
      } catch (Exception exc) {
        log.debug("Failed to locate collection " + collectionId + " due to: " + exc);
      }

      if (collection == null) {
        log.error("No collection available to sync virtual tables for asset: "+asset);
        return Collections.emptySet();
      }
    }

    log.info("No explicit virtual tables found ... looking up using a facet query on ");
    SolrClient cloudClient = searchClusterComponent.getHttpSolrClient(collection.id);

    // Matches all documents and returns no rows, only facet counts. A minimum count of 1 keeps
    // only values present in at least one document. No facet.limit is set, so Solr's default limit
    // on the number of values applies.
    SolrQuery facetQuery = new SolrQuery("*:*");
    facetQuery.setRows(0);
    facetQuery.setFacet(true);
    facetQuery.set("facet.field", virtualTableField);
    facetQuery.setFacetMinCount(1);

    try {
      QueryResponse qr = cloudClient.query(collection.solrParams.name, facetQuery);
      FacetField ff = qr.getFacetField(virtualTableField);
      log.debug("Found facets for {} in {}: {}", virtualTableField, collection.solrParams.name, ff);
      if (ff != null) {
        for (FacetField.Count facet : ff.getValues()) {
          String facetName = facet.getName();
          // Values are trimmed and blank values skipped; for example, " click " and "click" both
          // yield one table type.
          if (facetName != null && !facetName.trim().isEmpty()) {
            virtualTableTypes.add(facetName.trim());
          }
        }
      }
    } catch (Exception exc) {
      // A failed facet query is only logged, and the set collected so far is returned.
      log.error("Failed to get facets for "+virtualTableField+" using query: "+facetQuery+" due to: "+exc);
    }
    return virtualTableTypes;
  }

  @GET
  @Path("_schema")
  @Produces(MediaType.APPLICATION_JSON)
  public ObjectType getDataAssetSchema() throws RESTError {
    // Describes the DataAsset model itself, generated from the class, not any stored data.
    return SchemaGenerator.processObject(DataAsset.class);
  }

  protected Optional<DataAsset> getAssetIfExist(String projectId, String assetName) throws IOException {
    // An absent Optional means no such asset. Only a storage IOException propagates to the caller.
    String assetId = DataAsset.toId(projectId, assetName);
    return catalogStore.getAsset(assetId);
  }

  protected Set<String> getQueryFilters(UriInfo uriInfo) {
    // pass down additional fq params to facet requests, they will need them
    MultivaluedMap<String,String> queryParams = uriInfo.getQueryParameters();
    if (queryParams != null) {
      List<String> fqList = queryParams.get("fq");
      if (fqList != null && !fqList.isEmpty()) {
        // The TreeSet sorts and deduplicates; for example, fq=b&fq=a&fq=a gives [a, b].
        Set<String> fqSet = new TreeSet<String>();
        fqSet.addAll(fqList);
        return fqSet;
      }
    }

    return Collections.emptySet();
  }

  protected Map<String, String> toMutableQueryParams(UriInfo uriInfo) {
    Map<String, String> map = new HashMap<String, String>();
    if (uriInfo == null)
      return map;

    MultivaluedMap<String,String> queryParams = uriInfo.getQueryParameters();
    if (queryParams != null) {
      for (String param : queryParams.keySet()) {
        // fq is skipped because getQueryFilters passes all fq values separately. Every other
        // parameter keeps only its first value.
        if ("fq".equals(param))
          continue;

        map.put(param, queryParams.getFirst(param));
      }
    }
    return map;
  }
}
