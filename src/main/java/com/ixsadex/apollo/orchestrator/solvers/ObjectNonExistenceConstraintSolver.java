/*
 * Drives a remote Fusion object toward not existing, through a typed client resource picked by the
 * target resource's type. getState probes the object with a read request: a success means it still
 * exists (UNSATISFIED), a 404 means it is gone (SATISFIED), and any other failure is ERROR.
 * trySolve always calls getState first and sends a delete only when the object was found, so a
 * missing object is never deleted again. Per-type helpers each pair a client resource class with
 * one lookup or delete call, and all of them go through the generic getState and ensure methods. A
 * fresh FusionClient is taken from the provider on every request.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.AppkitClientResource;
import com.ixsadex.apollo.client.resources.BlobClientResource;
import com.ixsadex.apollo.client.resources.CollectionClientResource;
import com.ixsadex.apollo.client.resources.ConnectorsClientResource;
import com.ixsadex.apollo.client.resources.CustomRuleTypeCRUDClientResource;
import com.ixsadex.apollo.client.resources.ExperimentClientResource;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource;
import com.ixsadex.apollo.client.resources.IndexProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.ObjectGroupClientResource;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.resources.QueryPipelineClientResource;
import com.ixsadex.apollo.client.resources.QueryProfileCRUDClientResource;
import com.ixsadex.apollo.client.resources.SparkClientResource;
import com.ixsadex.apollo.client.resources.TaskClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintQueryParamHelper;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.ObjectNonExistenceConstraint;
import com.ixsadex.apollo.rest.IfMatchHeader;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.core.Response;

/**
 * Solver for ObjectNonExistenceConstraint covering fourteen resource types; any other type gives
 * ERROR from both getState and trySolve.
 */
public class ObjectNonExistenceConstraintSolver implements Solver<ObjectNonExistenceConstraint> {

  /**
   * Read through get() on every lookup and delete, so no client instance is kept across calls.
   */
  private final Provider<FusionClient> fusionClientProvider;

  private final ObjectMapper objectMapper;

  /**
   * Namespaces passed to ConstraintQueryParamHelper to read the boolean flags that shape
   * collection and datasource deletes.
   */
  private static final String COLLECTION_NAMESPACE = "collection";
  private static final String DATASOURCE_NAMESPACE = "datasource";

  /**
   * Dependencies come from the injector; the constructor only stores them.
   */
  @Inject
  ObjectNonExistenceConstraintSolver(Provider<FusionClient> fusionClientProvider, ObjectMapper objectMapper) {
    this.fusionClientProvider = fusionClientProvider;
    this.objectMapper = objectMapper;
  }

  /**
   * Reports the constraint class this solver accepts.
   */
  @Override
  public Class<ObjectNonExistenceConstraint> getConstraintType() {
    return ObjectNonExistenceConstraint.class;
  }

  @Override
  public ConstraintState trySolve(ObjectNonExistenceConstraint constraint) {
    // Checking first means a lookup that fails with anything but 404 returns ERROR without a
    // delete, and an already missing object returns SATISFIED with no write at all.
    ConstraintState currentState = getState(constraint);
    if(currentState.equals(ConstraintState.UNSATISFIED)) {
      // Each case sends exactly one delete request, and the result comes from that response alone;
      // the object is not looked up again after the delete.
      switch (constraint.getTargetResource().getType()) {
        case COLLECTION:
          return ensureCollection(constraint);
        case PARSER:
          return ensureParser(constraint);
        case INDEX_PIPELINE:
          return ensureIndexPipeline(constraint);
        case INDEX_PROFILE:
          return ensureIndexProfile(constraint);
        case QUERY_PIPELINE:
          return ensureQueryPipeline(constraint);
        case QUERY_PROFILE:
          return ensureQueryProfile(constraint);
        case DATASOURCE:
          return ensureDataSource(constraint);
        case SPARK_JOB:
          return ensureSparkJob(constraint);
        case EXPERIMENT:
          return ensureExperiment(constraint);
        case CUSTOM_RULE_TYPE:
          return ensureCustomRuleType(constraint);
        case GROUP:
          return ensureGroup(constraint);
        case TASK:
          return ensureTask(constraint);
        case APPKIT_APP:
          return ensureAppkitApp(constraint);
        case BLOB:
          return ensureBlob(constraint);
        default:
          return ConstraintState.ERROR;
      }
    }
    // Reached only when the object is already absent (SATISFIED) or the lookup failed (ERROR).
    return currentState;
  }

