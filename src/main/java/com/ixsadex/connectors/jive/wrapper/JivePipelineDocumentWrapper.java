package com.ixsadex.connectors.jive.wrapper;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.List;

/**
 * A Jive content item turned into a document, the documents of its attachments, or the error
 * that kept the document from being built (document then null).
 */
public class JivePipelineDocumentWrapper {
  public PipelineDocument document;
  public List<PipelineDocument> attachments;
  public Throwable throwable;
}
