package com.ixsadex.zendesk.response;

import com.ixsadex.zendesk.entity.User;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * The response of /users/me.json: the user the client is authenticated as.
 */
public class Me extends Base {
    @JsonProperty("user")
    public User user;
}
