/*
 * Looks up a collection's Solr schema as an Optional, with the default implementation bound
 * through Guice's ImplementedBy. A schema holds the explicit fields, the unique key, a schemaless
 * flag and the dynamic-field patterns. The patterns are sorted by literal token length, longest
 * first, so a caller scanning them in order meets the most specific pattern first.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.google.inject.ImplementedBy;
import com.ixsadex.apollo.solr.client.models.SolrField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@ImplementedBy(ZkAwareCachingSolrSchemaLoader.class)
public interface SolrSchemaLoader {

  Optional<SolrSchema> getSchemaForCollection(String collectionName);

  class SolrSchema {
    public final boolean isSchemaless;
    public final Map<String, SolrField> fields;
    public final List<SolrDynField> dynFields;
    public final String uniqueKey;

    public SolrSchema(boolean isSchemaless, Map<String, SolrField> fields, List<SolrDynField> dynFields, String uniqueKey) {
      this.isSchemaless = isSchemaless;
      this.fields = fields;
      this.uniqueKey = uniqueKey;
      // The list is copied so that sorting doesn't reorder the caller's list; the fields map is
      // not copied.
      this.dynFields = new ArrayList<>(dynFields);
      Collections.sort(this.dynFields);
    }
  }

  class SolrDynField extends SolrField implements Comparable<SolrDynField> {
    final boolean ending;
    final String token;

    /**
     * Only a single leading or trailing wildcard is accepted, and a trailing one is checked first.
     * A lone "*" therefore becomes a prefix pattern with an empty token, which matches every
     * field.
     */
    SolrDynField(SolrField sf) throws Exception {
      super(sf.name, sf.type, sf.indexed, sf.stored, sf.multiValued);
      this.omitNorms = sf.omitNorms;
      this.required = sf.required;
      this.termOffsets = sf.termOffsets;
      this.termPositions = sf.termPositions;
      this.termVectors = sf.termVectors;

      if (name.endsWith("*")) {
        this.ending = true;
        this.token = name.substring(0, name.length() - 1);
      } else if (name.startsWith("*")) {
        this.ending = false;
        this.token = name.substring(1);
      } else {
        throw new IllegalArgumentException("invalid dynamic field pattern '"+name+"'");
      }
    }

    public boolean matches(String field) {
      if (this.ending) {
        return field.startsWith(this.token);
      } else {
        return field.endsWith(this.token);
      }
    }

    @Override
    public int compareTo(SolrDynField o) {
      // Sorts descending by token length. For example, "attr_*" (token length 5) sorts before
      // "*_s" (length 2). The subtraction can't overflow because lengths are non-negative.
      return o.token.length() - token.length();
    }
  }

}
