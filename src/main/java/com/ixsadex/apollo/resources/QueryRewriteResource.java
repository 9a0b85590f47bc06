/*
 * Exposes a REST API that lets clients manage an app's query rewrites: read and toggle per-type
 * status, search and list objects, serve JSON schemas, run CRUD and bulk edits, and publish or
 * roll back staged changes. Nearly every endpoint first rejects a blank "context" app id, then
 * resolves an edit session id and hands the work to the injected QueryRewriteStore. The status
 * endpoints also read the app's staging collection metadata, walk app links to find a matching
 * Spark job and fetch its latest run, and query the store for the newest deployed document. The
 * same session id comes from the caller or, when absent, from the authenticated user, so edits
 * made by one user land in one session unless a session id is passed explicitly.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.QueryRewriteClientResource;
import com.ixsadex.apollo.common.QueryRewriteConstants;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.ErrorType;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallPipelineRule;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CustomRuleTypeConfig;
import com.ixsadex.apollo.common.models.QueryRewrite;
import com.ixsadex.apollo.common.models.QueryRewriteTypeStatus;
import com.ixsadex.apollo.common.models.Rule;
import com.ixsadex.apollo.common.models.jobs.JobRunView;
import com.ixsadex.apollo.common.util.DateUtils;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.AnyType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.StringType;
import com.ixsadex.apollo.query_rewrite.QueryRewriteStore;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemStoreException;
import com.ixsadex.spark.job.SparkConfigStore;

import io.swagger.annotations.ApiOperation;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource bound under /query-rewrite that reads and writes JSON; it also implements the query
 * rewrite constants interface, which is where names such as supportedStrategyTypes are expected to
 * come from.
 */
