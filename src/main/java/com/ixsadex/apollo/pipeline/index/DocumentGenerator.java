/*
 * Base for generator stages whose messages are PipelineDocument objects. It fixes the message
 * type, reports it from getMessageClass, and leaves the config type C to subclasses.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.AbstractGenerator;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;

public abstract class DocumentGenerator<C extends StageConfig> extends
    AbstractGenerator<PipelineDocument, C> {

  protected DocumentGenerator(StageAssistFactoryParams params) {
    super(params);
  }

  public Class<PipelineDocument> getMessageClass() {
    return PipelineDocument.class;
  }
}
