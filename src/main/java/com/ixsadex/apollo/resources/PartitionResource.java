/*
 * Serves the partitions endpoints of one collection: listing and deleting partitions and returning
 * a feature schema, all through the document assignment strategy that the search cluster component
 * returns for that collection. The feature-change callback reacts only to the partitionByTime
 * feature. On enable, it creates or updates a scheduled service-call task that posts back to this
 * resource's _scheduledCallback endpoint, then loads the known partitions and refreshes the Solr
 * alias. On disable, it removes the alias and the task, and optionally deletes every partition.
 * Task and job changes go through the client component's retrying calls, and scheduled maintenance
 * failures are logged rather than returned.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.annotation.Timed;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.resources.PartitionClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.common.PartitionByTimeFeatureConstants;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.CallMethod;
import com.ixsadex.apollo.common.models.ConfigCallParams;
import com.ixsadex.apollo.common.models.Feature;
import com.ixsadex.apollo.common.models.PartitionByTimeFeature;
import com.ixsadex.apollo.common.models.Task;
import com.ixsadex.apollo.common.models.jobs.config.IntervalTrigger;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.partitioning.PartitionByTimeAssignmentStrategy;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.service.AbstractResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.time.Instant;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/collections/{collection}/partitions")
@ServiceName(value = "partitions")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class PartitionResource extends AbstractResource implements PartitionClientResource, PartitionByTimeFeatureConstants {

  private static final Logger log = LoggerFactory.getLogger(PartitionResource.class);
  /**
   * Supplies the per-collection document assignment strategy and Solr client that every endpoint
   * here works through.
   */
  private final SearchClusterComponent searchClusterComponent;
  private final ClientComponent clientComponent;

  @Inject
  public PartitionResource(ServiceInstanceFactory serviceFactory,
                           SearchClusterComponent searchClusterComponent,
                           ClientComponent clientComponent) {
    super(serviceFactory);
    this.searchClusterComponent = searchClusterComponent;
    this.clientComponent = clientComponent;
  }

  @GET
  @Produces(MediaType.APPLICATION_JSON)
  public List<String> getPartitions(@PathParam("collection") String collectionId) throws RESTError {
    DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
    try {
      return das.getPartitions(true);
    } catch (Exception e) {
      // Any failure from the strategy becomes a 500 carrying the exception's message.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e.getMessage(), e);
    }
  }

  @POST
  @Path("_changed")
  @Consumes(MediaType.APPLICATION_JSON)
  @Timed
  public void changeCallback(Feature feature) throws RESTError {

    // not something we care about ...
    if (!"partitionByTime".equals(feature.name))
      return;

    PartitionByTimeFeature partitionByTimeFeature = PartitionByTimeFeature.fromFeature(feature);
    String collectionId = feature.collectionId;

    // feature enabled: set up the task, then load the partitions and update the alias
    if (feature.enabled) {
      log.info("The {} feature has been enabled for {} with params: {}", feature.name, collectionId, feature.params);

      // Task errors that surface as RESTError are caught and logged inside onFeatureEnabled, so
      // partition loading and the alias update below still run.
      onFeatureEnabled(partitionByTimeFeature);

      // The cast relies on the component returning a PartitionByTimeAssignmentStrategy for this
      // collection; any other strategy type raises ClassCastException.
      PartitionByTimeAssignmentStrategy ptas = (PartitionByTimeAssignmentStrategy)searchClusterComponent.getDocumentAssignmentStrategy(feature.collectionId);
      ptas.populateKnownPartitions();
      ptas.createOrUpdateSolrAlias();

      return;
    }

    Boolean purge = false;
    Boolean deleteFromSolr = false;
    SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
    // On disable, a new strategy is built from the collection's Solr client and the disabled
    // feature instead of being looked up from the component, with null as its third argument.
    PartitionByTimeAssignmentStrategy das = new PartitionByTimeAssignmentStrategy(solrClient, partitionByTimeFeature, null, collectionId);

    // if enabled set to false, delete the alias
    das.deleteAlias();

    // The value is parsed from its string form, so Boolean true or the text "true" in any case
    // yields true, and any other value or a missing key leaves the flag false.
    if (feature.params.get("purge") != null)
      purge = Boolean.parseBoolean(feature.params.get("purge").toString());

    if (feature.params.get("deleteFromSolr") != null)
      deleteFromSolr = Boolean.parseBoolean(feature.params.get("deleteFromSolr").toString());

    log.info("The {} feature has been disabled for {}; deleteFromSolr? {} purge? {}, details: {}",
        feature.name, collectionId, deleteFromSolr, purge, feature.toString());

    // delete the task that manages the partitions
    String taskId = partitionByTimeFeature.getScheduleId();

    // A missing task (404) only draws a warning, and other errors are logged; neither stops the
    // disable, so partition deletion below still runs.
    try {
      clientComponent.executeWithRetries(TaskClientResource.class, (c) -> c.deleteEntity(taskId, IfMatchHeader.DEFAULT));
      log.info("Removed task {} for managing time-based partitions for {}", taskId, feature.collectionId);
    } catch (RESTError re) {
      if (re.getHttpStatus() == 404)
        log.warn("Not deleting task "+taskId+" for managing time-based partitions of "+feature.collectionId+" because it does not exist");
      else
        log.error("Failed to delete task "+taskId+" for managing time-based partitions of "+feature.collectionId, re);
    }

    // Both flags lead to the same deletion of all partitions; by this point the alias and task are
    // already gone, so a failure here surfaces as a 500 after those steps.
    if (purge || deleteFromSolr) {
      log.info("partitionByTime has been disabled, will purge existing partitions (Solr collections)");

      try {
        das.deleteAllPartitions();
      } catch (Exception e) {
        throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e.getMessage(), e);
      }
    }
  }

  /**
   * Brings the partition-management task in line with the feature: it deletes the task when
   * neither expiry deletion nor preemptive creation is on, and otherwise creates or updates the
   * task together with its job schedule. Errors from these calls are logged, not thrown.
   */
  protected void onFeatureEnabled(PartitionByTimeFeature feature) throws RESTError {
    String taskId = feature.getScheduleId();
    FusionResource taskResource = FusionResource.task(taskId);

    Task task = null;
    try {
      // Any RESTError from the lookup leaves task null, which selects the create path below.
      task = clientComponent.getWithRetries(TaskClientResource.class, (c) -> c.getEntity(taskId));
    } catch (RESTError e) {} // OK, doesn't exist

    if (!feature.deleteExpired && !feature.preemptiveCreateEnabled) {
      // no task is required at this point, it may be that the feature is being updated instead
      if (task != null) {
        try {
          clientComponent.executeWithRetries(TaskClientResource.class, (c) -> c.deleteEntity(taskId, IfMatchHeader.DEFAULT));
        } catch (RESTError re) {
          if (re.getHttpStatus() == 404)
            log.warn("Not deleting task " + taskId + " for managing time-based partitions of " + feature.collectionId+" because it does not exist");
          else
            log.error("Failed to delete task " + taskId + " for managing time-based partitions of " + feature.collectionId, re);
        }
      }
    } else {
      ConfigCallParams configCallParams = new ConfigCallParams("service://collections/" + feature.collectionId + "/partitions/_scheduledCallback",
          CallMethod.POST, Collections.emptyMap(), Collections.emptyMap(), null);

      Task newTask = new Task.ServiceCallTask(taskId, configCallParams);
      // The first run is 30 seconds from now and then repeats every scheduleIntervalMinutes; for
      // example, with 60 the task first fires about 30 s after enabling, then hourly.
      Date startDate = Date.from(Instant.now().plusSeconds(30));

      JobConfig newJobConfig = JobConfig.createJobConfig(
          taskResource,
          true, Collections.singletonList(new IntervalTrigger(true, feature.scheduleIntervalMinutes, IntervalTrigger.RepeatUnit.MINUTE, startDate))
      );

      try {
        // The lookup result picks create or update; in both paths the task is written before the
        // job config that refers to it by its simple name.
        if (task == null) {
          // partition management task doesn't exist (may be never been created), needs to be created now
          clientComponent.executeWithRetries(TaskClientResource.class, (c) -> c.createEntity(newTask));
          clientComponent.executeWithRetries(JobClientResource.class, (c) -> c.setJobConfig(taskResource.getSimpleName(), newJobConfig));
          log.info("Created task {} for managing partitions for {} to run every {} minutes.",
              taskResource.getSimpleName(), feature.collectionId, feature.scheduleIntervalMinutes);
        } else {
          clientComponent.executeWithRetries(TaskClientResource.class, (c) -> c.updateEntity(taskId, IfMatchHeader.DEFAULT, newTask));
          clientComponent.executeWithRetries(JobClientResource.class, (c) -> c.setJobConfig(taskResource.getSimpleName(), newJobConfig));
          log.info("Updated task {} for managing partitions for {} to run every {} minutes.",
              taskResource.getSimpleName(), feature.collectionId, feature.scheduleIntervalMinutes);
        }
      } catch (RESTError re) {
        // Errors are logged here instead of thrown, so a failed task setup does not fail the
        // feature callback.
        log.error("Had an error when setting up the task for partition management of "+feature.collectionId, re);
      }
    }
  }

  @DELETE
  @Path("{partition}")
  public void deletePartition(@PathParam("collection") String collectionId, @PathParam("partition") String partitionId) throws RESTError {
    DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
    try {
      das.deletePartition(partitionId);
    } catch (Exception e) {
      // Failures from the strategy's delete are reported as a 500 with the exception's message.
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e.getMessage(), e);
    }
  }

  @GET
  @Path("_schema")
  @Produces(MediaType.APPLICATION_JSON)
  public ObjectType getSchema(@PathParam("collection") String collectionId) throws RESTError {
    DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
    // The time-based feature schema is returned only when the collection's strategy is time-based;
    // any other strategy gets the generic Feature schema.
    if (das instanceof PartitionByTimeAssignmentStrategy) {
      return SchemaGenerator.processObject(PartitionByTimeFeature.class);
    } else {
      return SchemaGenerator.processObject(Feature.class);
    }
  }

  @POST
  @Path("_scheduledCallback")
  public void scheduledCallback(@PathParam("collection") String collectionId) throws RESTError {
    DocumentAssignmentStrategy das = null;
    try {
      // A failed lookup leaves das null, and the IllegalArgumentException case is logged only as a
      // warning.
      das = searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
    } catch (IllegalArgumentException iae) {
      log.warn(iae.getMessage());
    } catch (Exception exc) {
      log.error(exc.getMessage(), exc);
    }

    // When no strategy was found, maintenance is skipped, and both lookup and maintenance failures
    // are only logged, so the scheduled caller always gets a normal return.
    if (das != null) {
      try {
        das.doScheduledMaintenanceOnPartitions();
      } catch (Exception exc) {
        log.warn("Scheduled maintenance on partitions for {} failed due to: {}", collectionId, exc);
      }
    }
  }
}
