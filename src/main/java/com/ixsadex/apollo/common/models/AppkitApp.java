/*
 * Models a web application of the webapp-appkit type, adding no state to WebappAbstractApp and
 * only fixing the type string and the label used by toString.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * Defines a Fusion Web application.
 */
@Annotations.Schema(type = "webapp-appkit", title = "Web Application", description = "Fusion Web Application")
public class AppkitApp extends WebappAbstractApp implements Entity, PossiblyHiddenEntity {

  @JsonCreator
  public AppkitApp(@JsonProperty("id") String id,
                   @JsonProperty("name") String name,
                   @JsonProperty("description") String description,
                   @JsonProperty("contextPath") String contextPath,
                   @JsonProperty("enabled") Boolean enabled) {
    super(id, name, description, contextPath, enabled);
  }

  @Override
  public String getType() {
    // Matches the type declared in the schema annotation on the class.
    return "webapp-appkit";
  }

  @Override
  public String toString() {
    // Prefixes the class name to the parent's text, so the output reads AppkitApp followed by
    // whatever the parent prints.
    return "AppkitApp"+super.toString();
  }
}
