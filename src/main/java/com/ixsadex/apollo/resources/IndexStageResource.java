/*
 * Serves index stage configurations through AbstractStageResource and adds two endpoints of its
 * own. One reports the Dropwizard metrics registered for a stage type, filtered by metric name
 * prefix. The other loads a stored stage instance, checks that its type is one the stage factory
 * knows and that its configuration is valid, and then runs it over the posted documents with a
 * context that carries only the collection id. Stage types, storage, links and the entity adaptor
 * are all fixed in the constructor and used by the parent class.
 */
package com.ixsadex.apollo.resources;

import com.codahale.metrics.Metric;
import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.ixsadex.apollo.client.resources.IndexStageClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.PipelineErrors;
import com.ixsadex.apollo.pipeline.PipelineManager;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageFactory;
import com.ixsadex.apollo.pipeline.impl.DefaultContext;
import com.ixsadex.apollo.pipeline.index.api.IndexStageConfigReadWriteStore;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Resource for index stage instances and their metrics
 */
@ServiceName("index-stages")
@Path("/index-stages")
public class IndexStageResource extends AbstractStageResource<PipelineDocument> implements IndexStageClientResource {
  /**
   * Shared metric registry scanned by getStageMetrics on every call.
   */
  final private MetricRegistry registry;

  @Inject
  public IndexStageResource(final ServiceInstanceFactory serviceFactory,
                            final ObjectMapper mapper,
                            final StageFactory<PipelineDocument> stageFactory,
                            final MetricRegistry registry,
                            final IndexStageConfigReadWriteStore stageConfigRegistry,
                            final PipelineManager<PipelineDocument> pipelineManager,
                            final ConfigurationComponent configurationComponent,
                            LinkManager linkManager) {
    // The stage config store is passed as a raw ItemReadWriteStore, and the known stage types are
    // read once from the factory when the resource is built.
    super(pipelineManager,
            mapper,
            (ItemReadWriteStore) stageConfigRegistry,
            stageFactory,
            serviceFactory,
            stageFactory.getStageTypes(), FusionResourceType.INDEX_STAGE,
            IndexStageEntityAdaptor::new,
            configurationComponent, linkManager);
    this.registry = registry;
  }

  /**
   * Metrics for all stages by type
   */
  @GET
  @Path("{type}/metrics")
  @ApiOperation("Get metrics about the specified stage")
  @Produces("application/json")
  public Map<String, Metric> getStageMetrics(final @ApiParam(value = "The stage type")
  @PathParam("type") String type) throws RESTError {
    // A TreeMap, so the returned metrics come back sorted by name.
    final Map<String, Metric> metrics = new TreeMap<>();

    // MetricRegistry.name joins its parts with dots, so for type "t" this is "stages.index.t" and
    // the excluded prefix is "stages.index.t.stage".
    final String prefix = MetricRegistry.name("stages", new String[] { "index", type });
    final String negativePrefix = MetricRegistry.name("stages", new String[] { "index", type, "stage" });

    // A name is kept if it equals the prefix or continues it after a dot, and is dropped if it
    // starts with the excluded prefix. For type "t": "stages.index.t.count" is kept,
    // "stages.index.tx" is dropped (no dot boundary), and "stages.index.t.stage.a" and
    // "stages.index.t.stageX" are both dropped.
    for (Map.Entry<String, Metric> entry : registry.getMetrics().entrySet()) {
      if ((entry.getKey().equals(prefix) || entry.getKey().startsWith(prefix + "."))
          && !entry.getKey().startsWith(negativePrefix)) {
        metrics.put(entry.getKey(), entry.getValue());
      }
    }
    return metrics;
  }

  /**
   * Runs a stored stage instance once over the posted documents for the collection in the path and
   * returns what the stage produces.
   */
  @POST
  @Path("instances/{id}/{collection}/test")
  @Consumes({ "application/vnd.ixsadex-document", "application/json", "application/*", "text/*" })
  @Produces({ "application/vnd.ixsadex-document", "application/json" })
  public Iterable<PipelineDocument> testStage(final @PathParam(value = "id") String id, final @PathParam("collection") String collectionId,
      final Iterable<PipelineDocument> docs)
          throws RESTError, IOException {

    // TODO check auth on the collection
    // TODO check length of input
    // TODO timeout processing if it takes too long

    // load the stage config from storage before running the stage
    StageConfig stageConfig = getStageInstance(id);
    // stageTypes comes from the stage factory at construction, so a stored config whose type the
    // factory no longer offers is rejected with NOT_FOUND before it is run.
    if (!stageTypes.contains(stageConfig.getType())) {
      throw new RESTError(Response.Status.NOT_FOUND, PipelineErrors.UnknownStageType, "Unknown stage type: " + stageConfig.getType());
    }

    // Checks the stored configuration before any document reaches the stage.
    validateStage(stageConfig);

    // A fresh context per request with only "collection" set; the posted documents are copied into
    // a list before the parent runs the stage.
    final Context context = DefaultContext.newContext();
    context.put("collection", collectionId);

    // call the stage with the given ID and doc
    return super.testStage(stageConfig, Lists.newArrayList(docs), context);
  }
}
