/*
 * Jackson builds a Zendesk user through the annotated constructor, keeping the six listed
 * properties as strings and leaving any other property to DefaultProps. A missing id marks a login
 * that was not accepted.
 */
package com.ixsadex.zendesk.entity;

import com.ixsadex.zendesk.DefaultProps;

import org.codehaus.jackson.annotate.JsonCreator;
import org.codehaus.jackson.annotate.JsonProperty;

/**
 * A Zendesk user. Ids are kept as text.
 */
public class User extends DefaultProps {
    /**
     * Also the field isInvalid checks; it is null when the JSON has no id or a null id.
     */
    public final String id;
    private final String name;
    private final String email;
    private final String phone;
    private final String role;
    /**
     * Bound from organization_id; null when that property is absent or null.
     */
    private final String organizationID;

    @JsonCreator
    public User(@JsonProperty("id") String id,
                @JsonProperty("name") String name,
                @JsonProperty("email") String email,
                @JsonProperty("phone") String phone,
                @JsonProperty("role") String role,
                @JsonProperty("organization_id") String organizationID) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.phone = phone;
        this.role = role;
        this.organizationID = organizationID;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    public String getRole() {
        return role;
    }

    public String getOrganizationID() {
        return organizationID;
    }

    /**
     * Zendesk answers /users/me with an anonymous user, one without an id, when the credentials
     * are not accepted.
     */
    public boolean isInvalid() {
        // Only the id is checked, so a user with a name or email but no id still counts as
        // invalid.
        return id == null;
    }
}
