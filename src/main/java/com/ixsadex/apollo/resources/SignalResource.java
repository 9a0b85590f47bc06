/*
 * Exposes a JAX-RS resource under /signals that takes in signal events for a collection and keeps
 * that collection's signals infrastructure in step with its signals feature. Posted event batches
 * and tracking-pixel GET requests are both handed to SignalToPipelineComponent, and only after the
 * collection is found and its signals feature is checked. When changeCallback is told the feature
 * is enabled, it locks the collection and creates the signals and aggregation collections. It then
 * finds or creates an object group and links that group to the collections and the Spark job ids.
 * When the feature is disabled, it deletes the Spark jobs and, on purge, the group and the
 * collections. Links kept by LinkManager work as reference counts: a job or collection that still
 * has other links is kept. Scheduler entries for the Spark jobs are enabled or reset last, on both
 * paths.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.annotation.Timed;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.ixsadex.apollo.aggregation.SQLTemplateJobConfig;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.resources.SignalClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.CollectionErrors;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.Event;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.JobScheduleInterval;
import com.ixsadex.apollo.common.models.KeyValue;
import com.ixsadex.apollo.common.models.ObjectGroup;
import com.ixsadex.apollo.common.models.jobs.config.IntervalTrigger;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.CollectionManager;
import com.ixsadex.apollo.component.InterProcessLockFactory;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.license.LicenseManager;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.UUIDSupplier;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.service.aggregation.DefaultClickAggregationRegistrar;
import com.ixsadex.apollo.service.aggregation.SQLHelper;
import com.ixsadex.apollo.service.signal.SignalConfig;
import com.ixsadex.apollo.service.signal.SignalErrors;
import com.ixsadex.apollo.service.signal.SignalToPipelineComponent;
import com.ixsadex.apollo.service.signal.utils.EventTrackerUtils;
import com.ixsadex.apollo.spark.SparkJobConfig;
import com.ixsadex.spark.job.config.ml.HeadTailAnalysisJobConfig;

import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.configuration.MapConfiguration;
import org.apache.commons.lang.time.DateUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ServiceName(SignalResource.NAME)
@Path("/signals")
public class SignalResource extends AbstractResource implements SignalClientResource {
  private static final Logger LOG = LoggerFactory.getLogger(SignalResource.class);
  public static final String NAME = "signals";

  /**
   * Pattern for the object group name, so collection "products" gives group "signals-products".
   */
  private static final String SIGNAL_OBJECT_GROUP_FORMAT = "signals-%s";
  /**
   * Fifteen minutes, used in three places: as the fallback interval for the click aggregation
   * schedule, as the base delay before a new schedule's first run, and as the session rollup
   * interval.
   */
  private static final int DEFAULT_SCHEDULE_MINS = 15;

  private final SignalConfig config;
  /**
   * Sends event batches into an index pipeline; despite its name it is only used through
   * sendSignalBatch.
   */
  private final SignalToPipelineComponent solr;
  /**
   * Looks up collection definitions and existence by id for both request handlers and for the
   * feature callback.
   */
  private final CollectionComponent cache;
  /**
   * Counts events received by createSignals; it is marked with the batch size before sending, so
   * batches that then fail are counted too.
   */
  private final Meter storedSignals;
  private final CollectionManager collectionManager;

  /**
   * Pixel response built once in the constructor and returned by every tracking request, whether
   * or not the event was indexed.
   */
  private final Response IMAGE_RESPONSE;
  private final ObjectMapper objectMapper;
  /**
   * Hands out optional clients for the object group, job scheduler, Spark and collection services;
   * each caller handles the absent case itself.
   */
  private final ClientComponent clientComponent;
  /**
   * Stores typed links between resources; the code reads their counts to decide whether a job or
   * collection is still used by something else.
   */
  private final LinkManager linkManager;
  private final LicenseManager licenseManager;
  private final SearchClusterComponent searchClusterComponent;

  /**
   * Only stores the injected collaborators, apart from two steps: it registers the meter under
   * this class's name plus "storedSignals", and it fetches the pixel response once.
   */
  @Inject
  public SignalResource(SignalConfig config, SignalToPipelineComponent solr, CollectionComponent cache, CollectionManager collectionManager,
                        MetricRegistry metricRegistry, ObjectMapper objectMapper,
                        ServiceInstanceFactory serviceInstanceFactory,
                        ClientComponent clientComponent, LinkManager linkManager,
                        LicenseManager licenseManager, SearchClusterComponent searchClusterComponent) throws Exception {
    super(serviceInstanceFactory);
    this.config = config;
    this.solr = solr;
    this.cache = cache;
    this.collectionManager = collectionManager;
    this.storedSignals = metricRegistry.meter(MetricRegistry.name(this.getClass(), "storedSignals"));
    this.objectMapper = objectMapper;
    this.IMAGE_RESPONSE = EventTrackerUtils.getImageResponse();
    this.clientComponent = clientComponent;
    this.linkManager = linkManager;
    this.licenseManager = licenseManager;
    this.searchClusterComponent = searchClusterComponent;
  }

  /**
   * Stores a JSON list of events into the collection's signals pipeline, but only if the
   * collection exists and its "signals" feature is present and enabled. It returns nothing;
   * problems are reported as RESTError with a 404, 403 or 500 status.
   */
  @POST
  @Path("{collection}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Timed
  public void createSignals(@PathParam("collection") String collectionId,
                           @QueryParam("pipeline") String pipelineId,
                           @QueryParam(value = "commit") boolean commit,
                           @QueryParam(value = "async") Boolean async,
                           List<Event> signals) throws RESTError {
    Optional<Collection> collection;
    try {
      collection = cache.getCollection(collectionId);
      if (!collection.isPresent()) {
        throw new RESTError(Response.Status.NOT_FOUND, SignalErrors.CollectionNotFound);
      }
    } catch (Exception exc) {
      // Any other failure reading the collection surfaces as a 500.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SignalErrors.CollectionNotFound,
          "Could not read collection settings from cache", exc);
    }

    // A feature that is missing and one that is present but disabled both give 403 Forbidden.
    Optional<Feature> feature = collection.get().getFeature("signals");
    if (!feature.isPresent() || !feature.get().enabled) {
      throw new RESTError(Response.Status.FORBIDDEN, SignalErrors.SignalsNotEnabled);
    }

    // With no pipeline query parameter the batch goes to "_signals_ingest", the same pipeline the
    // pixel endpoint always uses.
    if (pipelineId == null) {
      pipelineId = "_signals_ingest";
      LOG.debug("Using the '{}' pipeline for indexing signals for {}.", pipelineId, collectionId);
    }

    storedSignals.mark(signals.size());
    try {
      // commit and async are passed through unchanged; async is a boxed Boolean and may be null
      // when the query parameter is absent.
      solr.sendSignalBatch(collectionId, signals, pipelineId, commit, async);
    } catch (Exception e) {
      // Any failure while sending is wrapped as a 500 with the cause attached.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,"Solr error: ", e);
    }
  }

  /**
   * Tracking-pixel endpoint: turns the query parameters, headers and servlet request of a GET into
   * signal events and indexes them asynchronously. It answers with the cached PNG response, so
   * page-embedded beacons always get an image.
   */
  @GET
  @Path("{collection}/i")
  @Produces("image/png")
  public Response processIncomingRequest(@PathParam("collection") String collectionId, @Context RequestParams params,
                                         @Context HttpHeaders headers, @Context HttpServletRequest req) throws Exception, RESTError {
    LOG.debug("Incoming request params are {}", params);
    LOG.debug("Incoming request headers are {}", headers);

    // Here a missing collection is reported as 500, not the 404 that createSignals intends.
    Optional<Collection> collection = cache.getCollection(collectionId);
    if (!collection.isPresent()) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, SignalErrors.CollectionNotFound,
          "Could not read collection settings from cache");
    }

    // If the collection has no "signals" entry in its feature map, the pixel is returned and
    // nothing is indexed. If the entry exists but is disabled, the check below throws 403 instead.
    if (!collection.get().features.containsKey("signals")) {
      LOG.warn("Signals feature not enable for collection '" + collectionId + "'. Skipping signal event");
      return IMAGE_RESPONSE;
    }

    // The log call below reads element 0, so the conversion is expected to yield at least one
    // event.
    List<Event> signals = EventTrackerUtils.convertWebEventToFusionSignal(objectMapper, params, headers.getRequestHeaders(), req);
    LOG.debug("Indexing the event as a signal to collection {}: {}", collectionId, signals.get(0));
    Optional<Feature> feature = collection.get().getFeature("signals");
    if (!feature.isPresent() || !feature.get().enabled) {
      throw new RESTError(Response.Status.FORBIDDEN, SignalErrors.SignalsNotEnabled);
    }
    // Always uses the "_signals_ingest" pipeline, no commit, and async true, so the response does
    // not wait for indexing.
    solr.sendSignalBatch(collectionId, signals, "_signals_ingest", false, true);
    return IMAGE_RESPONSE;
  }

  @POST
  @Path("create/{collection}")
  @Consumes(MediaType.APPLICATION_JSON)
  @Produces(MediaType.APPLICATION_JSON)
  @Override
  public CollectionNames createSignalsCollections(@PathParam("collection") String collectionId, Map<String, Object> params) throws RESTError {
    return createSignalsCollectionsInternal(collectionId, params);
  }

  /**
   * Creates whichever of the two signals collections is missing and returns their names along with
   * the source collection id. Running it again is harmless: existing collections are only logged.
   */
  @NotNull
  private CollectionNames createSignalsCollectionsInternal(String collectionId, Map<String, Object> params) throws RESTError {

    // All three names come from SignalConfig for this source collection; the search cluster name
    // picks which config subsets are used later in createCollection.
    String signalsCollection = config.getSolrSignalCollection(collectionId);
    String signalsAggrCollection = config.getSolrSignalAggrCollection(collectionId);
    String searchClusterName = config.getSignalSearchClusterName(collectionId);

    MapConfiguration featureParamConfig;
    // add feature params as Configuration
    if (params == null) {
      featureParamConfig = new MapConfiguration(Collections.emptyMap());
    } else {
      featureParamConfig = new MapConfiguration(params);
    }
    // Turns off list-delimiter splitting, so a feature parameter whose string contains the
    // delimiter is read back as one value and not as a list.
    featureParamConfig.setDelimiterParsingDisabled(true);

    if (!collectionManager.collectionExists(signalsCollection)) {
      createCollection(collectionId, signalsCollection, searchClusterName, featureParamConfig, Collection.CollectionType.SIGNALS);
    } else {
      LOG.debug("Solr collection {} already exists, nothing to do", signalsCollection);
    }

    // Some config may map both names to the same collection; in that case no second collection is
    // created, and the "already exists" debug line is logged.
    if (!signalsAggrCollection.equals(signalsCollection) && !collectionManager.collectionExists(signalsAggrCollection)) {
      createCollection(collectionId, signalsAggrCollection, searchClusterName, featureParamConfig, Collection.CollectionType.SIGNALS_AGGREGATION);
    } else {
      LOG.debug("Solr collection {} already exists, nothing to do", signalsAggrCollection);
    }
    return new CollectionNames(collectionId, signalsCollection, signalsAggrCollection);
  }

  /**
   * Callback for a change of a collection's signals feature. On enable it builds the collections,
   * group and links; on disable it removes jobs and, with a truthy "purge" parameter, the group
   * and collections. Both paths then turn the job schedules on or off.
   */
  @POST
  @Path("_changed")
  @Consumes(MediaType.APPLICATION_JSON)
  @Timed
  public void changeCallback(Feature feature) throws RESTError {
    LOG.info("Signals feature is enabled? "+feature.enabled+" for collection: "+feature.collectionId);

    // When the feature parameters name a metadata column, two extra per-column aggregation jobs
    // are linked, scheduled and deleted along with the fixed five.
    String metadataColumn = (String) feature.params.get("metadata_column");

    // Returning quietly for an unknown collection keeps the feature service from failing the
    // change.
    if (!cache.hasCollection(feature.collectionId)) {
      LOG.warn("We don't know about collection {}, nothing to do", feature.collectionId);
      return; // don't block on not existing collection
    }

    try {
      String signalsCollection = config.getSolrSignalCollection(feature.collectionId);
      String signalsAggrCollection = config.getSolrSignalAggrCollection(feature.collectionId);

      if (feature.enabled) {
        // The inter-process lock on the source collection is held until the try-with-resources
        // block ends. Two concurrent enables therefore cannot both create the collections and the
        // group; the lock is released even when creation throws.
        try (InterProcessLockFactory.ClosableLock lock = collectionManager.acquireLockOnCollection(feature.collectionId)) {
          createSignalsCollectionsInternal(feature.collectionId, feature.params);
          Optional<ObjectGroupClientResource> maybeGroupClient = clientComponent.getResourceClient(ObjectGroupClientResource.class);
          if (maybeGroupClient.isPresent()) {
            ObjectGroupClientResource groupClient = maybeGroupClient.get();
            // Finds the group by exact name or creates it; a CONFLICT during creation is resolved
            // by looking the group up again.
            FusionResource group = getOrCreateGroupResource(groupClient, feature.collectionId);

            // Each link is added only if absent, so repeated enables do not pile up duplicate
            // links that would later look like outside use.
            addLinkIfNeeded(group, LinkType.RelatesTo, FusionResource.collection(feature.collectionId));
            addLinkIfNeeded(group, LinkType.HasPart, FusionResource.collection(signalsCollection));
            addLinkIfNeeded(group, LinkType.HasPart, FusionResource.collection(signalsAggrCollection));

            // Spark job links are only made when the "fusion.ai" capability is licensed; the
            // collection links are made either way.
            if (isLicensed()) {
              addLinkIfNeeded(group, LinkType.HasPart,
                      FusionResource.create(FusionResourceType.SPARK_JOB, SignalClientResource.getClickSignalsSparkJobId(feature.collectionId)));
              addLinkIfNeeded(group, LinkType.HasPart,
                      FusionResource.create(FusionResourceType.SPARK_JOB, getSessionRollupJobId(feature.collectionId)));
              addLinkIfNeeded(group, LinkType.HasPart,
                      FusionResource.create(FusionResourceType.SPARK_JOB, SignalClientResource.getUserItemPreferencesSparkJobId(feature.collectionId)));
              addLinkIfNeeded(group, LinkType.HasPart,
                      FusionResource.create(FusionResourceType.SPARK_JOB, SignalClientResource.getUserQueryHistorySparkJobId(feature.collectionId)));
              addLinkIfNeeded(group, LinkType.HasPart,
                      FusionResource.create(FusionResourceType.SPARK_JOB, getHeadTailJobId(feature.collectionId)));

              if (metadataColumn != null) {
                addLinkIfNeeded(group, LinkType.HasPart,
                        FusionResource.create(FusionResourceType.SPARK_JOB, SignalClientResource.getUserMetadataColumnAggregationSparkJobId(feature.collectionId, metadataColumn)));
                addLinkIfNeeded(group, LinkType.HasPart,
                        FusionResource.create(FusionResourceType.SPARK_JOB, SignalClientResource.getQueryMetadataColumnAggregationSparkJobId(feature.collectionId, metadataColumn)));
              }
            }
          } else {
            LOG.warn("Could not create group for signals collection, object group service not available");
          }
        }
      } else {
        // Anything other than a case-insensitive "true" string, including a missing parameter,
        // leaves purge false.
        Boolean purge = false;
        if (feature.params.get("purge") != null) {
          purge = Boolean.parseBoolean(feature.params.get("purge").toString());
        }

        if (purge) {
          try {
            //We should only purge the signals related collections and Spark jobs created by the feature if the collection exists.
            if (cache.hasCollection(signalsCollection)) {
              LOG.info("Purging signals-related Spark jobs, schedules, and collections for " + feature.collectionId);
              FusionResource signalGroup = null;
              Optional<ObjectGroupClientResource> maybeGroupClient = clientComponent.getResourceClient(ObjectGroupClientResource.class);
              if (maybeGroupClient.isPresent()) {
                ObjectGroupClientResource groupClient = maybeGroupClient.get();
                // try to find the signal group, it may not exist
                signalGroup = findSignalsObjectGroup(groupClient, feature.collectionId);

                // if we have a group, delete it ...
                if (signalGroup != null) {
                  // The group entity is deleted first, then unlink removes the links that involve
                  // it. A 404 from the delete means the group is already gone and is not an error.
                  try {
                    groupClient.deleteEntity(signalGroup.getId(), IfMatchHeader.DEFAULT);
                    linkManager.unlink(signalGroup);
                  } catch (RESTError re) {
                    if (re.getHttpStatus() != 404) {
                      throw re;
                    } else {
                      LOG.debug("No Signals object group for collection {}, nothing to do", feature.collectionId);
                    }
                  }
                }

                // signalGroup is null here when no group with the signals name was found, which
                // puts deleteJob into its stricter any-link-blocks mode.
                deleteSignalsRelatedSparkJobs(feature, signalGroup, metadataColumn);
              } else {
                LOG.warn("No ObjectGroupClientResource available! Can't do link resolution for purging the signals-related Spark jobs.");
                // Without the group service the jobs are still deleted, but each job id is handled
                // as if no group exists.
                deleteSignalsRelatedSparkJobs(feature, null, metadataColumn);
              }

              // The list is built only for the log message below; the decision itself is made by
              // isUsedElsewhere counting links again.
              Stream<Link> links = linkManager.getLinksInvolving(FusionResource.collection(signalsCollection));
              List<Link> linksList = links.collect(Collectors.toList());
              if (isUsedElsewhere(signalsCollection)) {
                LOG.info("Not deleting collection '" + signalsCollection + "' because it is being used elsewhere: " + linksList);
              } else {
                collectionManager.deleteCollection(signalsCollection, true, false, false, IfMatchHeader.DEFAULT.toInt());
              }
            } else {
              LOG.debug("No Solr collection {}, nothing to do", signalsCollection);
            }

            // The aggregation collection is handled on its own because it may exist even when the
            // signals collection does not; the same name-equality guard used at creation applies.
            if (!signalsAggrCollection.equals(signalsCollection) && cache.hasCollection(signalsAggrCollection)) {
              if (isUsedElsewhere(signalsAggrCollection)) {
                LOG.info("Not deleting collection '" + signalsAggrCollection + "' because it is being used elsewhere");
              } else {
                collectionManager.deleteCollection(signalsAggrCollection, true, false, false, IfMatchHeader.DEFAULT.toInt());
              }
            } else {
              LOG.debug("No Solr collection {}, nothing to do", signalsAggrCollection);
            }
          } catch (Exception exc) {
            // Any exception thrown during purge is logged and rethrown as a 500 naming the
            // feature.
            String errorMsg = "Unable to delete " + feature.name + " collections";
            LOG.error(errorMsg, exc);
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, errorMsg, exc);
          }
        } else {
          // A disable without purge removes only the Spark jobs and their schedules; the
          // collections and the group stay in place.
          Optional<ObjectGroupClientResource> maybeGroupClient = clientComponent.getResourceClient(ObjectGroupClientResource.class);
          if (maybeGroupClient.isPresent()) {
            ObjectGroupClientResource groupClient = maybeGroupClient.get();
            FusionResource signalGroup = findSignalsObjectGroup(groupClient, feature.collectionId);
            deleteSignalsRelatedSparkJobs(feature, signalGroup, metadataColumn);
          } else {
            LOG.warn("No ObjectGroupClientResource available! Can't do link resolution for purging the signals-related Spark jobs.");
            deleteSignalsRelatedSparkJobs(feature, null, metadataColumn);
          }
        }
      }

      // manage schedule for Spark jobs
      Optional<? extends JobClientResource> maybeScheduler = clientComponent.getResourceClient(JobClientResource.class);
      if (maybeScheduler.isPresent()) {
        // Schedules are kept active only if the feature is on and "fusion.ai" is licensed. An
        // unlicensed installation therefore disables the schedules even for an enabled feature,
        // and disable always turns them off.
        boolean enabled = feature.enabled && isLicensed();
        if (!isLicensed())
          LOG.warn("fusion.ai capability not licensed! signals related jobs will be disabled");

        // Each toggle reads the existing schedule first, so calling these again with the same flag
        // changes nothing. The order decides which job's first run is staggered by which offset.
        toggleClickSignalsDefaultSchedule(maybeScheduler.get(), feature.collectionId, signalsCollection, enabled);
        toggleSessionRollupSchedule(maybeScheduler.get(), feature.collectionId, signalsCollection, enabled);
        toggleUserItemPreferencesDefaultSchedule(maybeScheduler.get(), feature.collectionId, signalsCollection, enabled);
        toggleUserQueryHistoryDefaultSchedule(maybeScheduler.get(), feature.collectionId, signalsCollection, enabled);
        toggleHeadTailSchedule(maybeScheduler.get(), feature.collectionId, signalsCollection, enabled);
        if (metadataColumn != null) {
          toggleUserUnknownMetadataSignalsWithoutSchedule(maybeScheduler.get(), feature.collectionId, signalsCollection, enabled, metadataColumn);
          toggleQueryUnknownMetadataSignalsWithoutSchedule(maybeScheduler.get(), feature.collectionId, signalsCollection, enabled, metadataColumn);
        }
      } else {
        // Without a scheduler client, no schedules are created or removed, and the callback still
        // completes normally.
        LOG.error("No JobClientResource is available to configure a schedule for running the signals aggregation job for "
          + feature.collectionId);
      }
    } catch (Exception exc) {
      // The error message names "create" or "delete" according to the feature flag the callback
      // was given.
      String action = (feature.enabled) ? "create" : "delete";
      String errorMsg = "Failed to " + action + " signals due to " + exc.getMessage();
      LOG.error(errorMsg, exc);
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Unable to " + action + " signals collection", exc);
    }
  }

  /**
   * Returns the group resource whose name matches "signals-<collectionId>" ignoring case, or null
   * when there is none. The scan lists every group and keeps the first match, unlike the
   * exact-case match in getOrCreateGroupResource. A 404 from listing is treated as "no group";
   * other errors propagate.
   */
  protected FusionResource findSignalsObjectGroup(ObjectGroupClientResource groupClient, String collectionId) throws RESTError {
    FusionResource signalGroup = null;
    String groupName = getSignalGroupName(collectionId);
    java.util.Optional<ObjectGroup> maybeSignalGroup;
    try {
      maybeSignalGroup = groupClient.getAllEntities().stream().filter(group -> group.getName().equalsIgnoreCase(groupName)).findFirst();
      if (maybeSignalGroup.isPresent()) {
        signalGroup = FusionResource.group(maybeSignalGroup.get().getId());
      }
    } catch (RESTError re) {
      if (re.getHttpStatus() != 404) {
        throw re;
      } else {
        LOG.debug("No group {}, nothing to do", groupName);
      }
    }
    return signalGroup;
  }

  /**
   * Runs deleteJob for the click, user-item preferences, user query history, session rollup and
   * head-tail job ids. It adds the two per-column jobs when a metadata column is given. Each
   * deleteJob decides on its own whether its job is kept.
   */
  protected void deleteSignalsRelatedSparkJobs(Feature feature, FusionResource signalGroup, String metadataColumn) throws RESTError {
    deleteJob(SignalClientResource.getClickSignalsSparkJobId(feature.collectionId), signalGroup);
    deleteJob(SignalClientResource.getUserItemPreferencesSparkJobId(feature.collectionId), signalGroup);
    deleteJob(SignalClientResource.getUserQueryHistorySparkJobId(feature.collectionId), signalGroup);
    deleteJob(getSessionRollupJobId(feature.collectionId), signalGroup);
    deleteJob(getHeadTailJobId(feature.collectionId), signalGroup);

    if (metadataColumn != null) {
      deleteJob(SignalClientResource.getQueryMetadataColumnAggregationSparkJobId(feature.collectionId, metadataColumn), signalGroup);
      deleteJob(SignalClientResource.getUserMetadataColumnAggregationSparkJobId(feature.collectionId, metadataColumn), signalGroup);
    }
  }

  /**
   * Deletes a Spark job configuration and its scheduler entry unless links show that something
   * else uses the job. With a group given, a job with two or more links loses only its link from
   * the group and is kept. For example, links from the group and from an app mean the group link
   * is removed, the app link is logged, and the job survives. With one or no link, the job is
   * deleted. With no group, any link at all keeps the job.
   */
  protected void deleteJob(String sparkJobId, FusionResource signalGroup) throws RESTError {
    FusionResource relatedThing = FusionResource.spark(sparkJobId);
    List<Link> alsoRelated = linkManager.getLinksInvolving(relatedThing, true).collect(Collectors.toList());
    LOG.debug("Spark job {} has related links: {}", sparkJobId, alsoRelated);

    // do we have any other objects related to this job?
    if (signalGroup != null) {
      // still other objects related to this spark job beyond the group->job link owned by signals enable
      if (alsoRelated.size() > 1) {
        Link signalGroupLink = null;
        for (Link l : alsoRelated) {
          if (signalGroup.equals(l.getObject())) {
            signalGroupLink = l;
            break;
          }
        }

        // If no link from the group is found, nothing is unlinked, and the first link is only
        // reported as the reason the job is kept.
        Link otherLink = null;
        if (signalGroupLink != null) {
          linkManager.deleteLink(signalGroupLink);
          for (Link l : alsoRelated) {
            if (!l.equals(signalGroupLink)) {
              otherLink = l;
              break;
            }
          }
        }

        if (otherLink == null) {
          otherLink = alsoRelated.get(0);
        }

        LOG.info("Skip delete of Spark job {} because it is being used by {}", sparkJobId, otherLink);
        return;
      }
    } else {
      LOG.warn("No Signals object group found when trying to remove Signals related Spark job: " + sparkJobId);
      if (!alsoRelated.isEmpty()) {
        LOG.info("Skip delete of Spark job {} because it is being used by {}", sparkJobId, alsoRelated.get(0));
        return;
      }
    }

    // Deleting the configuration is skipped quietly when no Spark client is available; the
    // schedule reset below is still tried.
    LOG.info("Attempting to delete Spark job " + sparkJobId);
    Optional<SparkClientResource> maybeSparkClient = clientComponent.getResourceClient(SparkClientResource.class);
    if (maybeSparkClient.isPresent()) {
      SparkClientResource sparkClientResource = maybeSparkClient.get();
      sparkClientResource.deleteConfiguration(sparkJobId);
      LOG.info("Deleted Spark job " + sparkJobId);
    }

    Optional<? extends JobClientResource> maybeScheduler = clientComponent.getResourceClient(JobClientResource.class);
    if (maybeScheduler.isPresent()) {
      JobClientResource scheduler = maybeScheduler.get();
      FusionResource sparkJob = FusionResource.spark(sparkJobId);
      // A 404 from the scheduler means there is no schedule to reset; other lookup errors
      // propagate, whereas errors from the reset itself are only logged.
      Optional<JobConfig> maybeSchedule = getSchedule(scheduler, sparkJob);
      try {
        if (maybeSchedule.isPresent()) {
          scheduler.resetJobConfig(sparkJob.getSimpleName());
        }
      } catch (Exception exc) {
        LOG.error("Failed to delete schedule '" + sparkJobId + "' due to: " + exc, exc);
      }
    }
  }

  /**
   * A single link, such as the group's HasPart link, does not count as use elsewhere; two or more
   * links keep the collection from being deleted.
   */
  private boolean isUsedElsewhere(String collectionId) {
    long links = linkManager.getLinksInvolving(FusionResource.collection(collectionId)).count();
    return (links > 1);
  }

  /**
   * Returns the GROUP resource for "signals-<collectionId>" and creates it as a system group with
   * a fresh UUID if no group has exactly that name. If creation fails with CONFLICT and a lookup
   * still finds no group, the original error is rethrown.
   */
  protected FusionResource getOrCreateGroupResource(ObjectGroupClientResource groupClient, String collectionId) throws RESTError {
    String groupName = getSignalGroupName(collectionId);
    ObjectGroup group = null;

    LOG.info("Looking for signals group " + groupName + " for collection " + collectionId);
    for (ObjectGroup g : groupClient.getAllEntities()) {
      // TODO: does this leave the RESTError thrown for 404 case uncaught?
      if (groupName.equals(g.getName())) {
        LOG.info("Found signals group " + groupName + " for collection " + collectionId);
        group = g;
        break;
      }
    }

    if (group == null) {
      LOG.info("Signals group " + groupName + " for collection " + collectionId + " not found, creating new ...");
      group = ObjectGroup.newSystemGroup(
          UUIDSupplier.DEFAULT.get(),
          groupName,
          "Collection '" + collectionId + "' objects for signals support");

      // On CONFLICT the stored group is looked up and returned; any other RESTError propagates.
      try {
        group = groupClient.createEntity(group);
        LOG.info("Created new signals group " + group.getId() + " " + group.getName() + " for collection " + collectionId);
      } catch (RESTError e) {
        if (e.getHttpStatus() == Response.Status.CONFLICT.getStatusCode()) {
          // a Signals group for this collection ID already exists, use the stored one
          FusionResource existing = findSignalsObjectGroup(groupClient, collectionId);
          if (existing != null) {
            return existing;
          }
        } else {
          LOG.warn("Could not create object group " + groupName, e);
        }
        throw e;
      }
    }

    return FusionResource.create(FusionResourceType.GROUP, group.getId());
  }

  /**
   * Shared toggle for the SQL-based aggregation jobs. When active, it makes sure the job exists
   * through jobProvider, then re-enables a disabled schedule with its triggers kept, or creates a
   * schedule when none has triggers. When inactive, it resets any existing schedule. Only a
   * missing Spark client throws; scheduler write failures are logged.
   */
  protected void toggleSignalsJobDefaultSchedule(JobClientResource scheduler,
                                                 String collectionId,
                                                 String signalsCollection,
                                                 boolean active,
                                                 String shortDescription,
                                                 String sparkJobId,
                                                 Function<SparkClientResource,SparkJobConfig> jobProvider,
                                                 Integer frequency, Integer startTimeOffsetMins) throws RESTError {

    LOG.info("Toggling {} job for {} collection, active? {}", shortDescription, collectionId, active);

    FusionResource sparkJob = FusionResource.spark(sparkJobId);
    // check if we have an existing schedule (do this no matter what)
    Optional<JobConfig> maybeSchedule = getSchedule(scheduler, sparkJob);

    if (active) {
      Optional<SparkClientResource> maybeSparkClient = clientComponent.getResourceClient(SparkClientResource.class);
      if (!maybeSparkClient.isPresent()) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Can't get a SparkClientResource!");
      }

      SparkClientResource sparkClientResource = maybeSparkClient.get();
      // The returned config is discarded; the call is made only for its get-or-create side effect
      // and to fail early.
      jobProvider.apply(sparkClientResource); // will error out if in a bad state

      // do we already have a schedule with triggers?
      if (maybeSchedule.isPresent() && maybeSchedule.get().getTriggers().size() != 0) {
        JobConfig schedule = maybeSchedule.get();
        if (!schedule.isEnabled()) {
          // schedule isn't enabled but we need it to be enabled
          JobConfig newSchedule = JobConfig.createJobConfig(sparkJob, true, schedule.getTriggers());
          try {
            scheduler.setJobConfig(sparkJob.getSimpleName(), newSchedule);
            LOG.info("Activated schedule '"+sparkJobId+"' for running the "+shortDescription+" aggregation job for "+signalsCollection);
          } catch (Exception exc) {
            LOG.info("Failed to activate schedule '"+sparkJobId+"' for running the "+shortDescription
              +" aggregation job for "+signalsCollection+" due to: "+exc, exc);
          }

          // let the scheduler decide when to start the next one
        }
      } else {
        // nothing scheduled currently, let's create one

        int scheduleFreqMinutes = (frequency != null) ? frequency : config.getInt("fusion.aggregator.default_schedule_freq_mins", DEFAULT_SCHEDULE_MINS);
        JobScheduleInterval scheduleFreqInterval = JobScheduleInterval.formatInterval(scheduleFreqMinutes);

        JobConfig schedule = JobConfig.createJobConfig(sparkJob, true,
                Collections.singletonList(new IntervalTrigger(true, scheduleFreqInterval.getInterval(), scheduleFreqInterval.getRepeatUnit(),
                        (DateUtils.addMinutes(new Date(), DEFAULT_SCHEDULE_MINS + startTimeOffsetMins)))));
        try {
          scheduler.setJobConfig(sparkJob.getSimpleName(), schedule);
          LOG.info("Created new schedule '"+sparkJobId+"' for running the "+shortDescription+" aggregation job for "+signalsCollection);
        } catch (Exception exc) {
          LOG.warn("Failed to create new schedule '"+sparkJobId+"' for running the "+shortDescription+
            " aggregation job for "+signalsCollection+" due to: "+exc, exc);
        }
      }
    } else {
      try {
        // not active ... delete any existing schedule we have
        if (maybeSchedule.isPresent()) {
          scheduler.resetJobConfig(sparkJob.getSimpleName());
          LOG.info("Deleted schedule '"+sparkJobId+"' for running the "+shortDescription+" aggregation job for "+signalsCollection);
        }
      } catch (Exception exc) {
        LOG.error("Failed to delete schedule '"+sparkJobId+"' due to: "+exc, exc);
      }
    }
  }

  /**
   * Passes a null frequency, so the click aggregation job runs at the configured default interval,
   * and offset 0 gives its first run 15 minutes from now.
   */
  protected void toggleClickSignalsDefaultSchedule(JobClientResource scheduler, String collectionId, String signalsCollection, boolean active) throws RESTError {
    toggleSignalsJobDefaultSchedule(scheduler, collectionId, signalsCollection, active, "default signals", SignalClientResource.getClickSignalsSparkJobId(collectionId),
      (resource) -> DefaultClickAggregationRegistrar.getOrCreateDefaultAggregatorJobForCollection(resource, collectionId, signalsCollection), null, 0);
  }

  protected void toggleUserItemPreferencesDefaultSchedule(JobClientResource scheduler, String collectionId, String signalsCollection, boolean active) throws RESTError {
    // Uses the recommendations frequency setting, 1440 minutes by default, and offset 2, so the
    // first run is 17 minutes from now.
    int scheduleFreqMinutes = config.getInt("fusion.recommendations.defaultScheduleFrequencyMinutes", 1440);
    toggleSignalsJobDefaultSchedule(scheduler, collectionId, signalsCollection, active, "user-item preferences",
            SignalClientResource.getUserItemPreferencesSparkJobId(collectionId),
            (resource) -> DefaultClickAggregationRegistrar.getOrCreateDefaultUserItemPreferencesJobForCollection(resource, collectionId, signalsCollection),
            new Integer(scheduleFreqMinutes), 2);
  }

  protected void toggleUserQueryHistoryDefaultSchedule(JobClientResource scheduler, String collectionId, String signalsCollection, boolean active) throws RESTError {
    // Same frequency setting as user-item preferences, but offset 4 makes the first run 19 minutes
    // from now, two minutes after it.
    int scheduleFreqMinutes = config.getInt("fusion.recommendations.defaultScheduleFrequencyMinutes", 1440);
    toggleSignalsJobDefaultSchedule(scheduler, collectionId, signalsCollection, active, "user query-history",
            SignalClientResource.getUserQueryHistorySparkJobId(collectionId),
            (resource) -> DefaultClickAggregationRegistrar.getOrCreateDefaultUserQueryHistorySparkJobIdJobForCollection(resource, collectionId, signalsCollection),
            new Integer(scheduleFreqMinutes), 4);
  }

  protected void toggleUserUnknownMetadataSignalsWithoutSchedule(JobClientResource scheduler, String collectionId, String signalsCollection, boolean active, String metadataColumn) throws RESTError {
    // Despite the name, this creates a schedule when active: recommendations frequency, offset 6,
    // so the first run is 21 minutes from now. The job id includes the metadata column.
    int scheduleFreqMinutes = config.getInt("fusion.recommendations.defaultScheduleFrequencyMinutes", 1440);
    String aggJobId = SignalClientResource.getUserMetadataColumnAggregationSparkJobId(collectionId, metadataColumn);
    toggleSignalsJobDefaultSchedule(scheduler, collectionId, signalsCollection, active, "user metadata preferences",
            aggJobId,
            (resource) -> DefaultClickAggregationRegistrar.getOrCreateUserUnknownMetadataColumnAggregationSparkJobIdJobForCollection(resource, collectionId, signalsCollection, metadataColumn),
            new Integer(scheduleFreqMinutes), 6);
  }


  protected void toggleQueryUnknownMetadataSignalsWithoutSchedule(JobClientResource scheduler, String collectionId, String signalsCollection, boolean active, String metadataColumn) throws RESTError {
    // Like the user metadata toggle but for query correlations, with offset 8, so the first run is
    // 23 minutes from now.
    int scheduleFreqMinutes = config.getInt("fusion.recommendations.defaultScheduleFrequencyMinutes", 1440);
    String aggJobId = SignalClientResource.getQueryMetadataColumnAggregationSparkJobId(collectionId, metadataColumn);
    toggleSignalsJobDefaultSchedule(scheduler, collectionId, signalsCollection, active, "query metadata correlations",
            aggJobId,
            (resource) -> DefaultClickAggregationRegistrar.getOrCreateQueryUnknownMetadataColumnAggregationSparkJobIdJobForCollection(resource, collectionId, signalsCollection, metadataColumn),
            new Integer(scheduleFreqMinutes), 8);
  }

  /**
   * Fetches the scheduler entry keyed by the job's simple name and maps a 404 to an absent
   * Optional; any other RESTError propagates to the caller.
   */
  private Optional<JobConfig> getSchedule(JobClientResource scheduler, FusionResource jobResource) throws RESTError {
    JobConfig schedule = null;
    try {
      schedule = scheduler.getJobConfig(jobResource.getSimpleName());
    } catch (RESTError re) {
      if (re.getHttpStatus() != 404) {
        throw re; // only ignorable error is 404 for not found
      }
    }
    return Optional.fromNullable(schedule);
  }

  /**
   * Create collection if it doesn't exist.
   */
  private void createCollection(String relatedCollectionId,
                                String collectionId,
                                String searchClusterName,
                                MapConfiguration featureParamConfig,
                                Collection.CollectionType type) throws RESTError {
    // The new collection uses the configured commitWithin and records the source collection as its
    // related collection.
    int commitWithin = config.solrCommitWithin;
    Collection collection = new Collection(collectionId, new Date(), searchClusterName, commitWithin, null, null);
    collection.type = type;
    collection.setRelatedCollectionId(relatedCollectionId);

    // TODO: modify SolrParams with details for this feature
    if (type.equals(Collection.CollectionType.SIGNALS)) {
      collection.solrParams.addAdditionalProperty("configTemplate", "solr/conf/insights.zip");
    }
    if (type.equals(Collection.CollectionType.SIGNALS_AGGREGATION)) {
      collection.solrParams.numShards = 1;
    }

    // The feature parameters come first, then the config subsets in the order labelled below; how
    // they combine is up to configureCollectionLayout.
    collectionManager.configureCollectionLayout(collection, searchClusterName, featureParamConfig,
        // configs specific to the search cluster name
        config.getConfiguration().subset("com.ixsadex.apollo.signal."+searchClusterName),
        // absolute default config
        config.getConfiguration().subset("com.ixsadex.apollo.signal.default"),
        // last chance configs, specific to the main search cluster
        config.getConfiguration().subset(config.getSignalSearchClusterName(collectionId)),
        // last last chance, by specific default search cluster name key
        config.getConfiguration().subset("com.ixsadex.apollo.signal.default.cluster.name")
    );

    Optional<CollectionClientResource> maybeCollectionClientResource = clientComponent.getResourceClient(CollectionClientResource.class);

    if (maybeCollectionClientResource.isPresent()) {
      try {
        CollectionClientResource collectionClientResource = maybeCollectionClientResource.get();
        // An "exists" or "already exists" error is taken as success, so a collection created in
        // between by another caller does not fail the enable.
        collectionClientResource.createCollection(collection, false);
      } catch (RESTError e) {
        if (e.isAnyOf(CollectionErrors.Exists, Errors.ResourceAlreadyExists))
          LOG.info("Solr collection {} already exists", collectionId);
        else
          throw e;
      }
    }
    else {
      // Without a collection client the collection cannot be made, so the error names both the
      // target and the source collection.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General,
          String.format("CollectionClientResource not available while establishing collection %s for %s",
              collectionId, relatedCollectionId));
    }

    // TODO: how to keep track of collection node that it is being used for aggregation or signals?
    // maybe a good use for metadata on collections? or a naming convention?
  }

  /**
   * For example, "products" gives "signals-products"; the same name is used both to create and to
   * find the group.
   */
  private String getSignalGroupName(String collectionId) {
    return String.format(SIGNAL_OBJECT_GROUP_FORMAT, collectionId);
  }

  /**
   * Head-tail analysis runs once a day; getStartTime sets its first run one day from now.
   */
  protected void toggleHeadTailSchedule(JobClientResource scheduler, String collectionId, String signalsCollection, boolean active) throws RESTError {
    String jobId = getHeadTailJobId(collectionId);
    SparkJobConfig jobConfig = getDefaultHeadTailJobConfig(jobId, signalsCollection);
    toggleDefaultSparkJobSchedule(scheduler, signalsCollection, active, 1, IntervalTrigger.RepeatUnit.DAY, jobConfig,
            jobId);
  }

  /**
   * Session rollup runs every 15 minutes and, through getStartTime, first runs 15 minutes from
   * now.
   */
  protected void toggleSessionRollupSchedule(JobClientResource scheduler, String collectionId, String signalsCollection, boolean active) throws RESTError {
    String jobId = getSessionRollupJobId(collectionId);
    SparkJobConfig jobConfig = getDefaultSessionRollupJobConfig(jobId, signalsCollection);
    toggleDefaultSparkJobSchedule(scheduler, signalsCollection, active, DEFAULT_SCHEDULE_MINS, IntervalTrigger.RepeatUnit.MINUTE, jobConfig,
            jobId);
  }

  /**
   * For example, "products" gives "products_session_rollup"; this id is used for the link, the
   * Spark job and its schedule.
   */
  protected String getSessionRollupJobId(String collectionId) {
    return String.format("%s_session_rollup", collectionId);
  }

  /**
   * For example, "products" gives "products_head_tail".
   */
  protected String getHeadTailJobId(String collectionId) {
    return String.format("%s_head_tail", collectionId);
  }

  /**
   * Same flow as toggleSignalsJobDefaultSchedule, with two differences: the job is created from a
   * prepared SparkJobConfig, and a new trigger first fires one full interval from now. All its log
   * lines say "default click aggregation" whichever job is being handled.
   */
  protected void toggleDefaultSparkJobSchedule(JobClientResource scheduler, String signalsCollection, boolean active,
                                               int scheduleFreq, IntervalTrigger.RepeatUnit repeatUnit, SparkJobConfig jobConfig, String sparkJobId) throws RESTError {

    FusionResource sparkJob = FusionResource.spark(sparkJobId);
    // check if we have an existing schedule (do this no matter what)
    Optional<JobConfig> maybeSchedule = getSchedule(scheduler, sparkJob);

    if (active) {
      Optional<SparkClientResource> maybeSparkClient = clientComponent.getResourceClient(SparkClientResource.class);
      if (!maybeSparkClient.isPresent()) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Can't get a SparkClientResource!");
      }

      SparkClientResource sparkClientResource = maybeSparkClient.get();
      getOrCreateSparkJob(sparkClientResource, sparkJobId, jobConfig); // will error out if in a bad state

      // do we already have a schedule with triggers?
      if (maybeSchedule.isPresent() && maybeSchedule.get().getTriggers().size() != 0) {
        JobConfig schedule = maybeSchedule.get();
        if (!schedule.isEnabled()) {
          // schedule isn't enabled but we need it to be enabled
          JobConfig newSchedule = JobConfig.createJobConfig(sparkJob, true, schedule.getTriggers());
          try {
            scheduler.setJobConfig(sparkJob.getSimpleName(), newSchedule);
            LOG.info("Activated schedule '" + sparkJobId + "' for running the default click aggregation job for " + signalsCollection);
          } catch (Exception exc) {
            LOG.info("Failed to activate schedule '" + sparkJobId + "' for running the default click aggregation job for " +
                    signalsCollection + " due to: " + exc, exc);
          }

          // let the scheduler decide when to start the next one
        }
      } else {
        // nothing scheduled currently, let's create one

        JobConfig schedule = JobConfig.createJobConfig(sparkJob, true,
                Collections.singletonList(new IntervalTrigger(true, scheduleFreq, repeatUnit, getStartTime(scheduleFreq, repeatUnit))));

        try {
          scheduler.setJobConfig(sparkJob.getSimpleName(), schedule);
          LOG.info("Created new schedule '" + sparkJobId + "' for running the default click aggregation job for " + signalsCollection);
        } catch (Exception exc) {
          LOG.warn("Failed to create new schedule '" + sparkJobId + "' for running the default click aggregation job for " +
                  signalsCollection + " due to: " + exc, exc);
        }
      }
    } else {
      try {
        // not active ... delete any existing schedule we have
        if (maybeSchedule.isPresent()) {
          scheduler.resetJobConfig(sparkJob.getSimpleName());
          LOG.info("Deleted schedule '" + sparkJobId + "' for running the default click aggregation job for " + signalsCollection);
        }
      } catch (Exception exc) {
        LOG.error("Failed to delete schedule '" + sparkJobId + "' due to: " + exc, exc);
      }
    }

  }

  /**
   * Adds amount units of repeatUnit to the current time, so (1, DAY) gives this time tomorrow and
   * (15, MINUTE) gives 15 minutes from now. Any other unit is rejected with a 500.
   */
  protected static Date getStartTime(Integer amount, IntervalTrigger.RepeatUnit repeatUnit) throws RESTError {
    if (repeatUnit.equals(IntervalTrigger.RepeatUnit.DAY)) {
      return DateUtils.addDays(new Date(), amount);
    } else if (repeatUnit.equals(IntervalTrigger.RepeatUnit.HOUR)) {
      return DateUtils.addHours(new Date(), amount);
    } else if (repeatUnit.equals(IntervalTrigger.RepeatUnit.MINUTE)) {
      return DateUtils.addMinutes(new Date(), amount);
    } else if (repeatUnit.equals(IntervalTrigger.RepeatUnit.MONTH)) {
      return DateUtils.addMonths(new Date(), amount);
    } else if (repeatUnit.equals(IntervalTrigger.RepeatUnit.WEEK)) {
      return DateUtils.addWeeks(new Date(), amount);
    } else {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, "Invalid Repeat unit: " + repeatUnit);
    }
  }

  /**
   * Returns the stored config for sparkJobId, creating it from defaultJobConfig if the lookup
   * returns nothing. A lookup error other than 404 is only logged, after which creation is tried
   * anyway. The job is read back after creation, and a failure there propagates.
   */
  protected SparkJobConfig getOrCreateSparkJob(SparkClientResource sparkClientResource, String sparkJobId,
                                             SparkJobConfig defaultJobConfig) throws RESTError {

    SparkJobConfig jobConfig = null;
    try {
      jobConfig = sparkClientResource.getConfiguration(sparkJobId);
    } catch (RESTError restError) {
      if (restError.getHttpStatus() != 404) {
        LOG.error("Failed to check if Spark job '" + sparkJobId + "' exists due to: " + restError);
      }
    }

    if (jobConfig != null) {
      LOG.debug("Spark job '{}' already exists.", sparkJobId);
    } else {
      sparkClientResource.createConfiguration(defaultJobConfig);

      // confirm it exists
      jobConfig = sparkClientResource.getConfiguration(sparkJobId);
      LOG.info("Successfully created new Spark job: " + jobConfig.getId());
    }

    return jobConfig;
  }

  /**
   * Every Spark job link and active schedule depends on this "fusion.ai" license capability.
   */
  private final boolean isLicensed() {
    return licenseManager.isCapable("fusion.ai");
  }

  /**
   * Keeps linking idempotent; it returns true only when a new link was stored.
   */
  protected boolean addLinkIfNeeded(FusionResource from, LinkType linkType, FusionResource to) {
    if (!linkManager.hasLink(from, to, linkType)) {
      linkManager.link(from, linkType, to);
      return true; // added a link
    }
    // no need to add the link
    return false;
  }

  /**
   * Builds the session rollup SQL template job for the signals collection. A session ends after
   * 360 seconds without activity or 3600 seconds after it starts, whichever comes first. Both
   * values are exposed as editable parameters, and "outputProjectedFieldsOnly" is passed as a
   * hidden one.
   */
  protected static SparkJobConfig getDefaultSessionRollupJobConfig(String sparkJobId, String signalsCollectionId) {
    String sessionRollupSql = SQLHelper.buildSessionRollupSQL();
    // Runs of whitespace are collapsed so the multi-line SQL prints on one log line.
    LOG.info("Created session rollup SQL for "+signalsCollectionId+": "+sessionRollupSql.replaceAll("\\s+", " "));
    List <KeyValue> parameters = new LinkedList<KeyValue>();
    parameters.add(new KeyValue("elapsedSecsSinceLastActivity", "360")); // session ends after 6 minutes without activity
    parameters.add(new KeyValue("elapsedSecsSinceSessionStart", "3600")); // session ends 1 hour after it started
    List <KeyValue> hiddenParameters = new LinkedList<KeyValue>();
    hiddenParameters.add(new KeyValue("outputProjectedFieldsOnly", "true"));
    String notes = "Aggregate related user activity into a session signal containing activity count, duration, and keywords " +
                   "(based on user search terms). This job is used by the Fusion Insights application to show reports about " +
                   "user sessions. Use the 'elapsedSecsSinceLastActivity' and 'elapsedSecsSinceSessionStart' parameters " +
                   "to determine when a user session is considered to be complete.";
    SQLTemplateJobConfig jobConfig =
      new SQLTemplateJobConfig(sparkJobId, signalsCollectionId, signalsCollectionId, sessionRollupSql, null, parameters,
                               null, null, false, false, false, null, hiddenParameters, false, notes, null);
    return jobConfig;
  }

  protected static SparkJobConfig getDefaultHeadTailJobConfig(String jobId, String signalsCollection) {
    // The output collection name comes from the signals collection. The query rewrite staging name
    // is derived from it by swapping "_job_reports" for "_query_rewrite_staging"; without that
    // substring the same name is used for both.
    String outputCollection = HeadTailAnalysisJobConfig.getOutputCollection(signalsCollection, null);
    return new HeadTailAnalysisJobConfig(jobId,
                                  1234L,
            signalsCollection,
            outputCollection,
            true,
            null,
            "query", // head/tail field
            null,
            null,
            null,
            "count_i", // count field
            null,
            null,
            "type", // doc type field
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            null,
            outputCollection.replace("_job_reports", "_query_rewrite_staging"),
            null);
  }

}
