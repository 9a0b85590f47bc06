/*
 * Simplifies stages that map one document to at most one document. Subclasses implement the
 * two-argument process, and the final three-argument version forwards a non-null result to the
 * output.
 */
package com.ixsadex.apollo.pipeline.index;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageAssistFactoryParams;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.StageOutput;

public abstract class SimpleIndexStage<C extends StageConfig> extends IndexStage<C> {

  protected SimpleIndexStage(StageAssistFactoryParams params) {
    super(params);
  }

  /**
   * Returning null drops the document, and nothing is sent downstream.
   */
  public abstract PipelineDocument process(PipelineDocument message, Context context) throws Exception;

  /**
   * Final, so subclasses cannot skip the null check. The context that came in is passed on with
   * the output.
   */
  @Override
  public final void process(PipelineDocument message, Context context, StageOutput<PipelineDocument> output) throws Exception {
    PipelineDocument out = process(message, context);

    if (out != null) {
      output.send(out, context);
    }
  }

}
