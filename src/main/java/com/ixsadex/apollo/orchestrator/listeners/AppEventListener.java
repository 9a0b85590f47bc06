/*
 * Turns create and delete events for app resources into named constraints in a ConstraintRegistry
 * instead of acting on resources directly. On create it picks free ids through the client and
 * registers ensure-object and ensure-link pairs. These cover a template-based parser, a primary
 * collection and several scoped collections, plus, when enabled, a query-rewrite index pipeline, a
 * simulator query profile, three chained spark jobs and licensed question-answering pipelines. On
 * delete it unregisters the app-keyed create and link names and registers a non-existence
 * constraint for each object linked to the app, optionally narrowed by an id list. Static names
 * from two namers are made concrete per resource with .of(...), which is how each branch refers to
 * constraints by name.
 */
package com.ixsadex.apollo.orchestrator.listeners;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.LinkClientResource;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.resources.ParserTemplateClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.common.models.jobs.config.IntervalTrigger;
import com.ixsadex.apollo.common.models.jobs.config.JobChainTriggerConfig;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.component.LicenseComponent;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.constraints.Constraint.QueryParam;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintNamer;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintNamer.ConstraintName;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;
import com.ixsadex.apollo.orchestrator.constraints.EnsureJobScheduleConstraint;
import com.ixsadex.apollo.orchestrator.constraints.EnsureLinkConstraint;
import com.ixsadex.apollo.orchestrator.constraints.EnsureObjectConstraint;
import com.ixsadex.apollo.orchestrator.constraints.ObjectNonExistenceConstraint;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.query.config.ParamAndValue;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.job.config.dataexplorer.SIPJobConfig;
import com.ixsadex.spark.job.config.ml.MisspellingForSynonymListJobConfig;
import com.ixsadex.spark.job.config.ml.SynonymDetectionJobConfig;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listener called once per CRUD event; it keeps no per-event state, so every decision comes from
 * the event, the registry and remote lookups made during the call.
 */
public class AppEventListener implements ConstraintRegisteringEventListener {
  private static final Logger LOG = LoggerFactory.getLogger(AppEventListener.class);

  /**
   * Each static name is turned into a registry key with .of(resource), so one field serves every
   * app; most are keyed by the app, some by a collection or pipeline.
   */
  private static final ConstraintNamer CREATE_NAMER = ConstraintNamer.newNamer(AppEventListener.class, "create-app");
  private static final ConstraintName CREATE_PARSER_CONSTRAINT_NAME = CREATE_NAMER.get("create-parser");
  private static final ConstraintName CREATE_COLLECTION_CONSTRAINT_NAME = CREATE_NAMER.get("create-collection");
  private static final ConstraintName CREATE_QUERY_REWRITE_COLLECTION_CONSTRAINT_NAME =
      CREATE_NAMER.get("create-query-rewrite-collection");
  private static final ConstraintName CREATE_QUERY_REWRITE_STAGING_COLLECTION_CONSTRAINT_NAME =
      CREATE_NAMER.get("create-query-rewrite-staging-collection");
  private static final ConstraintName CREATE_SOCIAL_COLLECTION_CONSTRAINT_NAME =
      CREATE_NAMER.get("create-social-collection");
  private static final ConstraintName CREATE_JOB_REPORTS_COLLECTION_CONSTRAINT_NAME =
      CREATE_NAMER.get("create-job-reports");
  private static final ConstraintName LINK_QUERY_REWRITE_COLLECTION = CREATE_NAMER.get("link-query-rewrite-collection");
  private static final ConstraintName LINK_JOB_REPORTS_COLLECTION = CREATE_NAMER.get("link-job-reports-collection");
  private static final ConstraintName LINK_QUERY_REWRITE_STAGING_COLLECTION =
      CREATE_NAMER.get("link-query-rewrite-staging-collection");
  private static final ConstraintName LINK_SOCIAL_COLLECTION = CREATE_NAMER.get("link-social-collection");
  private static final ConstraintName LINK_SHARE_GROUP_CONSTRAINT_NAME = CREATE_NAMER.get("link-shared-group");
  private static final ConstraintName CREATE_QUERY_REWRITE_INDEX_PIPELINE =
      CREATE_NAMER.get("create-query-rewrite-index-pipeline");
  private static final ConstraintName LINK_QUERY_REWRITE_INDEX_PIPELINE =
      CREATE_NAMER.get("link-query-rewrite-index-pipeline");
  private static final ConstraintName CREATE_RULES_SIMULATOR_QUERY_PROFILE =
      CREATE_NAMER.get("create-rules-simulator-query-profile");
  private static final ConstraintName LINK_RULES_SIMULATOR_QUERY_PROFILE =
      CREATE_NAMER.get("link-rules-simulator-query-profile");

