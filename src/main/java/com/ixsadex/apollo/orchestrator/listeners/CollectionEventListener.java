/*
 * Turns CRUD events on collections into constraint registrations in a ConstraintRegistry. For a
 * create or update of a DATA collection, it registers feature constraints for signals and search
 * logs. It then picks unused IDs for a query pipeline, query profile, index pipeline and index
 * profile, builds each object from a fetched template or a prototype, and registers one constraint
 * to ensure the object plus one to link the collection to it. For a delete, it unregisters those
 * same names and registers a non-existence constraint for each object linked to the collection.
 * The request params defaultFeatures, relatedObjects and pipelines switch parts of this off when
 * set to "false".
 */
package com.ixsadex.apollo.orchestrator.listeners;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.LinkClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineTemplateClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileCRUDClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.IndexProfile;
import com.ixsadex.apollo.common.models.QueryProfile;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.CrudEvent;
import com.ixsadex.apollo.orchestrator.constraints.Constraint;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintNamer;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintRegistry;
import com.ixsadex.apollo.orchestrator.constraints.EnsureCollectionFeatureConstraint;
import com.ixsadex.apollo.orchestrator.constraints.EnsureLinkConstraint;
import com.ixsadex.apollo.orchestrator.constraints.EnsureObjectConstraint;
import com.ixsadex.apollo.orchestrator.constraints.ObjectNonExistenceConstraint;
import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CollectionEventListener implements ConstraintRegisteringEventListener {

  private static final Logger LOG = LoggerFactory.getLogger(CollectionEventListener.class);

  /**
   * Create-side and delete-side names come from separate namers. The ten constants below are
   * combined with the collection through of(...) both when registering and when unregistering, so
   * renaming a constant changes both branches together.
   */
  private static final ConstraintNamer NAMER = ConstraintNamer.newNamer(CollectionEventListener.class, "create-collection");
  private static final ConstraintNamer DELETE_NAMER = ConstraintNamer.newNamer(CollectionEventListener.class, "delete-collection");

  private static final ConstraintNamer.ConstraintName ENABLE_SIGNALS = NAMER.get("enable-signals");
  private static final ConstraintNamer.ConstraintName ENABLE_SEARCHLOGS = NAMER.get("enable-searchlogs");
  private static final ConstraintNamer.ConstraintName CREATE_QUERY_PIPELINE = NAMER.get("create-query-pipeline");
  private static final ConstraintNamer.ConstraintName LINK_QUERY_PIPELINE = NAMER.get("link-query-pipeline");
  private static final ConstraintNamer.ConstraintName CREATE_QUERY_PROFILE = NAMER.get("create-query-profile");
  private static final ConstraintNamer.ConstraintName LINK_QUERY_PROFILE = NAMER.get("link-query-profile");
  private static final ConstraintNamer.ConstraintName CREATE_INDEX_PIPELINE = NAMER.get("create-index-pipeline");
  private static final ConstraintNamer.ConstraintName LINK_INDEX_PIPELINE = NAMER.get("link-index-pipeline");
  private static final ConstraintNamer.ConstraintName CREATE_INDEX_PROFILE = NAMER.get("create-index-profile");
  private static final ConstraintNamer.ConstraintName LINK_INDEX_PROFILE = NAMER.get("link-index-profile");

  private LinkManager linkManager;
  private ObjectMapper objectMapper;
  private FusionClient fusionClient;

  @Inject
  CollectionEventListener(LinkManager linkManager, ObjectMapper objectMapper, FusionClient fusionClient) {
    this.linkManager = linkManager;
    this.objectMapper = objectMapper;
    this.fusionClient = fusionClient;
  }

  @Override
  public void handleEvent(CrudEvent event, ConstraintRegistry constraintRegistry) {
    // Events on any other resource type are ignored.
    if (event.getResource().getType().equals(FusionResourceType.COLLECTION)) {
      FusionResource collectionResource = event.getResource();
      // The event params, minus any key equal to "context" in any letter case, become the query
      // params shared by every create-side constraint. For example, defaultFeatures=false and
      // context=x give a single QueryParam("defaultFeatures", "false").
      List<Constraint.QueryParam> constraintParams = ResourceIdHelper.copyEventParamsToQueryParams(event.getParams(),key -> !key.equalsIgnoreCase("context"));
      switch (event.getAction()) {
        case CREATE:
        case UPDATE:
          Entity entity = event.getEntity();
          // Only a Collection of type DATA goes on; any other type returns before anything is
          // registered. An entity that is not a Collection at all only logs a warning, and
          // registration continues for it.
          if (entity instanceof Collection) {
            Collection collection = (Collection) entity;
            Collection.CollectionType collectionType = collection.getType();
            if(Collection.CollectionType.DATA != collectionType) {
              LOG.info(String.format("Not creating feature structures for the collection called %s of type %s", collection.getId(), collection.getType().getName()));
              return;
            }
          } else {
            LOG.warn(String.format("The entity %s associated with uri %s is NOT a collection - should CollectionListener have gotten this event?", event.getEntity().getId(), event.getResource().getURI().orElse(null)));
          }

          // getFirst returns null for an absent param, and "false".equalsIgnoreCase(null) is
          // false. A missing defaultFeatures therefore enables features, and only "false" in any
          // case disables them.
          if (!"false".equalsIgnoreCase(event.getParams().getFirst("defaultFeatures"))) {
            constraintRegistry.register(new EnsureCollectionFeatureConstraint(ENABLE_SIGNALS.of(collectionResource),constraintParams,
              collectionResource, "signals", Collections.<String, String>emptyMap(), true));
            constraintRegistry.register(new EnsureCollectionFeatureConstraint(ENABLE_SEARCHLOGS.of(collectionResource), constraintParams,
              collectionResource, "searchLogs", Collections.<String, String>emptyMap(), true));
          }

          // Objects are created only if neither relatedObjects nor pipelines equals "false".
          // Either one alone is enough to skip all four objects and their links.
          if (!"false".equalsIgnoreCase(event.getParams().getFirst("relatedObjects")) &&
            !"false".equalsIgnoreCase(event.getParams().getFirst("pipelines"))) {
            // Figure out what IDs should be used before registering constraints
            FusionResource queryPipeline = ResourceIdHelper.findFreeResourceId(collectionResource.getId(), FusionResourceType.QUERY_PIPELINE,
              idToCheck -> fusionClient.target(QueryPipelineClientResource.class)
                .get(client -> client.getPipeline(idToCheck)));
            // Each lookup tries the collection ID first and then random suffixes, independently of
            // the others, so the four objects may share the plain ID or carry different suffixes.
            // If a lookup runs out of tries, its RuntimeException leaves handleEvent. In that case
            // the feature constraints registered above stay registered and no object constraint is
            // added.
            FusionResource queryProfile = ResourceIdHelper.findFreeResourceId(collectionResource.getId(), FusionResourceType.QUERY_PROFILE,
              idToCheck -> fusionClient.target(QueryProfileCRUDClientResource.class)
                .get(client -> client.getEntity(idToCheck)));
            FusionResource indexPipeline = ResourceIdHelper.findFreeResourceId(collectionResource.getId(), FusionResourceType.INDEX_PIPELINE,
              idToCheck -> fusionClient.target(IndexPipelineClientResource.class)
                .get(client -> client.getPipeline(idToCheck)));
            FusionResource indexProfile = ResourceIdHelper.findFreeResourceId(collectionResource.getId(), FusionResourceType.INDEX_PROFILE,
              idToCheck -> fusionClient.target(IndexProfileCRUDClientResource.class)
                .get(client -> client.getEntity(idToCheck)));

            // The query pipeline template is fetched under the chosen pipeline ID. If that request
            // is unsuccessful, the query pipeline, query profile and both their links are all
            // skipped, and the index side below still runs.
            final FusionValueResponse<QueryPipelineDefinition> queryPipelineTemplateResp = fusionClient.target(QueryPipelineTemplateClientResource.class)
              .get(client -> client.getSearchDefaultsTemplate(queryPipeline.getId()));
            if (queryPipelineTemplateResp.isSuccessful()) {
              // The typed template is turned into a generic map through the ObjectMapper, because
              // EnsureObjectConstraint receives the object body as a Map.
              Map<String, Object> queryPipelineAsMap = objectMapper.convertValue(queryPipelineTemplateResp.get(),
                new TypeReference<Map<String, Object>>() {
                });
              constraintRegistry.register(new EnsureObjectConstraint(
                CREATE_QUERY_PIPELINE.of(collectionResource),
                constraintParams,
                queryPipeline,
                null,
                queryPipelineAsMap,
                null));
              constraintRegistry.register(new EnsureLinkConstraint(
                LINK_QUERY_PIPELINE.of(collectionResource),
                constraintParams,
                Link.create(collectionResource, queryPipeline, LinkType.RelatesTo)));
              // The profile names the chosen pipeline ID and the collection ID, so it is only
              // built in this branch, where that pipeline's constraint is registered as well.
              QueryProfile queryProfileObj = new QueryProfile(
                queryProfile.getId(),
                queryPipeline.getId(),
                collectionResource.getId(),
                "/select",
                Collections.emptyList(),
                null);
              Map<String, Object> queryProfileAsMap = objectMapper.convertValue(queryProfileObj,
                new TypeReference<Map<String, Object>>() {
                });
              constraintRegistry.register(new EnsureObjectConstraint(
                CREATE_QUERY_PROFILE.of(collectionResource),
                constraintParams,
                queryProfile,
                null,
                queryProfileAsMap,
                null));
              constraintRegistry.register(new EnsureLinkConstraint(
                LINK_QUERY_PROFILE.of(collectionResource),
                constraintParams,
                Link.create(collectionResource, queryProfile, LinkType.RelatesTo)));
            }

            // The index side depends only on its own template request, so it can succeed while the
            // query side was skipped, and the reverse.
            final FusionValueResponse<IndexPipelineDefinition> indexPipelineTemplateResp = fusionClient.target(IndexPipelineTemplateClientResource.class)
              .get(client -> client.getDefaultTemplate(indexPipeline.getId()));
            if (indexPipelineTemplateResp.isSuccessful()) {
              Map<String, Object> indexPipelineAsMap = objectMapper.convertValue(indexPipelineTemplateResp.get(),
                new TypeReference<Map<String, Object>>() {
                });
              constraintRegistry.register(new EnsureObjectConstraint(
                CREATE_INDEX_PIPELINE.of(collectionResource),
                constraintParams,
                indexPipeline,
                null,
                indexPipelineAsMap,
                null));
              constraintRegistry.register(new EnsureLinkConstraint(
                LINK_INDEX_PIPELINE.of(collectionResource),
                constraintParams,
                Link.create(collectionResource, indexPipeline, LinkType.RelatesTo)));
              // Reads the collection's direct, non-transitive links past the cache and keeps those
              // that point to an app with an InContextOf type. Both link types are normalized
              // before comparing.
              List<Link> links = linkManager.newLinkStreamBuilder()
                .setSubjectValue(collectionResource)
                .setBypassCache(true)
                .setReturnTransitive(false)
                .build()
                .filter(link -> link.getObject().getType().equals(FusionResourceType.APP))
                .filter(link -> link.getLinkType().normalize().equals(LinkType.InContextOf.normalize()))
                .collect(Collectors.toList());
              String parserId;
              // A parser ID is set only when all three conditions hold: there is exactly one such
              // app link, that app's ID equals the collection ID, and an InContextOf link leads
              // from the app to a parser named like the collection. In that case parserId equals
              // the collection ID. Zero or two app links, or an app with another ID, leave
              // parserId null.
              if (links.size() == 1) {
                Link appLink = links.get(0);
                FusionResource appResource = appLink.getObject();
                if (appResource.getId().equals(collectionResource.getId())) {
                  // This query fixes both ends, from the app to the parser, and accepts transitive
                  // links, so a chain through other resources also counts.
                  boolean parserHasAppLink = linkManager.newLinkStreamBuilder()
                    .setSubjectValue(appResource)
                    .setObjectValue(FusionResource.parser(collectionResource.getId()))
                    .setReturnTransitive(true)
                    .setBypassCache(true)
                    .build()
                    .anyMatch(link -> link.getLinkType().normalize().equals(LinkType.InContextOf.normalize()));
                  if (parserHasAppLink) {
                    parserId = collectionResource.getId();
                  } else {
                    parserId = null;
                  }
                } else {
                  parserId = null;
                }
              } else {
                parserId = null;
                FusionResource appResource = null;
              }
              // The prototype binds the chosen profile ID to the chosen pipeline, the collection
              // and a parser ID that may be null.
              IndexProfile prototypeIndexProfile = new IndexProfile(
                indexProfile.getId(),
                indexPipeline.getId(),
                collectionResource.getId(),
                parserId,
                Collections.emptyList());
              Map<String, Object> indexProfileAsMap = objectMapper.convertValue(prototypeIndexProfile,
                new TypeReference<Map<String, Object>>() {
                });
              constraintRegistry.register(new EnsureObjectConstraint(
                CREATE_INDEX_PROFILE.of(collectionResource),
                constraintParams,
                indexProfile,
                null,
                indexProfileAsMap,
                null));
              constraintRegistry.register(new EnsureLinkConstraint(
                LINK_INDEX_PROFILE.of(collectionResource),
                constraintParams,
                Link.create(collectionResource, indexProfile, LinkType.RelatesTo)));
            }
          }
          break;
        case DELETE:
          // All ten create-side names are rebuilt and unregistered without checking which of them
          // the create path actually registered. This includes names skipped at create time
          // because of a param or a failed template.
          constraintRegistry.unregister(ENABLE_SIGNALS.of(collectionResource));
          constraintRegistry.unregister(ENABLE_SEARCHLOGS.of(collectionResource));
          constraintRegistry.unregister(CREATE_QUERY_PIPELINE.of(collectionResource));
          constraintRegistry.unregister(LINK_QUERY_PIPELINE.of(collectionResource));
          constraintRegistry.unregister(CREATE_QUERY_PROFILE.of(collectionResource));
          constraintRegistry.unregister(LINK_QUERY_PROFILE.of(collectionResource));
          constraintRegistry.unregister(CREATE_INDEX_PIPELINE.of(collectionResource));
          constraintRegistry.unregister(LINK_INDEX_PIPELINE.of(collectionResource));
          constraintRegistry.unregister(CREATE_INDEX_PROFILE.of(collectionResource));
          constraintRegistry.unregister(LINK_INDEX_PROFILE.of(collectionResource));

          // Only relatedObjects gates deletion; the pipelines param plays no part here.
          if (!"false".equalsIgnoreCase(event.getParams().getFirst("relatedObjects"))) {
            // Delete objects linked to this collection, optionally limited to the requested IDs
            List<String> relatedObjectIdsParamValue = event.getParams().get("relatedObjectIds");
            FusionValueResponse<java.util.Collection<Link>> resp = fusionClient.target(LinkClientResource.class)
              .get(client -> client.getDirectedLinks(collectionResource.getSimpleName(), true, true, false));
            if (resp.isSuccessful()) {
              // Every linked object except the collection itself is a candidate. The Set removes
              // duplicates when several links reach the same object.
              Set<FusionResource> resourcesToDelete = resp.get().stream()
                .map(Link::getObject)
                .filter(resource -> !resource.equals(collectionResource))
                .collect(Collectors.toSet());
              // Values of relatedObjectIds may repeat or hold comma-separated lists, and each
              // piece is trimmed with empty pieces dropped. For example, " a, b" and "c," give a,
              // b and c. retainAll then ignores listed IDs that are not linked to the collection,
              // and if the param is present but yields no IDs, nothing is deleted.
              if (relatedObjectIdsParamValue != null) {
                Set<FusionResource> relatedObjectResources = relatedObjectIdsParamValue.stream()
                  .flatMap(value -> Stream.of(value.split(",")))
                  .map(String::trim)
                  .filter(((Predicate<String>) String::isEmpty).negate())
                  .map(FusionResource::fromString)
                  .collect(Collectors.toSet());
                resourcesToDelete.retainAll(relatedObjectResources);
              }
              LOG.debug("Adding new delete constraint for {}", resourcesToDelete);
              resourcesToDelete.forEach(resource -> {
                // The name joins "delete-" and the object's simple name and is tied to the
                // collection. The params passed on omit relatedObjectIds, relatedObjects and
                // context, so the selection params are not copied into the delete constraints.
                constraintRegistry.register(new ObjectNonExistenceConstraint(
                  DELETE_NAMER.get("delete-" + resource.getSimpleName()).of(collectionResource),
                  ResourceIdHelper.copyEventParamsToQueryParams(
                    event.getParams(),
                    key -> !key.equalsIgnoreCase("relatedObjectIds") &&
                      !key.equalsIgnoreCase("relatedObjects") &&
                      !key.equalsIgnoreCase("context")
                  ),
                  resource));
              });
            } else {
              // If the link lookup fails, only a warning with the response error is logged, and no
              // related object gets a delete constraint for this event.
              LOG.warn("Could not determine which objects should be deleted with Collection " + collectionResource.getSimpleName(), resp.getError());
            }
          }
          break;
        default:
          break;
      }
    }
  }

}