  @Override
  public ConstraintState getState(ObjectNonExistenceConstraint constraint) {
    // Same type-to-helper mapping as trySolve, but these helpers only read and never change the
    // server.
    switch (constraint.getTargetResource().getType()) {
      case COLLECTION:
        return getCollectionState(constraint);
      case PARSER:
        return getParserState(constraint);
      case INDEX_PIPELINE:
        return getIndexPipelineState(constraint);
      case INDEX_PROFILE:
        return getIndexProfileState(constraint);
      case QUERY_PIPELINE:
        return getQueryPipelineState(constraint);
      case QUERY_PROFILE:
        return getQueryProfileState(constraint);
      case DATASOURCE:
        return getDataSourceState(constraint);
      case SPARK_JOB:
        return getSparkJobState(constraint);
      case EXPERIMENT:
        return getExperimentState(constraint);
      case CUSTOM_RULE_TYPE:
        return getCustomRuleTypeState(constraint);
      case GROUP:
        return getGroupState(constraint);
      case TASK:
        return getTaskState(constraint);
      case APPKIT_APP:
        return getAppkitAppState(constraint);
      case BLOB:
        return getBlobState(constraint);
      default:
        return ConstraintState.ERROR;
    }
  }

  /**
   * Existence of a blob is judged from its metadata lookup, so a 404 on the metadata counts as the
   * blob being gone.
   */
  private ConstraintState getBlobState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.BLOB,
        BlobClientResource.class, resource -> resource.getBlobMetadata(constraint.getTargetResource().getId()));
  }


  private ConstraintState getCollectionState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.COLLECTION,
        CollectionClientResource.class, resource -> resource.getCollection(constraint.getTargetResource().getId()));
  }

  private ConstraintState getParserState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.PARSER,
        ParserClientResource.class, resource -> resource.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getIndexPipelineState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.INDEX_PIPELINE,
        IndexPipelineClientResource.class, resource -> resource.getPipeline(constraint.getTargetResource().getId()));
  }

  private ConstraintState getIndexProfileState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.INDEX_PROFILE,
        IndexProfileCRUDClientResource.class, resource -> resource.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getQueryPipelineState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.QUERY_PIPELINE,
        QueryPipelineClientResource.class, resource -> resource.getPipeline(constraint.getTargetResource().getId()));
  }

  private ConstraintState getQueryProfileState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.QUERY_PROFILE,
        QueryProfileCRUDClientResource.class, resource -> resource.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getDataSourceState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.DATASOURCE,
        ConnectorsClientResource.class, resource -> resource.getDataSource(constraint.getTargetResource().getId()));
  }

  private ConstraintState getSparkJobState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.SPARK_JOB,
        SparkClientResource.class, resource -> resource.getConfiguration(constraint.getTargetResource().getId()));
  }

  private ConstraintState getExperimentState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.EXPERIMENT,
        ExperimentClientResource.class, resource -> resource.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getCustomRuleTypeState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.CUSTOM_RULE_TYPE,
        CustomRuleTypeCRUDClientResource.class, resource -> resource.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getGroupState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.GROUP,
        ObjectGroupClientResource.class, resource -> resource.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getTaskState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.TASK,
        TaskClientResource.class, resource -> resource.getEntity(constraint.getTargetResource().getId()));
  }

  private ConstraintState getAppkitAppState(ObjectNonExistenceConstraint constraint) {
    return getState(constraint, FusionResourceType.APPKIT_APP,
        AppkitClientResource.class, resource -> resource.getEntity(constraint.getTargetResource().getId()));
  }

  /**
   * Generic lookup used by every get*State helper: R is the client resource class and T the value
   * the lookup returns, which is thrown away here, since only the response status matters.
   */
  private <R, T> ConstraintState getState(ObjectNonExistenceConstraint constraint,
      FusionResourceType expectedType, Class<R> resourceClass, FusionTarget.RequestCallable<R, T> requestCallable) {
    FusionResource targetResource = constraint.getTargetResource();
    // Fails with IllegalArgumentException when the helper's expected type differs from the
    // target's type; reaching a helper through the switch always passes the matching type.
    Preconditions.checkArgument(targetResource.getType().equals(expectedType),
        "Expected " + expectedType.getPrettyName() + " resource, but found " + targetResource.getType());
    // Unlike ensure, the constraint's query params are not added to this lookup, so the read
    // request goes out without them.
    FusionValueResponse<T> resp = fusionClientProvider.get().target(resourceClass).get(requestCallable);
    return checkResponseToState(resp);
  }

  /**
   * Maps a lookup result to non-existence: found is UNSATISFIED, 404 is SATISFIED, and any other
   * failure status, for example 403 or 500, is ERROR.
   */
  private ConstraintState checkResponseToState(FusionValueResponse<?> response) {
    if (response.isSuccessful()) {
      return ConstraintState.UNSATISFIED;
    } else {
      if (response.getStatus().equals(Response.Status.NOT_FOUND)) {
        return ConstraintState.SATISFIED;
      }
      return ConstraintState.ERROR;
    }
  }

  /**
   * Each flag defaults to true when the collection namespace does not set it; a constraint that
   * sets only "purge" to false still deletes from Solr and deletes pipelines, but asks for no
   * purge.
   */
  private ConstraintState ensureCollection(ObjectNonExistenceConstraint constraint) {
    boolean deleteFromSolr = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, COLLECTION_NAMESPACE,
        "solr", true);
    boolean purge = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, COLLECTION_NAMESPACE,
        "purge", true);
    boolean deletePipelines = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, COLLECTION_NAMESPACE,
        "pipelines", true);
    // The outer lambda takes the id that ensure reads from the target, and the inner one performs
    // the delete on the client resource.
    return ensure(constraint, CollectionClientResource.class, id -> resource -> {
      resource.deleteCollection(id, deleteFromSolr, purge, deletePipelines, IfMatchHeader.DEFAULT);
    });
  }

  private ConstraintState ensureParser(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, ParserClientResource.class,
        id -> resource -> resource.deleteEntity(id, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureIndexPipeline(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, IndexPipelineClientResource.class,
        id -> resource -> resource.deletePipeline(id, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureIndexProfile(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, IndexProfileCRUDClientResource.class,
        id -> resource -> resource.deleteEntity(id, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureQueryPipeline(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, QueryPipelineClientResource.class,
        id -> resource -> resource.deletePipeline(id, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureQueryProfile(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, QueryProfileCRUDClientResource.class,
        id -> resource -> resource.deleteEntity(id, IfMatchHeader.DEFAULT));
  }

  /**
   * Both flags default to true, so by default the datasource removal is forced and also removes
   * its output unless the datasource namespace turns either off.
   */
  private ConstraintState ensureDataSource(ObjectNonExistenceConstraint constraint) {
    boolean force = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, DATASOURCE_NAMESPACE, "force",
        true);
    boolean removeOutput = ConstraintQueryParamHelper.getQueryParamBooleanValue(constraint, DATASOURCE_NAMESPACE,
        "remove_output", true);
    return ensure(constraint, ConnectorsClientResource.class,
        id -> resource -> resource.removeDataSource(id, force, removeOutput));
  }

  /**
   * The Spark job is removed by deleting its configuration, the same object getSparkJobState looks
   * up.
   */
  private ConstraintState ensureSparkJob(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, SparkClientResource.class,
        id -> resource -> resource.deleteConfiguration(id));
  }

  private ConstraintState ensureExperiment(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, ExperimentClientResource.class,
        id -> resource -> resource.deleteEntity(id, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureCustomRuleType(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, CustomRuleTypeCRUDClientResource.class,
        id -> resource -> resource.deleteEntity(id, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureGroup(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, ObjectGroupClientResource.class,
        id -> resource -> resource.deleteEntity(id, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureTask(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, TaskClientResource.class,
        id -> resource -> resource.deleteEntity(id, IfMatchHeader.DEFAULT));
  }

  private ConstraintState ensureAppkitApp(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, AppkitClientResource.class,
        id -> resource -> resource.deleteEntity(id, IfMatchHeader.DEFAULT));
  }

  /**
   * Blobs use their own If-Match default and pass true as the third argument of deleteFile, unlike
   * the other entity deletes.
   */
  private ConstraintState ensureBlob(ObjectNonExistenceConstraint constraint) {
    return ensure(constraint, BlobClientResource.class,
        id -> resource -> resource.deleteFile(id, IfMatchHeader.BLOB_DEFAULT, true));
  }

  /**
   * Unlike getState, the target type is not checked against the resource class here; the calling
   * ensure* helper chooses the class.
   */
  private <R, T> ConstraintState ensure(ObjectNonExistenceConstraint constraint,
      Class<R> resourceClass, DeleteObjectFunction<R> deleteObjectFunction) {
    String id = constraint.getTargetResource().getId();
    FusionTarget<R> target = fusionClientProvider.get().target(resourceClass);
    // All of the constraint's query params are attached to the delete request, including any that
    // were already read as flags for the collection or datasource delete.
    constraint.getQueryParams().forEach(qp -> target.queryParam(qp.getParam(), qp.getValue()));
    // The id is bound first, giving the runnable that the target then runs against the client
    // resource.
    FusionResponse resp = target.run(deleteObjectFunction.apply(id));
    return ensureResponseToState(resp);
  }

  /**
   * Maps a delete result to non-existence: a success or a 404 both count as SATISFIED, so an
   * object removed by someone else between the check and the delete still satisfies the
   * constraint; any other failure is ERROR.
   */
  private ConstraintState ensureResponseToState(FusionResponse response) {
    if (response.isSuccessful()) {
      return ConstraintState.SATISFIED;
    } else {
      if (response.getStatus().equals(Response.Status.NOT_FOUND)) {
        return ConstraintState.SATISFIED;
      }
      return ConstraintState.ERROR;
    }
  }

  /**
   * Turns an object id into a read request on resource R that yields a value of type T.
   */
  @FunctionalInterface
  interface GetObjectFunction<R, T> {

    FusionTarget.RequestCallable<R, T> apply(String id);
  }

  /**
   * Turns an object id into a delete request on resource R; ensure applies it to the target's id,
   * so each ensure* helper only has to describe the call itself.
   */
  @FunctionalInterface
  interface DeleteObjectFunction<R> {

    FusionTarget.RequestRunnable<R> apply(String id);
  }
}
