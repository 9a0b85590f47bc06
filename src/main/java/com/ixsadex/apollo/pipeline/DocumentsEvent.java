/*
 * A PipelineEvent that holds PipelineDocument values and starts with no extra params.
 */
package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

public class DocumentsEvent extends PipelineEvent<PipelineDocument> {
  public DocumentsEvent(Stage stage, Context context, String type) {
    super(stage, context, type, null);
  }
}
