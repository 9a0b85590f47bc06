package com.ixsadex.zendesk;

import java.util.LinkedHashMap;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonAnyGetter;
import org.codehaus.jackson.annotate.JsonAnySetter;

/**
 * Base of the Zendesk API objects: every JSON property that a subclass does not bind is kept here,
 * so unknown properties never fail deserialization and can still be read by name.
 */
public class DefaultProps {
    private final Map<String, Object> props = new LinkedHashMap<>();

    @JsonAnySetter
    public void set(String name, Object value) {
        props.put(name, value);
    }

    @JsonAnyGetter
    public Map<String, Object> getProps() {
        return props;
    }

    /**
     * The unbound property of that name, or null.
     */
    public Object get(String name) {
        return props.get(name);
    }
}
