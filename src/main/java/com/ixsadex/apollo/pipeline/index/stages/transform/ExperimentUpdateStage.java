/*
 * Index stage that sends each document's fields as a variant update to an experiment through the
 * client's experiment resource, starting the experiment job first if it has no status. The
 * experiment id comes from a configurable field or a configured default; the variant comes from a
 * configurable field with no default. Every failure path except a REST error during the job check
 * goes through handleError, which logs the error, marks a meter and forwards the document when
 * forwarding is on.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.ixsadex.apollo.aggregation.AggregatableUtils;
import com.ixsadex.apollo.client.resources.ExperimentClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.pipeline.AutoDiscover;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactory;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.pipeline.WithSideEffects;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.ExperimentUpdateConfig;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.node.ObjectNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AutoDiscover(type = "experiment-update", factory = ExperimentUpdateStage.Factory.class)
public class ExperimentUpdateStage extends IndexStage<ExperimentUpdateConfig> implements WithSideEffects {
  private static final Logger LOG = LoggerFactory.getLogger(ExperimentUpdateStage.class);

  private final ObjectMapper mapper;

  private final ClientComponent clientComponent;

  @Inject
  public ExperimentUpdateStage(@Assisted StageAssistFactoryParams params, ClientComponent clientComponent, ObjectMapper mapper) {
    super(params);
    this.mapper = mapper;
    this.clientComponent = clientComponent;
  }

  @Override
  public void process(PipelineDocument entity, Context context, StageOutput<PipelineDocument> output) throws Exception {

    ExperimentUpdateConfig stageConfig = getConfiguration();
    // Field names default to experiment_id and experiment_variant when the config leaves them
    // null.
    String idField = stageConfig.getExperimentIdField() != null ? stageConfig.getExperimentIdField() : "experiment_id";
    String variantField = stageConfig.getExperimentVariantField() != null ? stageConfig.getExperimentVariantField() : "experiment_variant";

    // Any value type is accepted and turned into a string; for example, an Integer 42 becomes
    // "42".
    Object f = entity.getFirstFieldValue(idField);
    String id;
    if (f != null)
      id = String.valueOf(f);
    else
      id = stageConfig.getDefaultExperimentId();

    // Reached only when the field is absent and no default id is configured.
    if (id == null) {
      handleError(entity, context, stageConfig, "missing.experiment.id", output);
      return;
    }

    String variantId = null;
    f = entity.getFirstFieldValue(variantField);
    if (f != null)
      variantId = String.valueOf(f);

    if (variantId == null) {
      handleError(entity, context, stageConfig, "missing.variant.id", output);
      return;
    }

    Map<String, Object> map = AggregatableUtils.toMap(entity, true);
    LOG.info("-sending: " + map);
    // The document's map form becomes a JSON tree, which is the payload of the variant update.
    ObjectNode entityJson = mapper.valueToTree(map);
    // An absent resource is handled like any other failure instead of being thrown.
    Optional<ExperimentClientResource> maybeResource = clientComponent.getResourceClient(ExperimentClientResource.class);
    if (!maybeResource.isPresent()) {
      handleError(entity, context, stageConfig, "experiment.resource.unavailable", output);
      return;
    }
    ExperimentClientResource experimentClientResource = maybeResource.get();
    try {
      Map<String, Object> m = experimentClientResource.getJobStatus(id);
      if (m == null) {
        // Status is checked again while holding the resource's lock, so threads sharing this
        // resource object that all saw no status start the job only once.
        synchronized (experimentClientResource) {
          if (experimentClientResource.getJobStatus(id) == null)
            experimentClientResource.startJob(id);
        }
      }
    } catch (RESTError restError) {
      // RESTError is not an Exception subclass here, so it is wrapped; this propagates out of
      // process, and the document is not forwarded.
      throw new Exception(restError);
    }

    // Both catch clauses are needed because RESTError sits outside Exception; either outcome
    // counts as update.error.
    try {
      experimentClientResource.updateVariant(id, variantId, entityJson, null);
    } catch (Exception e) {
      LOG.warn("Error updating experiment " + id + "/" + variantId, e);
      handleError(entity, context, stageConfig, "update.error", output);
      return;
    } catch (RESTError restError) {
      LOG.warn("Error updating experiment " + id + "/" + variantId + " due to: " + restError);
      handleError(entity, context, stageConfig, "update.error", output);
      return;
    }

    // With forwarding off, documents stop at this stage even on success.
    if (stageConfig.getForward()) {
      output.send(entity, context);
    }

  }

  /**
   * The message doubles as the meter name, so each failure kind is counted separately in the
   * stage's metric registry.
   */
  private void handleError(PipelineDocument entity, Context context, ExperimentUpdateConfig config, String message, StageOutput<PipelineDocument> output) throws Exception {
    LOG.warn(config.getId()+": "+message);
    getMetricRegistry().meter(message).mark();
    if (config.getForward()) {
      output.send(entity, context);
    }
  }

  /**
   * Tells the framework which config class to bind for this stage.
   */
  public Class<ExperimentUpdateConfig> getStageConfigClass() {
    return ExperimentUpdateConfig.class;
  }

  /**
   * Assisted-injection factory named by the AutoDiscover annotation for stage type
   * experiment-update.
   */
  public static interface Factory extends StageAssistFactory<PipelineDocument, ExperimentUpdateStage> {
  }
}
