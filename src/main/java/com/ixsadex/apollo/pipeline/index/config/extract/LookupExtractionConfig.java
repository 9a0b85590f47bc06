/*
 * Stage config for gazetteer lookup extraction, registered for polymorphic JSON under the type
 * name "lookup-extractor" and carrying a list of LookupExtractionRule objects.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

@JsonTypeName(value = LookupExtractionConfig.TYPE)
@Schema(type = LookupExtractionConfig.TYPE,
  title = "Gazetteer Lookup Extraction",
  description = "This stage allows you to extract entities using pre-defined gazetteers",
  category = "Natural Language Processing",
  categoryPriority = 5)
public class LookupExtractionConfig extends ExtractionStageConfig<LookupExtractionRule> {

  private static final long serialVersionUID = 2438215980909894897L;

  /**
   * Used both as the JSON type id and as the schema type.
   */
  public static final String TYPE = "lookup-extractor";

  @SchemaProperty(title = "Extraction Rules")
  private final List<LookupExtractionRule> rules;

  /**
   * A null rules list becomes an empty list, so getRules never returns null. Otherwise the
   * caller's list is wrapped in an unmodifiable view, not copied, so later changes to that list
   * remain visible.
   */
  @JsonCreator
  public LookupExtractionConfig(@JsonProperty("id") String id, @JsonProperty("rules") List<LookupExtractionRule> rules) {
    super(id);
    if(rules != null) {
      this.rules = Collections.unmodifiableList(rules);
    } else {
      this.rules = Collections.emptyList();
    }
  }

  @Override
  @JsonProperty("rules")
  public List<LookupExtractionRule> getRules() {
    return rules;
  }
}
