/*
 * Stage config for regex replacement, registered under "regex-replacement"; its rules are
 * RegexReplacementRule objects.
 */
package com.ixsadex.apollo.pipeline.index.config.extract;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

@JsonTypeName(value = RegexReplacementConfig.TYPE)
@Schema(type = RegexReplacementConfig.TYPE,
  title = "Regex Field Replacement",
  description = "This stage allows you to replace text using regular expressions",
  category = "Field Transformation",
  categoryPriority = 6)
public class RegexReplacementConfig extends RegexConfig<RegexReplacementRule> {

  private static final long serialVersionUID = -4224606538624959480L;

  /**
   * Serves as both the JSON type id and the schema type.
   */
  public static final String TYPE = "regex-replacement";

  /**
   * Optional in the schema, so omitting it leaves the stage with no rules.
   */
  @SchemaProperty(title = "Regex Rules")
  private final List<RegexReplacementRule> rules;

  /**
   * A null rules list becomes an empty list. Otherwise an unmodifiable view over the caller's list
   * is kept, so changes the caller makes to that list still show through getRules.
   */
  @JsonCreator
  public RegexReplacementConfig(@JsonProperty("id") String id, @JsonProperty("rules") List<RegexReplacementRule> rules) {
    super(id);
    if(rules != null) {
      this.rules = Collections.unmodifiableList(rules);
    } else {
      this.rules = Collections.emptyList();
    }
  }

  @Override
  @JsonProperty("rules")
  public List<RegexReplacementRule> getRules() {
    return rules;
  }
}