@Path("/query-rewrite")
@ServiceName("query-rewrite")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class QueryRewriteResource extends AbstractResource implements QueryRewriteClientResource, QueryRewriteConstants {

  private static final Logger log = LoggerFactory.getLogger(QueryRewriteResource.class);

  /**
   * Error types registered in the "QueryRewrite" group with codes 0 to 4; handlers pair each one
   * with an HTTP status, for example NotExist with 404 and AlreadyExists with 409.
   */
  public static final ErrorType NotExist = ErrorType.register("QueryRewrite", 0, "Object not found.");
  public static final ErrorType PersistError = ErrorType.register("QueryRewrite", 1, "Problem with underlying storage.");
  public static final ErrorType BadRequest = ErrorType.register("QueryRewrite", 2, "Improper request sent to the API.");
  public static final ErrorType AlreadyExists = ErrorType.register("QueryRewrite", 3, "Object with the same unique constraints already exists.");
  public static final ErrorType SolrAPIError = ErrorType.register("QueryRewrite", 4, "Incorrect Solr query syntax.");

  /**
   * Store that does the actual search, CRUD, publish, undo and type-disable work; most endpoints
   * are thin wrappers around one of its calls.
   */
  private QueryRewriteStore dao;
  private CollectionManager collectionManager;
  private LinkManager linkManager;
  private SparkConfigStore sparkConfigStore;
  private ClientComponent clientComponent;

  /**
   * Per-request authorization context injected by JAX-RS; it is read only when deriving the
   * default edit session id from the caller's user id.
   */
  @Context private AuthorizationContext authzContext;

  @Inject
  public QueryRewriteResource(ServiceInstanceFactory serviceInstanceFactory,
                              QueryRewriteStore dao,
                              CollectionManager collectionManager,
                              LinkManager linkManager,
                              SparkConfigStore sparkConfigStore,
                              ClientComponent clientComponent)
  {
    super(serviceInstanceFactory);
    this.dao = dao;
    this.collectionManager = collectionManager;
    this.linkManager = linkManager;
    this.sparkConfigStore = sparkConfigStore;
    this.clientComponent = clientComponent;
  }

  /**
   * Builds the status for one rewrite type in several stages: a disabled status with no collection
   * when the app has no staging collection, a disabled status naming the collection when the
   * type's metadata flag is off, otherwise an enabled status with the linked Spark job, its last
   * run, the deployed count and the last deploy time.
   */
  @GET
  @Path("{type}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Get status information for a specific query rewrite type, such as rules or spell correction")
  public QueryRewriteTypeStatus getQueryRewriteTypeStatus(@QueryParam("context") String app, @PathParam("type") String type) throws RESTError {
    throwErrorIfAppIdNotPresent(app);

    // The raw context value is normalised through QueryRewriteStore.toAppId, and every later
    // lookup and the returned status use that normalised id.
    String appId = QueryRewriteStore.toAppId(app);

    // no staging collection for this app yet, so the type is reported as disabled
    Optional<String> collId = dao.getDAOCollectionForApp(appId);
    if (!collId.isPresent())
      return new QueryRewriteTypeStatus(appId, type, false, 0L, null, null, null, null);

    ItemReadStore.ItemAndVersion<Collection> maybeFusionCollection = collectionManager.getCollection(collId.get());
    if (!maybeFusionCollection.isPresent()) // sanity check ...
      return new QueryRewriteTypeStatus(appId, type, false, 0L, null, null, null, null);

    // The type is validated only after the collection checks, so an unsupported type on an app
    // without a staging collection still gets a disabled status instead of a 404.
    assertValueRewriteStrategyType(type);

    Collection fusionCollection = maybeFusionCollection.get();
    Map<String, String> metadata = fusionCollection.getMetadata();
    // A missing metadata key counts as enabled; Boolean parsing treats only "true" (in any case)
    // as true, so any other stored value, such as "no", disables the type.
    Boolean enabled = new Boolean(metadata.getOrDefault(type, "true"));
    if (!enabled)
      return new QueryRewriteTypeStatus(appId, type, false, 0L, collId.get(), null, null, null);

    // find all Spark jobs linked to this app, ignoring signal aggregation jobs
    Stream<Link> allAppLinks = linkManager.newLinkStreamBuilder()
            .setSubjectValue(FusionResource.app(appId))
            .setReturnTransitive(true)
            .setDirectionalLinks(true)
            .setBypassCache(false).build();
    // Each link yields the Spark job id on either end, checking the object side first; links with
    // no Spark job on either side give null and are dropped by the next filter.
    Set<String> jobs = allAppLinks.map(link -> {
              if (link.getObject().getType().equals(FusionResourceType.SPARK_JOB)) {
                return link.getObject().getId();
              } else if (link.getSubject().getType().equals(FusionResourceType.SPARK_JOB)) {
                return link.getSubject().getId();
              } else {
                return null;
              }
            })
            .filter(Objects::nonNull)
            .filter(l -> !isSignalsJobByName(l))
            .collect(Collectors.toSet());

    // The result is a set, so a job reached by several links is counted once.
    log.info("Found " + jobs.size() + " jobs associated with app " + appId + ": " + jobs);

    // Find the specific Spark job associated with this type
    String typeJobId = null;
    // Maps the requested type to a job config type (spell to tokenPhraseSpellCorrection, phrase to
    // sip, synonym to synonymDetection, tail to headTailAnalysis) and keeps the first match; other
    // types such as "rule" never match, and because the jobs come from a HashSet, which job wins
    // when several match is not determined.
    for (String sparkJobId : jobs) {
      ItemReadStore.ItemAndVersion<SparkJobConfig> itemAndVersion = sparkConfigStore.getItem(sparkJobId);
      if (!itemAndVersion.isPresent())
        continue;

      SparkJobConfig jobConfig = itemAndVersion.get();
      String jobType = jobConfig.getType();
      if ("spell".equals(type) && "tokenPhraseSpellCorrection".equals(jobType)) {
        typeJobId = sparkJobId;
        break;

      } else if ("phrase".equals(type) && "sip".equals(jobType)) {
        typeJobId = sparkJobId;
        break;

      } else if ("synonym".equals(type) && "synonymDetection".equals(jobType)) {
        typeJobId = sparkJobId;
        break;

      } else if ("tail".equals(type) && "headTailAnalysis".equals(jobType)) {
        typeJobId = sparkJobId;
        break;
      }
    }

    JobRunView lastJobRun = null;
    if (typeJobId != null) {
      FusionResource jobResource = FusionResource.spark(typeJobId);
      try {

        // Asks the job client for this job's history with a count of 1 and keeps only the first
        // entry as the last run.
        JobClientResource jcr = clientComponent.getResourceClient(JobClientResource.class).get();
        List<JobRunView> history = jcr.listJobHistory(jobResource.getSimpleName(), 1);
        log.info("Found history: " + history + " for " + jobResource);
        if (history != null && history.size() > 0)
          lastJobRun = history.get(0); // only interested in the last run
      } catch (RESTError restError) {
        // A failure here only leaves lastJobRun null; the status is still returned.
        log.warn("Failed to get history for Spark job " + typeJobId, restError);
        // if we can't get the job history, just keep going
      }
    }

    Date lastDeployedOn = null;
    // numDeployed is taken from numFound, so it counts every deployed document matching the
    // filters even though only one row is fetched.
    Long numDeployed = 0L;
    try {
      // let's get the "last deployed" time by querying the last deployed doc for the specific type
      MultivaluedMap<String, String> filters = new MultivaluedHashMap();
      // The "rule" type is selected by the rule document type below instead of a type field, so no
      // type filter is added; for example "spell" searches query_rewrite docs with type=spell
      // while "rule" searches all rule docs.
      if (!"rule".equals(type))
        filters.putSingle("type", type);
      // Sorting by updatedOn descending with rows=1 makes the single returned doc the most
      // recently updated deployed one, which gives the last deploy time.
      filters.putSingle("sort", "updatedOn desc");
      filters.putSingle("rows", "1");
      filters.putSingle("fl", "id,updatedOn");
      filters.add("fq", "deployed:true");

      String docTypeFilter = "rule".equals(type) ? "rule" : "query_rewrite";
      SearchAPI.SearchResponse searchResponse = dao.search(appId, docTypeFilter, filters, null);
      if (!searchResponse.response.docs.isEmpty()) {
        numDeployed = searchResponse.response.numFound;
        Map<String,Object> firstDoc = searchResponse.response.docs.get(0);
        if (firstDoc != null) {
          Object updatedOn = firstDoc.get("updatedOn");
          if (updatedOn != null) {
            if (updatedOn instanceof String) {
              // updatedOn may come back as a date string or a Date; strings are parsed with the
              // default DateUtils format, and any other type leaves lastDeployedOn null.
              lastDeployedOn = DateUtils.getDefault().parse((String)updatedOn).toDate();
            } else if (updatedOn instanceof Date) {
              lastDeployedOn = (Date)updatedOn;
            }
          }
        }
      }
    } catch (Exception exc) {
      log.warn("Failed to lookup lastDeployedOn for "+type+" status due to: "+exc);
    }

    return new QueryRewriteTypeStatus(appId, type, true, numDeployed, collId.get(), typeJobId, lastDeployedOn, lastJobRun);
  }

  // signal aggregation jobs are recognized by their name suffix
  final Set<String> signalJobSuffixes = new HashSet(Arrays.asList(new String[] {
          "_click_signals_aggregation",
          "_user_query_history_aggregation",
          "_session_rollup",
          "_user_item_preferences_aggregation"
  }));

  /**
   * Returns true when the job id ends with any of the signal aggregation suffixes, for example
   * "shop_session_rollup"; such jobs are excluded from the type-to-job match.
   */
  protected boolean isSignalsJobByName(String jobId) {
    for (String sfx : signalJobSuffixes) {
      if (jobId.endsWith(sfx))
        return true;
    }
    return false;
  }

  /**
   * Rejects a type not in supportedStrategyTypes with a 404 NotExist error; the check compares the
   * whole string.
   */
  private final void assertValueRewriteStrategyType(String type) throws RESTError {
    if (!supportedStrategyTypes.contains(type))
      throw new RESTError(Response.Status.NOT_FOUND, NotExist, "Unsupported query rewrite strategy: "+type);
  }

  /**
   * Toggles a type's enabled flag in the staging collection metadata and, only when the value
   * actually changes, republishes the type on enable or tells the store to disable it; the
   * response is the freshly computed status.
   */
  @PUT
  @Path("{type}")
  @ApiOperation(value = "Update the enabled status of a query rewrite type")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public QueryRewriteTypeStatus updateQueryRewriteTypeEnabled(@QueryParam("context") String appId, @PathParam("type") String type, QueryRewriteTypeStatus status) throws RESTError {
    throwErrorIfAppIdNotPresent(appId);

    // Unlike the GET handler, this method uses the context value as given for the collection
    // lookup and the later store calls.
    Optional<String> collId = dao.getDAOCollectionForApp(appId);
    if (!collId.isPresent())
      throw new RESTError(Response.Status.NOT_FOUND, NotExist, "No query_rewrite_staging collection found for "+appId);

    ItemReadStore.ItemAndVersion<Collection> maybeFusionCollection = collectionManager.getCollection(collId.get());
    if (!maybeFusionCollection.isPresent())
      throw new RESTError(Response.Status.NOT_FOUND, NotExist, "No query_rewrite_staging collection found for "+appId);

    assertValueRewriteStrategyType(type);

    Collection fusionCollection = maybeFusionCollection.get();

    // The body's enabled value is compared as a Boolean object, so the request must carry an
    // enabled field.
    Boolean updatedStatus = status.getEnabled();
    Map<String, String> metadata = fusionCollection.getMetadata();
    // Same default as the GET handler: a type with no metadata entry is treated as enabled.
    Boolean currentStatus = new Boolean(metadata.getOrDefault(type, "true"));
    // When the requested value equals the current one, nothing is written, published or disabled,
    // and the call just returns the current status.
    if (!updatedStatus.equals(currentStatus)) {
      metadata.put(type, updatedStatus.toString());
      // The collection is written back together with the version read earlier, so the overwrite is
      // tied to the state this request looked at.
      collectionManager.overwriteCollection(fusionCollection.getId(), maybeFusionCollection.version(), fusionCollection);

      if (updatedStatus) {
        log.info("Enabling "+type+" for "+appId);
        // only publish if it was previously disabled
        dao.publish(appId, resolveEditSessionId(null, false), Collections.singleton(type), false, null);
      } else {
        log.info("Disabling "+type+" for "+appId);
        dao.disableType(appId, type);
      }
    }

    // Re-reads everything through the GET handler so the response reflects the write, the publish
    // and the latest job and deploy data.
    return getQueryRewriteTypeStatus(appId, type);
  }

  @GET
  @Path("search")
  @ApiOperation(value = "Search the query rewrite staging collection to get facets and hits")
  @Produces(MediaType.APPLICATION_JSON)
  public SearchAPI.SearchResponse search(@QueryParam("context") String appId,
                                         @QueryParam("editSessionId") String editSessionId,
                                         @Context UriInfo uriInfo) throws RESTError
  {
    throwErrorIfAppIdNotPresent(appId);
    // Delegates with a null type filter, so the store searches without restricting the document
    // type.
    return searchType(appId, null, editSessionId, uriInfo);
  }

  @GET
  @Path("search/{type}")
  @ApiOperation(value = "Search the query rewrite staging collection to get facets and hits")
  @Produces(MediaType.APPLICATION_JSON)
  public SearchAPI.SearchResponse searchType(@QueryParam("context") String appId,
                                             @PathParam("type") String typeFilter,
                                             @QueryParam("editSessionId") String editSessionId,
                                             @Context UriInfo uriInfo) throws RESTError
  {
    throwErrorIfAppIdNotPresent(appId);
    try {
      // All request query parameters, including context and editSessionId, are passed through as
      // search filters, and a comma-separated list of edit session ids is accepted here.
      return dao.search(appId, typeFilter, uriInfo.getQueryParameters(), resolveEditSessionId(editSessionId, true));
    } catch (SolrAPIException sae) {
      // Store failures become 500 responses, with SolrAPIError for query errors and PersistError
      // for storage errors, keeping the original message.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SolrAPIError, sae.getMessage(), sae);
    } catch (ItemStoreException ise) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, PersistError, ise.getMessage(), ise);
    }
  }

  @GET
  @Path("schema")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Get the JSON schema for creating a query rewrite object")
  public ObjectType getSchema(@QueryParam("context") String appId) throws RESTError {
    throwErrorIfAppIdNotPresent(appId);
    // A null type filter means no class filtering, so the result combines all built-in types and
    // the app's custom rule types.
    return getSchemaType(appId, null);
  }

  @GET
  @Path("schema/{type}")
  @Produces(MediaType.APPLICATION_JSON)
  @ApiOperation(value = "Get the JSON schema for creating a specific type of object, such as a rule")
  public ObjectType getSchemaType(@QueryParam("context") String appId, @PathParam("type") String typeFilter) throws RESTError {
    // Picks the QueryRewrite classes that fit the filter, then returns the custom type schema if
    // no built-in class matches, that single schema if exactly one does, or a oneOf schema of all
    // matches otherwise.
    throwErrorIfAppIdNotPresent(appId);
    List<Class<? extends QueryRewrite>> classes = dao.getQueryRewriteClasses();
    if (typeFilter != null) {
      // filter the list of classes by filter
      if ("rule".equals(typeFilter)) {
        // "rule" keeps Rule subclasses, "query_rewrite" keeps the others, and any other value must
        // equal a class's JsonTypeName value.
        classes = classes.stream().filter(c -> Rule.class.isAssignableFrom(c)).collect(Collectors.toList());
      } else if ("query_rewrite".equals(typeFilter)) {
        classes = classes.stream().filter(c -> !Rule.class.isAssignableFrom(c)).collect(Collectors.toList());
      } else {
        classes = classes.stream().filter(c -> {
          JsonTypeName jsonTypeName = c.getAnnotation(JsonTypeName.class);
          return jsonTypeName != null ? typeFilter.equals(jsonTypeName.value()) : false;
        }).collect(Collectors.toList());
      }

      // With no built-in match, the filter is tried as an app-specific custom rule type id before
      // failing.
      if (classes.isEmpty()) {
        // not a built-in query re-write type so check if it is a custom rule type for this app
        Optional<CustomRuleTypeConfig> maybeConfig = dao.getCustomRuleTypeConfig(appId, typeFilter);
        if (maybeConfig.isPresent()) {
          return getTypeSchema(maybeConfig.get());
        }

        // This is an IllegalArgumentException, not a RESTError, so it bypasses the error types
        // registered above.
        throw new IllegalArgumentException("Can't find schema for "+typeFilter);
      }
    }

    // A single match returns that class schema directly; for example filtering "rule" when only
    // one Rule class exists returns it without adding the app's custom types.
    if (classes.size() == 1) {
      Class<? extends QueryRewrite> c = classes.get(0);
      JsonTypeName jsonTypeName = c.getAnnotation(JsonTypeName.class);
      if (jsonTypeName != null) {
        return getTypeSchema(jsonTypeName, c);
      }

      // Every built-in class is expected to carry JsonTypeName because the type value in its
      // schema comes from that annotation.
      throw new IllegalStateException("QueryRewrite class "+c.getName()+" doesn't have a JsonTypeName annotation!");
    }

    ObjectType schema = ObjectType.create();
    // Classes without JsonTypeName are silently skipped in the combined schema, unlike the
    // single-class case.
    classes.forEach(c -> {
      JsonTypeName jsonTypeName = c.getAnnotation(JsonTypeName.class);
      if (jsonTypeName != null)
        schema.addOneOf(getTypeSchema(jsonTypeName, c));
    });

    // include any custom types defined for this app
    if (typeFilter == null || "rule".equals(typeFilter)) {
      for (CustomRuleTypeConfig config : dao.getCustomRuleTypeConfigs(appId)) {
        schema.addOneOf(getTypeSchema(config));
      }
    }

    return schema;
  }

  /**
   * Builds a custom rule type schema from the CallPipelineRule schema, overlays the config's own
   * properties, then pins the type identity fields as readonly single-value strings so documents
   * of this type always carry the config's ids.
   */
  protected ObjectType getTypeSchema(CustomRuleTypeConfig config) {
    ObjectType typeSchema = SchemaGenerator.processObject(CallPipelineRule.class);
    ObjectType customSchema = config.getSchema();
    if (customSchema != null) {
      // Custom properties are written after the base ones, so a custom property with the same name
      // replaces the base definition.
      for (Map.Entry<String,AnyType> entry : customSchema.getProperties().entrySet()) {
        typeSchema.withProperty(entry.getKey(), entry.getValue());
      }
    }

    // Both type and custom_type are fixed to the config id, and pipeline_id and display_type to
    // the config's values.
    typeSchema.withProperty("type", StringType.create().withTitle("Type").withHints("readonly").withDefaultValue(config.getId()).withAllowedValues(config.getId()));
    typeSchema.withProperty("custom_type", StringType.create().withTitle("Custom Type").withHints("readonly").withDefaultValue(config.getId()).withAllowedValues(config.getId()));
    typeSchema.withProperty("pipeline_id", StringType.create().withTitle("Pipeline ID").withHints("readonly").withDefaultValue(config.getPipelineId()).withAllowedValues(config.getPipelineId()));
    typeSchema.withProperty("display_type", StringType.create().withTitle("Display Type").withHints("readonly").withDefaultValue(config.getDisplayType()).withAllowedValues(config.getDisplayType()));
    typeSchema.withProperty("review", StringType.create().withTitle("Review").withHints("readonly").withDefaultValue("approved").withAllowedValues("approved", "denied"));

    // The required list is the union of the base schema's required fields, the custom schema's
    // required fields and the four fixed identity fields; for example a custom required set
    // {"term"} yields term, custom_type, type, pipeline_id and display_type, in no fixed order
    // since a HashSet collects them.
    Set<String> required = typeSchema.getRequired();
    Set<String> updatedRequired = new HashSet();
    if (required != null && !required.isEmpty())
      updatedRequired.addAll(required);
    Set<String> customRequired = customSchema != null ? customSchema.getRequired() : null;
    if (customRequired != null && !customRequired.isEmpty())
      updatedRequired.addAll(customRequired);
    updatedRequired.addAll(Arrays.asList("custom_type", "type", "pipeline_id", "display_type"));
    typeSchema.withRequired(updatedRequired.toArray(new String[0]));

    typeSchema.withAdditionalProperties(true); // allow properties not declared in the schema

    return typeSchema;
  }

  /**
   * Builds a built-in type schema from the class, fixing type to the JsonTypeName value and
   * doc_type to "rule" for Rule subclasses or "query_rewrite" otherwise.
   */
  protected ObjectType getTypeSchema(JsonTypeName jsonTypeName, Class c) {
    String type = jsonTypeName.value();
    ObjectType typeSchema = SchemaGenerator.processObject(c);
    typeSchema.withProperty("type", StringType.create().withTitle("Type").withHints("readonly").withDefaultValue(type).withAllowedValues(type));

    String doc_type = (Rule.class.isAssignableFrom(c)) ? "rule" : "query_rewrite";
    typeSchema.withProperty("doc_type", StringType.create().withTitle("Doc Type").withHints("readonly").withDefaultValue(doc_type).withAllowedValues(doc_type));
    // Only rule classes get a display_type, derived from the type value by
    // Rule.displayTypeFromType.
    if (Rule.class.isAssignableFrom(c)) {
      String displayType = Rule.displayTypeFromType(type);
      typeSchema.withProperty("display_type", StringType.create().withTitle("Display Type").withHints("readonly").withDefaultValue(displayType).withAllowedValues(displayType));
    }
    typeSchema.withRequired("type");
    // review defaults to "approved" and may only be "approved" or "denied" in the schema.
    typeSchema.withProperty("review", StringType.create().withTitle("Review").withHints("readonly").withDefaultValue("approved").withAllowedValues("approved", "denied"));
    typeSchema.withAdditionalProperties(true); // allow properties not declared in the schema
    return typeSchema;
  }

  /**
   * Applies creates, updates and deletes in one store call within a single edit session; the body
   * maps "create", "update" and "delete" to lists, and any other keys are ignored.
   */
  @PUT
  @Path("instances")
  @ApiOperation(value = "Create, update or delete multiple objects")
  @Consumes(MediaType.APPLICATION_JSON)
  public void doBulkOperation(@QueryParam("context") String appId,
                              @QueryParam("editSessionId") String editSessionId,
                              Map<String,List<Object>> bulkOperation) throws RESTError
  {
    throwErrorIfAppIdNotPresent(appId);

    // A null or empty body is a no-op, with no store call and no session resolution.
    if (bulkOperation == null || bulkOperation.isEmpty())
      return;

    Set<String> idsToDelete = new HashSet<>();
    // Delete entries must be id strings; a non-string entry fails the whole request with 400
    // before anything is written, and duplicate ids collapse in the set.
    for (Object next : bulkOperation.getOrDefault("delete", Collections.emptyList())) {
      if (next instanceof String) {
        idsToDelete.add((String)next);
      } else {
        throw new RESTError(Response.Status.BAD_REQUEST, BadRequest, "Expected object ID to delete but found "+next+" in bulk delete list!");
      }
    }

    List<Object> create = bulkOperation.getOrDefault("create", Collections.emptyList());
    List<Object> update = bulkOperation.getOrDefault("update", Collections.emptyList());
    // A body holding only empty lists or unknown keys also does nothing.
    if (update.isEmpty() && idsToDelete.isEmpty() && create.isEmpty())
      return; // no-op

    // A comma-separated session list is rejected here because only one session can receive the
    // changes.
    dao.applyUpdates(appId, resolveEditSessionId(editSessionId, false), idsToDelete, update, create);
  }

  @GET
  @Path("instances/{id}")
  @ApiOperation(value = "Get details for an existing query rewrite")
  @Produces(MediaType.APPLICATION_JSON)
  public QueryRewrite getQueryRewrite(@QueryParam("context") String appId,
                                      @QueryParam("editSessionId") String editSessionId,
                                      @PathParam("id") String rewriteId) throws RESTError
  {
    throwErrorIfAppIdNotPresent(appId);

    // The lookup is scoped to one edit session, the caller's default one when none is given.
    Optional<QueryRewrite> maybe = dao.getObjectById(appId, resolveEditSessionId(editSessionId, false), rewriteId);
    if (maybe.isPresent())
      return maybe.get();

    throw new RESTError(Response.Status.NOT_FOUND, NotExist, "Query Rewrite '"+rewriteId+"' not found for "+appId);
  }

  @DELETE
  @Path("instances/{id}")
  @ApiOperation(value = "Delete an existing query rewrite")
  public void deleteQueryRewrite(@QueryParam("context") String appId,
                                 @QueryParam("editSessionId") String editSessionId,
                                 @PathParam("id") String rewriteId) throws RESTError
  {
    throwErrorIfAppIdNotPresent(appId);

    // Existence is checked in the same session before deleting, so a missing id gives 404 instead
    // of a silent no-op.
    Optional<QueryRewrite> maybe = dao.getObjectById(appId, resolveEditSessionId(editSessionId, false), rewriteId);
    if (maybe.isPresent()) {
      // The session id is resolved again from the same inputs, which yields the same value as the
      // lookup above.
      dao.deleteById(appId, resolveEditSessionId(editSessionId, false), rewriteId, true);
    } else {
      throw new RESTError(Response.Status.NOT_FOUND, NotExist, "Query Rewrite '"+rewriteId+"' not found for "+appId);
    }
  }

  @PUT
  @Path("instances/{id}")
  @ApiOperation(value = "Update an existing query rewrite")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public QueryRewrite updateQueryRewrite(@QueryParam("context") String appId,
                                         @QueryParam("editSessionId") String editSessionId,
                                         @PathParam("id") String rewriteId,
                                         QueryRewrite updated) throws RESTError
  {
    // Replaces a stored object with the request body while keeping its createdOn, refreshing
    // updatedOn when needed and blocking certain review transitions, then returns the stored
    // result.
    throwErrorIfAppIdNotPresent(appId);

    // The path id must be present and equal to the body's id, otherwise 400.
    if (rewriteId == null || !rewriteId.equals(updated.getId()))
      throw new RESTError(Response.Status.BAD_REQUEST, BadRequest, "Resource ID in path "+rewriteId+" doesn't match ID in updated object "+updated.getId());

    String sessionId = resolveEditSessionId(editSessionId, false);
    Optional<QueryRewrite> maybe = dao.getObjectById(appId, sessionId, rewriteId);
    if (!maybe.isPresent())
      throw new RESTError(Response.Status.NOT_FOUND, NotExist, "Query Rewrite '"+rewriteId+"' not found for "+appId);

    QueryRewrite existing = maybe.get();

    updated.setCreatedOn(existing.getCreatedOn());
    Date updatedOn = updated.getUpdatedOn();
    // A missing updatedOn, or one that still equals the creation time, is replaced with now; a
    // client-supplied later timestamp is kept.
    if (updatedOn == null || updatedOn.equals(existing.getCreatedOn()))
      updated.setUpdatedOn(new Date());

    // An object cannot be moved back to pending once it has another review state; for example
    // existing approved plus incoming pending stays approved.
    if (existing.getReview() != QueryRewrite.Review.pending && updated.getReview() == QueryRewrite.Review.pending)
      updated.setReview(existing.getReview());

    // The same guard stops a non-auto object from being switched to auto.
    if (existing.getReview() != QueryRewrite.Review.auto && updated.getReview() == QueryRewrite.Review.auto)
      updated.setReview(existing.getReview());

    dao.update(appId, sessionId, updated.getId(), updated);
    // Returns the stored copy re-read from the same session, so server-side changes made by the
    // store appear in the response.
    return dao.getObjectById(appId, sessionId, updated.getId()).get();
  }

  @PUT
  @Path("publish")
  @ApiOperation(value = "Publish un-deployed query rewrites")
  public void publish(@QueryParam("context") String appId,
                      @QueryParam("editSessionId") String editSessionId) throws RESTError
  {
    throwErrorIfAppIdNotPresent(appId);
    // The session id is resolved here with multiple ids allowed and resolved again in publishType,
    // where a non-null value passes through unchanged.
    publishType(appId, resolveEditSessionId(editSessionId, true), null);
  }

  @PUT
  @Path("publish/{type}")
  @ApiOperation(value = "Publish un-deployed query rewrites with an optional type filter")
  public void publishType(@QueryParam("context") String appId,
                          @QueryParam("editSessionId") String editSessionId,
                          @PathParam("type") String type) throws RESTError
  {
    throwErrorIfAppIdNotPresent(appId);
    // only applicable types are supported
    if (type != null)
      assertValueRewriteStrategyType(type);

    // A null or empty type yields an empty type set; otherwise the value is split on commas,
    // though the strategy check above has already tested the unsplit string, so a list passes only
    // if that exact string is a supported type.
    Set<String> typesToPublish = (type != null && !type.isEmpty()) ? new HashSet<>(Arrays.asList(type.split(","))) : Collections.emptySet();
    // Passes false for the flag that rollbackType sets to true, with no single object id.
    dao.publish(appId, resolveEditSessionId(editSessionId, true), typesToPublish, false, null);
  }

  @PUT
  @Path("instances/{id}/publish")
  @ApiOperation(value = "Publish un-deployed query rewrites with specific id")
  public void publishById(@QueryParam("context") String appId,
                          @QueryParam("editSessionId") String editSessionId,
                          @PathParam("id") String id) throws RESTError
  {
    throwErrorIfAppIdNotPresent(appId);
    // Publishes just one object: an empty type set plus the given id.
    dao.publish(appId, resolveEditSessionId(editSessionId, true), Collections.emptySet(), false, id);
  }

  @DELETE
  @Path("undo/{id}")
  @ApiOperation(value = "Undo all pending changes to a specific doc that has not been published; this is not an ACID transactional " +
          "operation in that we remove all changes made to a doc in a session and not just the last operation.")
  public void undo(@PathParam("id") String rewriteId, @QueryParam("context") String appId, @QueryParam("editSessionId") String editSessionId) throws RESTError {
    throwErrorIfAppIdNotPresent(appId);
    // Undo is limited to one edit session, so a comma-separated session list is rejected with 400.
    dao.undo(appId, resolveEditSessionId(editSessionId, false), rewriteId);
  }


  @DELETE
  @Path("publish")
  @ApiOperation(value = "Delete un-deployed query rewrites")
  public void rollback(@QueryParam("context") String appId, @QueryParam("editSessionId") String editSessionId) throws RESTError {
    throwErrorIfAppIdNotPresent(appId);
    // Same delegation pattern as publish, with multiple session ids allowed.
    rollbackType(appId, resolveEditSessionId(editSessionId, true), null);
  }

  @DELETE
  @Path("publish/{type}")
  @ApiOperation(value = "Delete un-deployed query rewrites with an optional type filter")
  public void rollbackType(@QueryParam("context") String appId,
                           @QueryParam("editSessionId") String editSessionId,
                           @PathParam("type") String type) throws RESTError
  {
    throwErrorIfAppIdNotPresent(appId);
    // only applicable types are supported
    if (type != null)
      assertValueRewriteStrategyType(type);

    // Types are parsed exactly as in publishType, including the whole-string strategy check before
    // the split.
    Set<String> typesToPublish = (type != null && !type.isEmpty()) ? new HashSet<>(Arrays.asList(type.split(","))) : Collections.emptySet();
    // Rollback uses the same store publish call as publishType and differs only by passing true
    // for the flag.
    dao.publish(appId, resolveEditSessionId(editSessionId, true), typesToPublish, true, null);
  }

  /**
   * Creates an object in one edit session after rejecting duplicates of its unique constraint;
   * store-level id collisions also become 409.
   */
  @POST
  @Path("instances")
  @ApiOperation(value = "Create a new query rewrite")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  public QueryRewrite create(@QueryParam("context") String appId,
                             @QueryParam("editSessionId") String editSessionId,
                             QueryRewrite newObject) throws RESTError
  {
    throwErrorIfAppIdNotPresent(appId);

    String esi = resolveEditSessionId(editSessionId, false);

    // reject objects that duplicate the unique fields of an existing object
    Optional<String> uniqueCriteriaQuery = newObject.getUniqueConstraintQuery();
    if (uniqueCriteriaQuery.isPresent()) {
      MultivaluedMap<String,String> filters = new MultivaluedHashMap();
      filters.putSingle("q", uniqueCriteriaQuery.get());
      filters.putSingle("doc_type", newObject.getDocType());
      filters.putSingle("type", newObject.getType());

      // The search uses the constraint query plus the object's doc_type and type, with a null
      // session id.
      List<QueryRewrite> existing = dao.find(appId, null, filters);
      if (!existing.isEmpty()) {
        // still need to check if the query is exactly the same or just contained within
        boolean isExactMatch = true;
        // Constraint queries on surface_form can match documents that only contain the text, so a
        // conflict needs an existing object that isExactMatch confirms; any other constraint query
        // counts every hit as exact.
        if (uniqueCriteriaQuery.get().startsWith("surface_form:")) {
          isExactMatch = false;
          for (QueryRewrite next : existing) {
            isExactMatch = newObject.isExactMatch(next);
            if (isExactMatch)
              break;
          }
        }

        // The deleted-in-session exemption is checked only when exactly one object conflicts; with
        // two or more exact hits the conflict stands.
        if (isExactMatch && existing.size() == 1) {
          // if the existing doc was marked as deleted in the current session, then we don't consider that a conflict
          QueryRewrite conflictingObject = existing.get(0);
          // Requires a staging collection for the app, since the Optional is read without a check;
          // docs deleted in the caller's session are looked up with the same filters.
          for (QueryRewrite deleted : dao.findDeleted(dao.getDAOCollectionForApp(appId).get(), esi, filters)) {
            if (deleted.getId().equals(conflictingObject.getId())) {
              log.debug("Found deleted doc {} in session {} ... ignoring conflict with new doc: {}",
                      deleted.getId(), esi, newObject);
              isExactMatch = false;
              break;
            }
          }
        }

        if (isExactMatch)
          throw new RESTError(Response.Status.CONFLICT, AlreadyExists, "A "+newObject.getType()+" "+newObject.getDocType()+" already exists matching unique constraint: "+uniqueCriteriaQuery.get()+"!");
      }
    }

    try {
      dao.create(appId, esi, newObject.getId(), newObject);
    } catch (ItemStoreException.ItemAlreadyExistsException ise) {
      // An id collision inside the store becomes a 409 with the PersistError type rather than
      // AlreadyExists.
      throw new RESTError(Response.Status.CONFLICT, PersistError, ise.getMessage());
    }
    return dao.getObjectById(appId, esi, newObject.getId()).get();
  }

  @GET
  @Path("instances")
  @ApiOperation(value = "List query rewrite instances for an application")
  @Produces(MediaType.APPLICATION_JSON)
  public List<QueryRewrite> list(@QueryParam("context") String appId,
                                 @QueryParam("editSessionId") String editSessionId,
                                 @Context UriInfo uriInfo) throws RESTError
  {
    throwErrorIfAppIdNotPresent(appId);
    // All query parameters pass through as find filters, and several edit session ids may be
    // listed with commas.
    return dao.find(appId, resolveEditSessionId(editSessionId, true), uriInfo.getQueryParameters());
  }

  /**
   * Returns the caller's session id unchanged when given, or the user-derived default when null; a
   * value containing a comma is rejected with 400 when allowMultiple is false, for example "s1,s2"
   * on a single-object update.
   */
  private String resolveEditSessionId(String editSessionId, boolean allowMultiple) throws RESTError {
    // multiple edit session IDs in a comma-delimited list are only accepted where allowMultiple is set
    if (editSessionId != null) {
      if (editSessionId.indexOf(',') != -1 && !allowMultiple)
        throw new RESTError(Response.Status.BAD_REQUEST, BadRequest, "Only one 'editSessionId' value is supported for this type of request but found multiple: "+editSessionId);
      return editSessionId;
    }
    return getDefaultEditSessionId();
  }

  /**
   * Derives the default session id from the authenticated user's id, replacing every non-word
   * character with an underscore, so "user.name@host" becomes "user_name_host".
   */
  private String getDefaultEditSessionId() {
    String userId = null;
    if (authzContext != null && authzContext.getSubject() != null) {
      userId = authzContext.getSubject().getUserId();
      if (userId != null) {
        // clean up the userId for use in an edit session ID
        // (replace any non-word chars in the user ID)
        userId = userId.replaceAll("\\W", "_");
      }
    }
    // Requests without a subject or user id all share the "anonymous" session.
    return (userId != null) ? userId : "anonymous";
  }

  /**
   * Null, empty or whitespace-only app ids are rejected with 400 BadRequest before any store
   * access.
   */
  private void throwErrorIfAppIdNotPresent(String app) throws RESTError {
    if (app != null && !app.trim().isEmpty())
      return;
    throw new RESTError(Response.Status.BAD_REQUEST, BadRequest, "App ID not present in the request. Pass App id using query param 'context'");
  }
}
