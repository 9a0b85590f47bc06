/*
 * Specialises the generic assisted stage factory to PipelineDocument, so injection can supply the
 * map of stage assist factories for index stages.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Stage;
import com.ixsadex.apollo.pipeline.StageAssistFactory;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.impl.AssistedStageFactory;

import java.util.Map;

import javax.inject.Inject;

public class AssistedIndexStageFactory extends AssistedStageFactory<PipelineDocument> {

  /**
   * The injected map, keyed by string, goes straight to the superclass.
   */
  @Inject
  public AssistedIndexStageFactory(Map<String, StageAssistFactory<PipelineDocument, ? extends Stage<PipelineDocument, ? extends StageConfig>>> stringStageAssistFactoryMap) {
    super(stringStageAssistFactoryMap);
  }

}