  private static final ConstraintName CREATE_MISSPELLING_SPARK_JOB =
      CREATE_NAMER.get("create-misspelling-spark-job");
  private static final ConstraintName CREATE_PHRASE_DETECTION_SPARK_JOB =
      CREATE_NAMER.get("create-phrase-detection-spark-job");
  private static final ConstraintName CREATE_SYNONYMS_SPARK_JOB =
      CREATE_NAMER.get("create-synonyms-spark-job");
  private static final ConstraintName LINK_MISSPELLING_SPARK_JOB =
      CREATE_NAMER.get("link-misspelling-spark-job");
  private static final ConstraintName LINK_PHRASE_DETECTION_SPARK_JOB =
      CREATE_NAMER.get("link-phrase-detection-spark-job");
  private static final ConstraintName LINK_SYNONYMS_SPARK_JOB =
      CREATE_NAMER.get("link-synonyms-spark-job");
  private static final ConstraintName CREATE_MISSPELLING_SCHEDULE =
      CREATE_NAMER.get("create-misspelling-schedule");
  private static final ConstraintName CREATE_PHRASE_SCHEDULE =
      CREATE_NAMER.get("create-phrase-schedule");
  private static final ConstraintName CREATE_SYNONYM_SCHEDULE =
      CREATE_NAMER.get("create-synonym-schedule");

  private static final ConstraintName CREATE_QUESTION_ANSWERING_QUERY_PIPELINE =
          CREATE_NAMER.get("create-question-answering-query-pipeline");
  private static final ConstraintName LINK_QUESTION_ANSWERING_QUERY_PIPELINE =
          CREATE_NAMER.get("link-question-answering-query-pipeline");
  private static final ConstraintName CREATE_QUESTION_ANSWERING_INDEX_PIPELINE =
          CREATE_NAMER.get("create-question-answering-index-pipeline");
  private static final ConstraintName LINK_QUESTION_ANSWERING_INDEX_PIPELINE =
          CREATE_NAMER.get("link-question-answering-index-pipeline");

  /**
   * Supplies the parser and collection delete names and, at delete time, the per-object "delete-"
   * names; the four delete names declared after these two come from CREATE_NAMER.
   */
  private static final ConstraintNamer DELETE_NAMER = ConstraintNamer.newNamer(AppEventListener.class, "delete-app");
  private static final ConstraintName DELETE_PARSER_CONSTRAINT_NAME = DELETE_NAMER.get("delete-parser");
  private static final ConstraintName DELETE_COLLECTION_CONSTRAINT_NAME = DELETE_NAMER.get("delete-collection");
  private static final ConstraintName DELETE_QUERY_REWRITE_COLLECTION_CONSTRAINT_NAME =
      CREATE_NAMER.get("delete-query-rewrite-collection");
  private static final ConstraintName DELETE_SOCIAL_COLLECTION_CONSTRAINT_NAME =
      CREATE_NAMER.get("delete-social-collection");
  private static final ConstraintName DELETE_QUERY_REWRITE_STAGING_COLLECTION_CONSTRAINT_NAME =
      CREATE_NAMER.get("delete-query-rewrite-staging-collection");
  private static final ConstraintName DELETE_JOB_REPORTS_COLLECTION_CONSTRAINT_NAME =
      CREATE_NAMER.get("delete-job-reports-collection");

  /**
   * Used both as the suffix of the query-rewrite collection and as the group id of the index
   * pipeline registered from handleEvent.
   */
  private static final String QUERY_REWRITE = "query_rewrite";

  /**
   * The mapper flattens typed bodies into maps, the client does id lookups and template fetches,
   * and the license component gates the QnA pipelines.
   */
  private final ObjectMapper objectMapper;
  private final FusionClient fusionClient;
  private final LicenseComponent licenseComponent;

  @Inject
  AppEventListener(final ObjectMapper objectMapper, final FusionClient fusionClient, LicenseComponent licenseComponent) {
    this.objectMapper = objectMapper;
    this.fusionClient = fusionClient;
    this.licenseComponent = licenseComponent;
  }

