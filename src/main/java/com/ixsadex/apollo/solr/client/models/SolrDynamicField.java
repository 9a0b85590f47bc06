package com.ixsadex.apollo.solr.client.models;

import com.google.common.base.Function;

/**
 * A dynamic field of a Solr schema: its name is a pattern such as "*_s".
 */
public class SolrDynamicField extends SolrField {

  public static final Function<SolrDynamicField, String> KEY_FUNCTION = new Function<SolrDynamicField, String>() {
    @Override
    public String apply(SolrDynamicField input) {
      return input.name;
    }
  };

  public SolrDynamicField() {
  }

  public SolrDynamicField(String name, String type, Boolean indexed, Boolean stored, Boolean multiValued) {
    super(name, type, indexed, stored, multiValued);
  }

  public SolrDynamicField(SolrField other) {
    super(other);
  }
}
