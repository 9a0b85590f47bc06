package com.ixsadex.zendesk.entity;

import com.ixsadex.zendesk.DefaultProps;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A Zendesk brand, side-loaded with tickets; only its id and name are bound.
 */
public class Brand extends DefaultProps {
    private final String id;
    private final String name;

    @JsonCreator
    public Brand(@JsonProperty("id") String id, @JsonProperty("name") String name) {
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
