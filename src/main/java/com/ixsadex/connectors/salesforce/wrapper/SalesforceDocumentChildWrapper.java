package com.ixsadex.connectors.salesforce.wrapper;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * The document made from a Salesforce record and the documents of the child records returned
 * with it (one per record of each child relationship).
 */
public class SalesforceDocumentChildWrapper {
  public PipelineDocument document;
  public List<PipelineDocument> children = new ArrayList<>();
}
