/*
 * Each constant carries the exact Solr field name it is stored under, which differs from the
 * constant's name (CANONICAL_FORM is "canonical_form_s"), so use getFieldName.
 */
package com.ixsadex.apollo.autocomplete.impl;

/**
 * Fields of the autocomplete collection's documents.
 */
public enum AutocompleteSolrFields {
  CANONICAL_FORM("canonical_form_s"),
  CANONICAL_TYPE("canonical_type_s"),
  CANONICAL_LABEL("canonical_label_t"),
  SURFACE_FORM("surface_form_s"),
  SURFACE_PRIORITY("surface_priority_l"),
  AUTOCOMPLETE("autocomplete"),
  AUTOCOMPLETE_TITLE("autocomplete_title");

  private final String fieldName;

  AutocompleteSolrFields(String fieldName) {
    this.fieldName = fieldName;
  }

  public String getFieldName() {
    return fieldName;
  }
}
