package com.ixsadex.zendesk.entity;

import com.ixsadex.zendesk.DefaultProps;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A Zendesk organization, side-loaded with tickets; only its id and name are bound.
 */
public class Organization extends DefaultProps {
    private final String id;
    private final String name;

    @JsonCreator
    public Organization(@JsonProperty("id") String id, @JsonProperty("name") String name) {
        this.id = id;
        this.name = name;
    }

    public String getID() {
        return id;
    }

    public String getName() {
        return name;
    }
}