  /**
   * CREATE first unregisters several delete names keyed by the app and then registers create and
   * link constraints; DELETE first unregisters the app-keyed create and link names and then
   * registers deletes for linked objects. Clearing the other branch's names before registering is
   * what lets an app be deleted and recreated without both sets applying at once.
   */
  @Override
  public void handleEvent(final CrudEvent crudEvent, final ConstraintRegistry constraintRegistry) {
    // Events for any other resource type are ignored entirely.
    if (crudEvent.getResource().getType().equals(FusionResourceType.APP)) {
      final FusionResource app = crudEvent.getResource();

      // Actions other than CREATE and DELETE reach the default case and change nothing.
      switch (crudEvent.getAction()) {
        case CREATE:
          // Do not delete parser or collection that would be linked to this app
          constraintRegistry.unregister(DELETE_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(DELETE_PARSER_CONSTRAINT_NAME.of(app));
          // This is to ensure that existence of these resources if they were created before deleting the app
          constraintRegistry.unregister(DELETE_QUERY_REWRITE_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(DELETE_SOCIAL_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(DELETE_QUERY_REWRITE_STAGING_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(DELETE_JOB_REPORTS_COLLECTION_CONSTRAINT_NAME.of(app));

          // Do not create any related objects
          if ("false".equalsIgnoreCase(crudEvent.getParams().getFirst("relatedObjects"))) {
            // A relatedObjects value of "false" in any case stops here, after the unregistering,
            // so the app gets no parser, collections, links or jobs; a missing value counts as
            // true.
            break;
          }

          // related objects are true by default
          crudEvent.getParams().add("relatedObjects", "true");

          // Create a parser, collection with the same name
          final FusionResource parser = ResourceIdHelper.findFreeResourceId(app.getId(), FusionResourceType.PARSER,
              idToCheck -> fusionClient.target(ParserClientResource.class).get(client -> client.getEntity(idToCheck)));

          // Parser and primary collection ids both start from the app id; findFreeResourceId gets
          // a lookup that fetches each candidate id, and the returned resource, not the app id,
          // names the object in everything below.
          final FusionResource collection = ResourceIdHelper.findFreeResourceId(app.getId(),
                  FusionResourceType.COLLECTION,
                  idToCheck -> fusionClient.target(CollectionClientResource.class).get(client -> client.getCollection(idToCheck)));

          // Copies every event param, since the filter accepts each key, including the
          // relatedObjects=true just added; these params go to most constraints here, but the
          // scoped collections' create constraints use fixed params instead.
          final List<QueryParam> constraintParams = ResourceIdHelper.copyEventParamsToQueryParams(crudEvent.getParams(), key -> true);


          // the parser is built from the "_system" parser template
          final FusionValueResponse<ParserConfig> parserResp =
              fusionClient.target(ParserTemplateClientResource.class).get(client -> client.getTemplate("_system", parser.getId()));
          // The template is requested for the parser id chosen above; if the fetch fails only the
          // parser is skipped and the rest of the app is still set up.
          if (parserResp.isSuccessful()) {
            // EnsureObjectConstraint takes the body as a Map<String, Object>, so each typed object
            // in this class is converted to a generic map the same way.
            final Map<String, Object> parserAsMap = objectMapper.convertValue(
                parserResp.get(), new TypeReference<Map<String, Object>>() {}
            );
            constraintRegistry.register(new EnsureObjectConstraint(CREATE_PARSER_CONSTRAINT_NAME.of(app),
                    constraintParams,
                    parser, app, parserAsMap, null));
          } else {
            LOG.warn("Could not fetch parser template, no parser will be created for " + app);
          }

          // Create a collection
          Collection collectionObject = new Collection(collection.getId());
          // The collection body is a new Collection with the free id; unlike the parser it needs
          // no remote template, so it is registered on every create that gets this far.
          Map<String, Object> collectionAsMap = objectMapper.convertValue(collectionObject, new TypeReference<Map<String, Object>>() {});
          // Grouped under "main_collection", while the scoped collections use their own group ids
          // such as "user_prefs" and "job_reports".
          constraintRegistry.register(new EnsureObjectConstraint(CREATE_COLLECTION_CONSTRAINT_NAME.of(app), constraintParams,
                  collection, app, collectionAsMap, null), "main_collection");

          // Links the app to the "_shared" group with RelatesTo; this is one of the few
          // constraints here registered without a group id.
          constraintRegistry.register(new EnsureLinkConstraint(LINK_SHARE_GROUP_CONSTRAINT_NAME.of(app), constraintParams,
              Link.create(app, FusionResource.group("_shared"), LinkType.RelatesTo)));

          // With primary collection shop this yields shop_user_prefs using the user_prefs config
          // template; the job_reports call below passes a null path, so shop_job_reports gets no
          // configTemplate property.
          createAppScopedCollection(constraintRegistry, app, collection,
              CREATE_SOCIAL_COLLECTION_CONSTRAINT_NAME, LINK_SOCIAL_COLLECTION, constraintParams,
              "user_prefs", Collection.CollectionType.USER_PREFS,
              "solr/conf/user_prefs.zip", "user_prefs");

          createAppScopedCollection(constraintRegistry, app, collection,
              CREATE_JOB_REPORTS_COLLECTION_CONSTRAINT_NAME, LINK_JOB_REPORTS_COLLECTION, constraintParams,
              "job_reports", Collection.CollectionType.JOB_REPORTS,
              null, "job_reports");

          // A missing or empty queryRewriteEnabled counts as "true"; any other value that is not
          // "true" ignoring case, such as "no" or "0", skips the whole query-rewrite block.
          String queryRewriteEnabled = crudEvent.getParams().getFirst("queryRewriteEnabled");
          if (queryRewriteEnabled == null || queryRewriteEnabled.isEmpty()) {
            queryRewriteEnabled = "true";
          }

          if ("true".equalsIgnoreCase(queryRewriteEnabled)) {
            //create the scoped ones
            createAppScopedCollection(constraintRegistry, app, collection,
              CREATE_QUERY_REWRITE_COLLECTION_CONSTRAINT_NAME, LINK_QUERY_REWRITE_COLLECTION, constraintParams,
              QUERY_REWRITE, Collection.CollectionType.QUERY_REWRITE, "solr/conf/query_rewrite.zip", "query_rewrite");

            // Both query-rewrite collections share the QUERY_REWRITE type and template; only the
            // staging one is kept because the index pipeline, simulator profile and spark jobs
            // below are built around it. With primary collection shop they are shop_query_rewrite
            // and shop_query_rewrite_staging.
            final FusionResource stagingCollection = createAppScopedCollection(constraintRegistry, app, collection,
              CREATE_QUERY_REWRITE_STAGING_COLLECTION_CONSTRAINT_NAME, LINK_QUERY_REWRITE_STAGING_COLLECTION, constraintParams,
              "query_rewrite_staging", Collection.CollectionType.QUERY_REWRITE, "solr/conf/query_rewrite.zip", "query_rewrite");

            //scope the index pipeline and link it to the staging collection
            createAppScopedIndexPipeline(constraintRegistry, app, stagingCollection, constraintParams, QUERY_REWRITE);

            //create query profile for simulator
            createAppScopedSimulatorQueryProfile(constraintRegistry, app, collection, stagingCollection, constraintParams, "query_rewrite");

            //create spell, phrase, synonyms spark jobs
            createAndScheduleSparkJobs(constraintRegistry, app, collection, stagingCollection, constraintParams, "query_rewrite");
          }

          // QnA pipelines need the fusion.ai.qa capability and containsDisableQnaParam returning
          // false; they do not depend on query rewrite. Two variants each of index and query
          // pipeline are made, all linked to the primary collection.
          if (licenseComponent.isCapabilityLicensed("fusion.ai.qa") && !containsDisableQnaParam(crudEvent)) {
            LOG.info("Question Answering (QNA) License found, creating QNA query and index pipelines");

            // Index pipelines for QnA
            createAppScopedQuestionAnsweringIndexPipeline(constraintRegistry, app, collection, constraintParams, "question-answering");
            createAppScopedQuestionAnsweringIndexPipeline(constraintRegistry, app, collection, constraintParams, "question-answering-dual-fields");

            // Default query pipelines for QnA
            createAppScopedQuestionAnsweringQueryPipeline(constraintRegistry, app, collection, constraintParams, "question-answering");
            createAppScopedQuestionAnsweringQueryPipeline(constraintRegistry, app, collection, constraintParams, "question-answering-dual-fields");
          }
          break;
        case DELETE:
          // the app is being deleted, so drop the constraints that would create or link its resources
          constraintRegistry.unregister(CREATE_PARSER_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(CREATE_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(CREATE_QUERY_REWRITE_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(LINK_QUERY_REWRITE_COLLECTION.of(app));
          constraintRegistry.unregister(CREATE_SOCIAL_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(LINK_SOCIAL_COLLECTION.of(app));
          constraintRegistry.unregister(CREATE_QUERY_REWRITE_STAGING_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(LINK_QUERY_REWRITE_STAGING_COLLECTION.of(app));
          constraintRegistry.unregister(LINK_SHARE_GROUP_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(CREATE_JOB_REPORTS_COLLECTION_CONSTRAINT_NAME.of(app));
          constraintRegistry.unregister(LINK_JOB_REPORTS_COLLECTION.of(app));
          constraintRegistry.unregister(CREATE_MISSPELLING_SPARK_JOB.of(app));
          constraintRegistry.unregister(CREATE_PHRASE_DETECTION_SPARK_JOB.of(app));
          constraintRegistry.unregister(CREATE_SYNONYMS_SPARK_JOB.of(app));
          constraintRegistry.unregister(LINK_MISSPELLING_SPARK_JOB.of(app));
          constraintRegistry.unregister(LINK_PHRASE_DETECTION_SPARK_JOB.of(app));
          constraintRegistry.unregister(LINK_SYNONYMS_SPARK_JOB.of(app));
          constraintRegistry.unregister(CREATE_MISSPELLING_SCHEDULE.of(app));
          constraintRegistry.unregister(CREATE_PHRASE_SCHEDULE.of(app));
          constraintRegistry.unregister(CREATE_SYNONYM_SCHEDULE.of(app));

          // Do not delete any related objects
          if ("false".equalsIgnoreCase(crudEvent.getParams().getFirst("relatedObjects"))) {
            // A relatedObjects value of "false" keeps every linked object; only the app's pending
            // create and link constraints were dropped above.
            break;
          }

          // May hold several values, each a comma-separated list; it is read before the link
          // lookup but only used afterwards, as a filter on what the links return.
          final List<String> relatedObjectIdsParamValue = crudEvent.getParams().get("relatedObjectIds");

          // Register a delete constraint for every object linked to the app

          final FusionValueResponse<java.util.Collection<Link>> resp =
              fusionClient.target(LinkClientResource.class).get(client ->
                  client.getDirectedLinks(app.getSimpleName(), true, true, false));

          if(resp.isSuccessful()) {
            // Takes the object end of each directed link and drops the app itself, so the app is
            // never scheduled for deletion by its own listener; the set also merges several links
            // that point at one object.
            final Set<FusionResource> resourcesToDelete = resp.get().stream()
                .map(Link::getObject)
                .filter(resource -> !resource.equals(app))
                .collect(Collectors.toSet());

            // Without relatedObjectIds every linked object is deleted. With it, values "x, y" and
            // ",z" split and trim to x, y, an empty token and z; the empty token is dropped and
            // the rest are parsed with FusionResource::fromString.
            if (relatedObjectIdsParamValue != null) {
              final Set<FusionResource> relatedObjectResources =
                  relatedObjectIdsParamValue
                      .stream()
                      .flatMap(value -> Stream.of(value.split(",")))
                      .map(String::trim)
                      .filter(Predicate.<String>isEqual("").negate())
                      .map(FusionResource::fromString)
                      .collect(Collectors.toSet());

              // Keeps only requested ids that are also linked to the app, so a requested id with
              // no link is ignored, and a present but empty or all-blank list leaves nothing to
              // delete.
              resourcesToDelete.retainAll(relatedObjectResources);
            }

            LOG.info("Adding new delete constraint for " + resourcesToDelete);
            // Each object gets its own non-existence constraint named "delete-" plus its simple
            // name and keyed by the app, so an object with simple name X becomes delete-X for that
            // app; params are copied from the event afresh for each one.
            resourcesToDelete.forEach(resource -> constraintRegistry.register(
                new ObjectNonExistenceConstraint(DELETE_NAMER.get("delete-" + resource.getSimpleName()).of(app),
                    ResourceIdHelper.copyEventParamsToQueryParams(crudEvent.getParams(), key -> true), resource)));
          } else {
            // If the links cannot be read nothing is scheduled for deletion, though the create and
            // link names above were still unregistered.
            LOG.warn("Could not determine which objects should be deleted with App " + app.getSimpleName(), resp.getError());
          }
          break;
        default: break;
      }
    }
  }

  /**
   * Reads the entity's additional properties, stepping into a nested "additionalProperties" map
   * when present, and is true only when "disable-qna" stringifies to "true" ignoring case, so
   * Boolean true and "TRUE" both count. Any exception, such as a null entity, a nested value that
   * is not a map or a nested null, yields false and leaves QnA enabled.
   */
  private boolean containsDisableQnaParam(final CrudEvent crudEvent) {
    try {
      Map<String, Object> additionalProperties = crudEvent.getEntity().getAdditionalProperties();

      if (additionalProperties.containsKey("additionalProperties")) {
        additionalProperties = (Map<String, Object>) additionalProperties.get("additionalProperties");
      }

      return additionalProperties.containsKey("disable-qna") && "true".equalsIgnoreCase(String.valueOf(additionalProperties.get("disable-qna")));
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Names the new collection after the primary collection, an underscore and the suffix, with no
   * free-id search, and registers its creation and a DependsOn link from the primary collection
   * under asynchGroupId. Returns the new collection's resource so callers can attach more objects
   * to it.
   */
  protected FusionResource createAppScopedCollection(ConstraintRegistry constraintRegistry,
      FusionResource app,
      FusionResource primaryAppCollection, ConstraintName createConstraintName, ConstraintName linkConstraintName,
      List<QueryParam> constraintParams, String suffix, Collection.CollectionType collectionType,
      String configTemplatePath, String asynchGroupId) {
    final Collection coll = new Collection(primaryAppCollection.getId() + "_" + suffix);
    coll.type = collectionType;
    // Every scoped collection gets one shard and replication factor 1, whatever the primary
    // collection uses.
    coll.solrParams.numShards = 1;
    coll.solrParams.replicationFactor = 1;
    // A null template path leaves configTemplate unset, as for the job_reports collection.
    if(configTemplatePath != null) {
      coll.solrParams.addAdditionalProperty("configTemplate", configTemplatePath);
    }
    // The body itself records the primary collection as related, in addition to the link
    // constraint registered below.
    coll.setRelatedCollectionId(primaryAppCollection.getId());
    final FusionResource collRes = FusionResource.collection(coll.getId());
    // This create constraint ignores constraintParams and passes relatedObjects=false and
    // defaultFeatures=false instead, while the link below uses the event's params.
    constraintRegistry.register(new EnsureObjectConstraint(createConstraintName.of(app),
      Arrays.asList(new QueryParam("relatedObjects", "false"), new QueryParam("defaultFeatures", "false")), collRes, app,
      objectMapper.convertValue(coll, new TypeReference<Map<String, Object>>() {
      }), null), asynchGroupId);
    // The link constraint is keyed by the app, as DELETE unregisters it, and it links the primary
    // collection to the scoped one as DependsOn.
    constraintRegistry.register(new EnsureLinkConstraint(linkConstraintName.of(app),
      constraintParams, Link.create(primaryAppCollection, collRes, LinkType.DependsOn)), asynchGroupId);

    return collRes;
  }

  /**
   * Picks a free index-pipeline id starting from the app id plus "_query_rewrite_staging", fills
   * it from the "query-rewrite" template and links the staging collection to it. Its constraints
   * are keyed by the staging collection rather than the app. A failed template fetch registers
   * nothing and logs nothing, but the chosen resource is still returned.
   */
  protected FusionResource createAppScopedIndexPipeline(
      ConstraintRegistry constraintRegistry, FusionResource app, FusionResource stagingCollection, List<QueryParam> constraintParams, String asynchGroupId) {
    final FusionResource indexPipeline =
        ResourceIdHelper.findFreeResourceId(app.getId() + "_query_rewrite_staging", FusionResourceType.INDEX_PIPELINE,
            idToCheck -> fusionClient.target(IndexPipelineClientResource.class).get(client ->
                client.getPipeline(idToCheck)));

    final FusionValueResponse<IndexPipelineDefinition> indexPipelineTemplateResp =
        fusionClient.target(IndexPipelineTemplateClientResource.class).get(client ->
            client.getTemplate("query-rewrite", indexPipeline.getId()));
    if (indexPipelineTemplateResp.isSuccessful()) {
      final Map<String, Object> indexPipelineAsMap = objectMapper.convertValue(
        indexPipelineTemplateResp.get(), new TypeReference<Map<String, Object>>() {}
      );

      constraintRegistry.register(new EnsureObjectConstraint(CREATE_QUERY_REWRITE_INDEX_PIPELINE.of(stagingCollection),
          constraintParams, indexPipeline, app, indexPipelineAsMap, null), asynchGroupId);
      constraintRegistry.register(new EnsureLinkConstraint(LINK_QUERY_REWRITE_INDEX_PIPELINE.of(stagingCollection),
          constraintParams, Link.create(stagingCollection, indexPipeline, LinkType.RelatesTo)), asynchGroupId);
    }

    return indexPipeline;
  }

  /**
   * Builds a query profile, id from the app id plus "_rules_simulator", that sends the primary
   * collection's /select requests through the query pipeline named after the app id, with
   * simulation params aimed at the staging collection. That pipeline id is used as is, with no
   * lookup. Both constraints are keyed by the primary collection.
   */
  protected FusionResource createAppScopedSimulatorQueryProfile(
      ConstraintRegistry constraintRegistry, FusionResource app, FusionResource appCollection,
      FusionResource stagingCollection, List<QueryParam> constraintParams, String asynchGroupId) {
    final FusionResource queryProfile =
        ResourceIdHelper.findFreeResourceId(app.getId() + "_rules_simulator", FusionResourceType.QUERY_PROFILE,
            idToCheck -> fusionClient.target(QueryProfileCRUDClientResource.class).get(client -> client.getEntity(idToCheck)));

    final FusionResource queryPipeline = FusionResource.queryPipeline(app.getId());

    // Four params with the DEFAULT update policy: lw.rules.simulate carries the staging collection
    // id, such as shop_query_rewrite_staging, and the three debug and skip flags are set to "1".
    final List<ParamAndValue> simParams = new LinkedList<>();
    simParams.add(new ParamAndValue("lw.rules.simulate", stagingCollection.getId(), ParamAndValue.ParamUpdatePolicy.DEFAULT));
    simParams.add(new ParamAndValue("lw.rules.debug", "1", ParamAndValue.ParamUpdatePolicy.DEFAULT));
    simParams.add(new ParamAndValue("lw.tagger.debug", "1", ParamAndValue.ParamUpdatePolicy.DEFAULT));
    simParams.add(new ParamAndValue("lw.skip_response_signal", "1", ParamAndValue.ParamUpdatePolicy.DEFAULT));

    final QueryProfile queryProfileObj = new QueryProfile(queryProfile.getId(), queryPipeline.getId(),
        appCollection.getId(), "/select", simParams, null);
    final Map<String, Object> queryProfileAsMap = objectMapper.convertValue(
      queryProfileObj, new TypeReference<Map<String, Object>>() {}
    );

    constraintRegistry.register(new EnsureObjectConstraint(CREATE_RULES_SIMULATOR_QUERY_PROFILE.of(appCollection),
        constraintParams, queryProfile, null /* don't need an app relationship */, queryProfileAsMap, null), asynchGroupId);
    // The profile's create constraint has a null app, so this link from the primary collection is
    // what ties the profile to the app's objects.
    constraintRegistry.register(new EnsureLinkConstraint(LINK_RULES_SIMULATOR_QUERY_PROFILE.of(appCollection),
        constraintParams, Link.create(appCollection, queryProfile, LinkType.RelatesTo)), asynchGroupId);

    return queryProfile;
  }

  /**
   * Registers three spark jobs, each as a create constraint plus an app-to-job RelatesTo link,
   * then three schedules that chain them: misspelling on a daily interval, phrase extraction after
   * misspelling succeeds, synonym detection after phrase extraction succeeds. Each config is built
   * from a signals collection name derived from the main collection and from the staging
   * collection id.
   */
  protected void createAndScheduleSparkJobs(ConstraintRegistry constraintRegistry,
      FusionResource app, FusionResource mainCollection, FusionResource stagingCollection,
      List<QueryParam> constraintParams, String asynchGroupId)
  {
    // Ids start from the app id plus a suffix, such as shop_spell_correction,
    // shop_phrase_extraction and shop_synonym_detection when those are free.
    final FusionResource misspellingResource = getSparkJobResource("_spell_correction", app);
    final FusionResource phraseResource = getSparkJobResource("_phrase_extraction", app);
    final FusionResource synonymResource = getSparkJobResource("_synonym_detection", app);

    final MisspellingForSynonymListJobConfig misspellingForSynonymListJobConfig = getMissspellingJobConfig(misspellingResource.getId(), mainCollection, stagingCollection);
    final SIPJobConfig phraseJobConfig = getSipJobConfig(phraseResource.getId(), mainCollection, stagingCollection);
    final SynonymDetectionJobConfig synonymDetectionJobConfig = getSynonymJobConfig(synonymResource.getId(), mainCollection, stagingCollection);

    // Create and link constraints are registered per job in the same order the schedules chain the
    // jobs.
    constraintRegistry.register(new EnsureObjectConstraint(CREATE_MISSPELLING_SPARK_JOB.of(app), constraintParams,
        misspellingResource, app, getJobConfigAsMap(misspellingForSynonymListJobConfig), null), asynchGroupId);
    constraintRegistry.register(new EnsureLinkConstraint(LINK_MISSPELLING_SPARK_JOB.of(app), constraintParams,
        Link.create(app, misspellingResource, LinkType.RelatesTo)), asynchGroupId);

    constraintRegistry.register(new EnsureObjectConstraint(CREATE_PHRASE_DETECTION_SPARK_JOB.of(app), constraintParams,
        phraseResource, app, getJobConfigAsMap(phraseJobConfig), null), asynchGroupId);
    constraintRegistry.register(new EnsureLinkConstraint(LINK_PHRASE_DETECTION_SPARK_JOB.of(app), constraintParams,
        Link.create(app, phraseResource, LinkType.RelatesTo)), asynchGroupId);

    constraintRegistry.register(new EnsureObjectConstraint(CREATE_SYNONYMS_SPARK_JOB.of(app), constraintParams,
        synonymResource, app, getJobConfigAsMap(synonymDetectionJobConfig), null), asynchGroupId);
    constraintRegistry.register(new EnsureLinkConstraint(LINK_SYNONYMS_SPARK_JOB.of(app), constraintParams,
        Link.create(app, synonymResource, LinkType.RelatesTo)), asynchGroupId);

    // Enabled daily trigger whose first start is fifteen minutes after this call: an event handled
    // at 10:00 gives a first run at 10:15, then one each day. The start time is fixed when the
    // event is handled, not when the constraint is applied.
    final IntervalTrigger intervalTrigger = new IntervalTrigger(true, 1, IntervalTrigger.RepeatUnit.DAY,
        Date.from(new Date().toInstant().plus(Duration.ofMinutes(15))));
    final JobConfig misspellingJobConfigSchedule = JobConfig.
        createJobConfig(misspellingResource, true, Collections.singletonList(intervalTrigger));
    // Phrase and synonym jobs have no clock trigger; each is chained by an ON_SUCCESS trigger
    // naming the previous job's simple name.
    final JobConfig phraseJobConfigSchedule = JobConfig
        .createJobConfig(phraseResource, true, Collections.singletonList(
            new JobChainTriggerConfig(true, JobChainTriggerConfig.TriggerType.ON_SUCCESS, misspellingResource.getSimpleName())));
    final JobConfig synonymJobConfigSchedule = JobConfig
        .createJobConfig(synonymResource, true, Collections.singletonList(
            new JobChainTriggerConfig(true, JobChainTriggerConfig.TriggerType.ON_SUCCESS, phraseResource.getSimpleName())));

    // The three schedule constraints share the group id with the jobs they reference.
    constraintRegistry.register(new EnsureJobScheduleConstraint(CREATE_MISSPELLING_SCHEDULE.of(app),
        constraintParams, misspellingJobConfigSchedule), asynchGroupId);
    constraintRegistry.register(new EnsureJobScheduleConstraint(CREATE_PHRASE_SCHEDULE.of(app),
        constraintParams, phraseJobConfigSchedule), asynchGroupId);
    constraintRegistry.register(new EnsureJobScheduleConstraint(CREATE_SYNONYM_SCHEDULE.of(app),
        constraintParams, synonymJobConfigSchedule), asynchGroupId);
  }

  /**
   * Same map conversion as the other bodies; typed on SparkJobConfig so the three job configs
   * share it.
   */
  protected Map<String, Object> getJobConfigAsMap(SparkJobConfig jobConfig) {
    return objectMapper.convertValue(jobConfig, new TypeReference<Map<String, Object>>() {});
  }

  /**
   * Free-id search for a spark job, looking candidates up with getConfiguration and starting from
   * the app id plus the suffix.
   */
  protected FusionResource getSparkJobResource(String suffix, FusionResource app) {
    return ResourceIdHelper.findFreeResourceId(app.getId() + suffix, FusionResourceType.SPARK_JOB,
        idToCheck -> fusionClient.target(SparkClientResource.class).get(client ->
            client.getConfiguration(idToCheck)));
  }

  protected MisspellingForSynonymListJobConfig getMissspellingJobConfig(
      String id, FusionResource mainCollection, FusionResource stagingCollection) {

    // The training collection is the main collection id plus "_signals", so shop becomes
    // shop_signals; the staging id follows it, a literal "query" comes later, and every other
    // argument is null.
    final String trainingCollection = String.format("%s_signals", mainCollection.getId());
    return new MisspellingForSynonymListJobConfig(
        id, null, trainingCollection, stagingCollection.getId(), null, null, null, null, null, "query", null,
        null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
        null, null, null, null, null, null, null, null);
  }

  protected SIPJobConfig getSipJobConfig(
      String id, FusionResource mainCollection, FusionResource stagingCollection) {

    // Same signals name as the misspelling job, but here it is the fifth argument, followed by the
    // staging id and, after one null, "query".
    final String trainingCollection = String.format("%s_signals", mainCollection.getId());
    return new SIPJobConfig(
        id, null, null, null, trainingCollection, stagingCollection.getId(), null, "query", null,
        null, null, null, null, null, null);
  }

  protected SynonymDetectionJobConfig getSynonymJobConfig(
      String id, FusionResource mainCollection, FusionResource stagingCollection) {

    // Uses the main collection id plus "_signals_aggr", such as shop_signals_aggr, and passes the
    // staging collection id three times along with the literals "query" and "doc_id".
    final String trainingCollection = String.format("%s_signals_aggr", mainCollection.getId());
    return new SynonymDetectionJobConfig(id, null, trainingCollection,
          stagingCollection.getId(), null, stagingCollection.getId(), null,
          stagingCollection.getId(), null, null, "query", "doc_id", null, null,
          null, null, null, null, null, null, null, null);
  }

  /**
   * Picks a free query-pipeline id from the app id, a hyphen and pipelineId, such as
   * shop-question-answering, fills it from the template named by pipelineId and links the given
   * collection to it. A failed template fetch registers nothing and logs nothing, but the chosen
   * resource is still returned.
   */
  protected FusionResource createAppScopedQuestionAnsweringQueryPipeline(ConstraintRegistry constraintRegistry,
                                                                         FusionResource app,
                                                                         FusionResource collectionResource,
                                                                         List<QueryParam> constraintParams,
                                                                         String pipelineId) {
    final FusionResource queryPipeline =
            ResourceIdHelper.findFreeResourceId(app.getId() + "-" + pipelineId, FusionResourceType.QUERY_PIPELINE,
                    idToCheck -> fusionClient.target(QueryPipelineClientResource.class).get(client ->
                            client.getPipeline(idToCheck)));

    final FusionValueResponse<QueryPipelineDefinition> queryPipelineTemplateResp =
            fusionClient.target(QueryPipelineTemplateClientResource.class)
                    .get(client -> client.getTemplate(pipelineId, queryPipeline.getId()));

    if (queryPipelineTemplateResp.isSuccessful()) {
      final Map<String, Object> queryPipelineAsMap = objectMapper.convertValue(queryPipelineTemplateResp.get(),
              new TypeReference<Map<String, Object>>() {});

      // Registered without an async group id, and keyed by the pipeline rather than the app.
      constraintRegistry.register(new EnsureObjectConstraint(CREATE_QUESTION_ANSWERING_QUERY_PIPELINE.of(queryPipeline),
              constraintParams, queryPipeline, null, queryPipelineAsMap, null));
      constraintRegistry.register(new EnsureLinkConstraint(LINK_QUESTION_ANSWERING_QUERY_PIPELINE.of(queryPipeline),
              constraintParams, Link.create(collectionResource, queryPipeline, LinkType.RelatesTo)));
    }

    return queryPipeline;
  }

  /**
   * Follows the query-pipeline method for index pipelines: the same id scheme, a template named by
   * pipelineId, constraints keyed by the pipeline with no app and no group id, and a RelatesTo
   * link from the collection, so shop-question-answering-dual-fields would be the id for the
   * second variant when free.
   */
  protected FusionResource createAppScopedQuestionAnsweringIndexPipeline(ConstraintRegistry constraintRegistry,
                                                                          FusionResource app,
                                                                          FusionResource collectionResource,
                                                                          List<QueryParam> constraintParams,
                                                                          String pipelineId) {
    final FusionResource indexPipeline =
            ResourceIdHelper.findFreeResourceId(app.getId() + "-" + pipelineId, FusionResourceType.INDEX_PIPELINE,
                    idToCheck -> fusionClient.target(IndexPipelineClientResource.class).get(client ->
                            client.getPipeline(idToCheck)));

    final FusionValueResponse<IndexPipelineDefinition> indexPipelineTemplateResp =
            fusionClient.target(IndexPipelineTemplateClientResource.class)
                    .get(client -> client.getTemplate(pipelineId, indexPipeline.getId()));

    if (indexPipelineTemplateResp.isSuccessful()) {
      final Map<String, Object> indexPipelineAsMap = objectMapper.convertValue(indexPipelineTemplateResp.get(),
              new TypeReference<Map<String, Object>>() {});

      constraintRegistry.register(new EnsureObjectConstraint(CREATE_QUESTION_ANSWERING_INDEX_PIPELINE.of(indexPipeline),
              constraintParams, indexPipeline, null, indexPipelineAsMap, null));
      constraintRegistry.register(new EnsureLinkConstraint(LINK_QUESTION_ANSWERING_INDEX_PIPELINE.of(indexPipeline),
              constraintParams, Link.create(collectionResource, indexPipeline, LinkType.RelatesTo)));
    }

    return indexPipeline;
  }
}
