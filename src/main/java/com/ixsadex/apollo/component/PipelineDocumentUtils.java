package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.common.pipeline.PipelineField;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for pipeline documents.
 */
public class PipelineDocumentUtils {

  private PipelineDocumentUtils() {
  }

  /**
   * Renames every field of the document to prefix + name; a null or empty prefix leaves it as is.
   */
  public static void prefixPipelineDocumentFields(PipelineDocument doc, String prefix) {
    if (prefix == null || prefix.isEmpty()) {
      return;
    }
    List<PipelineField> fields = new ArrayList<>();
    doc.getFields().values().forEach(fields::addAll);
    fields.forEach(field -> doc.removeFields(field.getName()));
    for (PipelineField field : fields) {
      field.setName(prefix + field.getName());
      doc.addField(field);
    }
  }
}
