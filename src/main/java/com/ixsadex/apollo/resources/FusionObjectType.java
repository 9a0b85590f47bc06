/*
 * Lists the object kinds that the import/export parameters accept, each keyed by a type string
 * that is used for lookup. Most constants wrap a FusionResourceType and take its name as the type
 * string. LINK and JOB carry only a literal string and have no resource type.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.names.FusionResourceType;

import java.util.Optional;

public enum FusionObjectType {
  COLLECTION(FusionResourceType.COLLECTION),
  INDEX_PIPELINE(FusionResourceType.INDEX_PIPELINE),
  QUERY_PIPELINE(FusionResourceType.QUERY_PIPELINE),
  INDEX_PROFILE(FusionResourceType.INDEX_PROFILE),
  QUERY_PROFILE(FusionResourceType.QUERY_PROFILE),
  SEARCH_CLUSTER(FusionResourceType.SEARCH_CLUSTER),
  DATASOURCE(FusionResourceType.DATASOURCE),
  PARSER(FusionResourceType.PARSER),
  OBJECT_GROUP(FusionResourceType.GROUP),
  LINK("link"), // Link has no fusion resource type
  TASK(FusionResourceType.TASK),
  JOB("job"),
  SPARK_JOB(FusionResourceType.SPARK_JOB),
  BLOB(FusionResourceType.BLOB),
  APPKIT_APP(FusionResourceType.APPKIT_APP),
  WEBAPP_ADMIN_APP(FusionResourceType.WEBAPP_ADMIN_APP),
  FUSION_APP(FusionResourceType.APP),
  EXPERIMENT(FusionResourceType.EXPERIMENT),
  CUSTOM_RULE_TYPE(FusionResourceType.CUSTOM_RULE_TYPE);

  private final String type;
  /**
   * This is empty for the constants built from a plain string. ExportParametersProcessor skips
   * those constants when it turns ids into FusionResource objects to look up.
   */
  private final Optional<FusionResourceType> fusionResourceType;

  FusionObjectType(String type) {
    this.type = type;
    this.fusionResourceType = Optional.empty();
  }

  FusionObjectType(FusionResourceType type) {
    this.type = type.getName();
    this.fusionResourceType = Optional.of(type);
  }

  public String getType() {
    return type;
  }

  public Optional<FusionResourceType> getFusionResourceType() {
    return fusionResourceType;
  }

  /**
   * Matches the text exactly, so case counts, against each constant's type string. It returns null
   * for null or unknown text, and ExportParametersProcessor.validate turns that null into a
   * BAD_REQUEST RESTError.
   */
  public static FusionObjectType fromString(String text) {
    if (text != null) {
      for (FusionObjectType t : FusionObjectType.values()) {
        if (text.equals(t.type)) {
          return t;
        }
      }
    }
    return null;
  }
}
