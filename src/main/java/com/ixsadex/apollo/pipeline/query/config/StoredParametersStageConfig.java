/*
 * Configures a stage by two settings: the name of the request parameter whose values select stored
 * parameters, and whether the parameters stored for parent values are added too. The flag is read
 * from JSON as a nullable Boolean and kept as a plain boolean.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations.Schema;
import com.ixsadex.apollo.pipeline.schema.Annotations.SchemaProperty;

/**
 * Adds the query parameters stored for the values of a key parameter of the request.
 */
@JsonTypeName(StoredParametersStageConfig.TYPE)
@Schema(type = StoredParametersStageConfig.TYPE, title = "Stored Parameters",
    description = "Add the query parameters stored for the values of a request parameter", category = "Set Up", categoryPriority = 7)
public class StoredParametersStageConfig extends StageConfig {
  private static final long serialVersionUID = 1L;

  public static final String TYPE = "stored-parameters";

  @SchemaProperty(title = "Key Parameter", description = "The request parameter (or filter query field) whose values select the stored parameters",
      required = true)
  private final String key;

  @SchemaProperty(title = "Inherit Parameters From Parent", description = "Also add the parameters stored for the parents of a value",
      defaultValue = "false")
  private final boolean inheritParamsFromParent;

  @JsonCreator
  public StoredParametersStageConfig(@JsonProperty("id") String id, @JsonProperty("key") String key,
                                     @JsonProperty("inheritParamsFromParent") Boolean inheritParamsFromParent) {
    super(id);
    // The key is stored as given, with no default, so a missing key stays null.
    this.key = key;
    // A missing value and a false value both give false, so only an explicit true turns on
    // inheritance from parents.
    this.inheritParamsFromParent = inheritParamsFromParent != null && inheritParamsFromParent;
  }

  @JsonProperty("key")
  public String getKey() {
    return key;
  }

  @JsonProperty("inheritParamsFromParent")
  public boolean getInheritParamsFromParent() {
    return inheritParamsFromParent;
  }
}
