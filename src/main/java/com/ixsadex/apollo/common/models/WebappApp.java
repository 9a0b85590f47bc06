/*
 * The concrete web application model: it forwards all five creator properties unchanged to the
 * base constructor and reports the type "webapp-admin", the same string given to the schema
 * annotation.
 */
package com.ixsadex.apollo.common.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.common.objects.PossiblyHiddenEntity;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@Annotations.Schema(
    type= "webapp-admin",
    title = "Web Application",
    description = "Fusion Web Application")
public class WebappApp extends WebappAbstractApp implements Entity, PossiblyHiddenEntity {

    @JsonCreator
    public WebappApp(@JsonProperty("id") String id,
                      @JsonProperty("name") String name,
                      @JsonProperty("description") String description,
                      @JsonProperty("contextPath") String contextPath,
                      @JsonProperty("enabled") Boolean enabled) {
        super(id, name, description, contextPath, enabled);
    }

    @Override
    public String getType() {
        return "webapp-admin";
    }

    @Override
    public String toString() {
        // Prefixes the base text, giving for example WebappApp{id='a1', name='Demo', war='null',
        // contextPath='/'}.
        return "WebappApp" + super.toString();
    }
}
