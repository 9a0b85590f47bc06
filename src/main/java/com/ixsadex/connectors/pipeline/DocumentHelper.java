package com.ixsadex.connectors.pipeline;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

/**
 * Helpers for building the documents connectors send down the pipeline.
 */
public final class DocumentHelper {

  private DocumentHelper() {
  }

  /**
   * Replaces the field's values with the value and its hints with the given ones (e.g.
   * "type_date", "name_finalized"). A null value leaves the document unchanged.
   */
  public static void setFieldWithHints(PipelineDocument doc, String field, Object value, String... hints) {
    if (value == null) {
      return;
    }
    doc.removeFields(field);
    doc.addField(field, value);
    doc.setHints(field, hints);
  }
}
