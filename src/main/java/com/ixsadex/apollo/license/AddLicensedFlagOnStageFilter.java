/*
 * Adds a boolean "licensed" entry to the stage configurations in pipeline and stage responses,
 * after the resource has produced its entity. filter decides from the request path whether the
 * response applies and passes the entity on. doAddLicensedFlagOnResponse unwraps lists and
 * pipelines down to individual stages. doAddLicensedFlagOnStage asks the license component only
 * for stages that declare a required capability.
 */
package com.ixsadex.apollo.license;

import com.ixsadex.apollo.component.LicenseComponent;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.pipeline.StageConfig;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

/**
 * Filter of pipeline and stage responses that adds a "licensed" flag to each stage
 */
@Provider
public class AddLicensedFlagOnStageFilter implements ContainerResponseFilter {
  /**
   * These fragments are matched with contains, so any path holding one anywhere, including
   * sub-paths of these resources, is processed.
   */
  private static final String QP_PATH = "query-pipelines";
  private static final String QSI_PATH = "query-stages/instances";
  private static final String IP_PATH = "index-pipelines";
  private static final String ISI_PATH = "index-stages/instances";

  private final LicenseComponent licenseComponent;

  @Inject
  public AddLicensedFlagOnStageFilter(LicenseComponent licenseComponent) {
    this.licenseComponent = licenseComponent;
  }

  @Override
  public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) throws IOException {

    // Responses without an entity are left alone, since there is nothing to annotate.
    if (requestContext == null || responseContext == null || !responseContext.hasEntity()) {
      return;
    }

    // A missing UriInfo yields a null path, which the check below treats as not matching.
    String path = requestContext.getUriInfo() != null ? requestContext.getUriInfo().getPath() : null;

    if (path != null && (path.contains(QP_PATH) || path.contains(IP_PATH)
        || path.contains(QSI_PATH) || path.contains(ISI_PATH))) {
      doAddLicensedFlagOnResponse(responseContext.getEntity());
    }
  }

  /**
   * Only the first element decides how a list is handled. For example, a list starting with a
   * PipelineDefinition is processed pipeline by pipeline. Lists of any other type, and other
   * entities, pass through unchanged.
   */
  protected void doAddLicensedFlagOnResponse(Object responseEntity) {
    if (responseEntity instanceof List) {
      List entityList = (List) responseEntity;

      // might have [{PDef},{PDef},...], [{StageConfig},{StageConfig},..], or empty list
      if (entityList.isEmpty()) {
        return;
      }

      // have non-empty list
      if (entityList.get(0) instanceof PipelineDefinition) {
        // process for each PipelineDefinition in the list
        for (Object pipelineDefinition : entityList) {
          doAddLicensedFlagOnPipelineStages((PipelineDefinition) pipelineDefinition);
        }
      } else if (entityList.get(0) instanceof StageConfig) {
        for (Object stageConfig : entityList) {
          doAddLicensedFlagOnStage((StageConfig) stageConfig);
        }
      }
    } else if (responseEntity instanceof PipelineDefinition) {
      doAddLicensedFlagOnPipelineStages((PipelineDefinition) responseEntity);
    } else if (responseEntity instanceof StageConfig) {
      doAddLicensedFlagOnStage((StageConfig) responseEntity);
    }
  }

  // add licensed flag for each stage in the pipeline
  protected void doAddLicensedFlagOnPipelineStages(PipelineDefinition pipelineDef) {
    // Every stage in the pipeline's stage list gets the flag.
    List<StageConfig> stages = pipelineDef.getStageConfigurations();
    for (StageConfig stageConfig : stages) {
      doAddLicensedFlagOnStage(stageConfig);
    }
  }

  protected void doAddLicensedFlagOnStage(StageConfig stageConfig) {
    // Stages that do not implement RequiresLicensedCapability are reported as licensed.
    boolean isLicensed = true;
    // if the stage requires a licensed capability, check whether that capability is licensed
    if (stageConfig instanceof RequiresLicensedCapability) {
      String capability = ((RequiresLicensedCapability) stageConfig).getRequiredLicensedCapability();
      isLicensed = licenseComponent.isCapabilityLicensed(capability);
    }

    // The result is written into the stage's additional properties under the key "licensed", for
    // example false when the license component rejects the required capability.
    stageConfig.getAdditionalProperties().put("licensed", isLicensed);
  }
}
