package com.ixsadex.apollo.component;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.common.SolrInputField;

/**
 * Checks documents bound for Solr. Field names may hold letters, digits, "_", "." and "-"; any other
 * character is unsafe and is replaced by "_".
 */
public class SolrDocumentValidator {

  public static final Pattern UNSAFE_PATTERN = Pattern.compile("[^\\w.\\-]");

  /**
   * Renames the fields whose names hold unsafe characters. Values of a renamed field join any field
   * that already has the safe name. Each rename is added to {@code errors} when it is not null; with
   * {@code rename} false the names are only reported.
   */
  public static void fixUnsafeFieldNames(SolrInputDocument doc, List<ValidationError> errors, boolean rename) {
    for (String name : new ArrayList<>(doc.getFieldNames())) {
      String safe = UNSAFE_PATTERN.matcher(name).replaceAll("_");
      if (safe.equals(name)) {
        continue;
      }
      if (errors != null) {
        errors.add(new ValidationError(name, null, "unsafe field name, " + (rename ? "renamed to " + safe : "not renamed")));
      }
      if (rename) {
        SolrInputField field = doc.removeField(name);
        doc.addField(safe, field.getValue());
      }
    }
  }
}
