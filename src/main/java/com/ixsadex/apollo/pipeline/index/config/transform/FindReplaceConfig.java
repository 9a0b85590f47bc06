/*
 * Holds the settings of a find-and-replace stage in two lists. One holds rules whose search terms
 * come from a blob list; the other holds rules that give their find and replace strings inline.
 * Jackson builds it through the constructor, which turns a missing list into an empty one. So both
 * getters always return a non-null list that cannot be changed through this config.
 */
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

import java.util.Collections;
import java.util.List;

/**
 * Find and replace strings.
 */
@JsonTypeName(FindReplaceConfig.TYPE)
@Schema(
    type = FindReplaceConfig.TYPE,
    title = "Find and Replace",
    description = "Find strings from a list and replace them",
    category = "Field Transformation",
    categoryPriority = 6
)
public class FindReplaceConfig extends StageConfig {
  private static final long serialVersionUID = 4705808523166390958L;

  public static final String TYPE = "find-replace";

  @SchemaProperty(
    name = "findListReplaceRules",
    title = "Find List Replace rules"
  )
  private final List<FindListReplaceRule> findListReplaceRules;

  @SchemaProperty(
          name = "findReplaceRules",
          title = "Find replace rules"
  )
  private final List<FindReplaceRule> findReplaceRules;

    @JsonCreator
    public FindReplaceConfig(@JsonProperty("id") final String id,
                             @JsonProperty("findListReplaceRules") List<FindListReplaceRule> findListReplaceRules,
                             @JsonProperty("findReplaceRules") List<FindReplaceRule> findReplaceRules) {
        super(id);
        // A non-null list is wrapped, not copied, so later edits to the list passed in remain
        // visible; a null list becomes the immutable empty list.
        if (findListReplaceRules != null) {
            this.findListReplaceRules = Collections.unmodifiableList(findListReplaceRules);
        } else {
            this.findListReplaceRules = Collections.emptyList();
        }

        if (findReplaceRules != null) {
          this.findReplaceRules = Collections.unmodifiableList(findReplaceRules);
        } else {
          this.findReplaceRules = Collections.emptyList();
        }
    }

  @JsonProperty("findListReplaceRules")
  public List<FindListReplaceRule> getFindListReplaceRules() {
    return findListReplaceRules;
  }

  /**
   * Either list may be empty, since nothing here requires at least one rule.
   */
  @JsonProperty("findReplaceRules")
  public List<FindReplaceRule> getFindReplaceRules() {
    return findReplaceRules;
  }
}
