/*
 * Holds settings for a security-trimming stage that runs asynchronously. It records whether to
 * override how the user identity is found, where to read that identity (query parameter or HTTP
 * header) and under which key, and an optional list of datasources to restrict the filter to. The
 * Jackson constructor fills every missing value with a default, so the getters never return null.
 * UserIdentitySource is read and written as lower-case text and matched without regard to case.
 */
package com.ixsadex.apollo.pipeline.query.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.annotation.JsonValue;
import com.ixsadex.apollo.pipeline.async.AbstractAsyncStageConfig;
import com.ixsadex.apollo.pipeline.async.AsyncStageConfig;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.ArrayList;
import java.util.List;

@JsonTypeName(SecurityTrimmingConfig.TYPE)
@Annotations.Schema(
        type=SecurityTrimmingConfig.TYPE,
        title="Security Trimming",
        description = "Apply connectors security trimming",
        category = "Set Up",
        categoryPriority = 7
)
public class SecurityTrimmingConfig extends AbstractAsyncStageConfig
{
    private static final long serialVersionUID = -1131229682964408923L;
    public static final String TYPE = "security-trimming";

    @Annotations.SchemaProperty(
            title = "Override Default User Identity Handling?",
            description = "Default handling first attempts to take the user identity from a 'fusion-user-id' " +
                    "http-header, which is the logged-in user ID from the Fusion proxy service. If that value is empty, a 'username' query parameter is tried instead. " +
                    "When this DataSource property is enabled, the specified source " + 
                    "and key properties are used explicitly, without any fallback behavior.",
            defaultValue = "false"
    )
    protected final boolean overrideUserIdentityHandling;

    /**
     * These are instance fields, yet the annotations below can use them because a final String
     * field set to a literal is a compile-time constant. DEFAULT_USER_SRC must equal the
     * lower-case name of a UserIdentitySource constant, or the constructor's fallback through
     * forValue throws.
     */
    protected final String DEFAULT_USER_SRC = "query_param";
    protected final String DEFAULT_USER_KEY = "username";


    
    @Annotations.SchemaProperty(
            title = "User ID source",
            description = "Specify whether the value comes from an http header or query parameter.",
            defaultValue = DEFAULT_USER_SRC
    )
    private final UserIdentitySource userIdentitySource;

    @Annotations.SchemaProperty(
            title = "User ID key",
            description = "e.g. username, userID, etc.",
            defaultValue = DEFAULT_USER_KEY
    )
    private final String userIdentityKey;


    /**
     * Name of the datasources property, the same text as the JSON key used by the constructor and
     * getter.
     */
    final static String DATASOURCES_PROP_NAME = "datasources";

    @Annotations.SchemaProperty(
            title="Restrict filter to Datasource(s)",
            hints = { "advanced" },
            description = "A list of Fusion datasources to which security-trimming should be restricted, allowing content " +
                    "from other datasources to pass through un-filtered; if empty, all matching content is subject to filtering.")
    private final List<String> datasources;

    @JsonCreator
    public SecurityTrimmingConfig(@JsonProperty("id") String id,
                                @JsonProperty("overrideUserIdentityHandling") Boolean overrideUserIdentityHandling,
                                @JsonProperty("userIdentitySource") UserIdentitySource userIdentitySource,
                                @JsonProperty("userIdentityKey") String userIdentityKey,
                                @JsonProperty("datasources") List<String> datasources,
                                @JsonProperty("asyncConfig") AsyncStageConfig asyncConfig)
    {
        super(id, asyncConfig);
        // A missing flag becomes false, the same as the schema default, so default identity
        // handling applies unless the input turns it on.
        this.overrideUserIdentityHandling = overrideUserIdentityHandling == null ? false : overrideUserIdentityHandling.booleanValue();
        // The default is resolved through forValue from the same string the schema shows:
        // "query_param" is compared with "query_param", the lower-case toString of QUERY_PARAM,
        // and selects it.
        this.userIdentitySource = userIdentitySource == null ? UserIdentitySource.forValue(DEFAULT_USER_SRC) : userIdentitySource;
        this.userIdentityKey = userIdentityKey == null ? DEFAULT_USER_KEY : userIdentityKey;
        // Null is replaced by a new mutable list, but a given list is kept as is, neither copied
        // nor wrapped, so getDatasources exposes the caller's own list. The schema description
        // says an empty list subjects all matching content to filtering.
        this.datasources = datasources == null ? new ArrayList<>() : datasources;
    }

    @JsonProperty("overrideUserIdentityHandling")
    public boolean shouldOverrideUserIdentityHandling() { return overrideUserIdentityHandling; }

    @JsonProperty("userIdentitySource")
    public UserIdentitySource getUserIdentitySource() { return userIdentitySource; }

    @JsonProperty("userIdentityKey")
    public String getUserIdentityKey() { return userIdentityKey; }

    @JsonProperty("datasources")
    public List<String> getDatasources() { return datasources; }

    /**
     * JSON form is the lower-case constant name, so HEADER is written as "header"; reading accepts
     * any case.
     */
    public enum UserIdentitySource {
        QUERY_PARAM, HEADER;

        @JsonCreator
        public static UserIdentitySource forValue(String value) {
            for (UserIdentitySource policy : UserIdentitySource.values()) {
                if (policy.toString().equalsIgnoreCase(value)) { return policy; }
            }
            throw new IllegalArgumentException("Unknown UserIdSource type: " + value);
        }

        @JsonValue
        @Override
        public String toString() { return super.toString().toLowerCase(); }
    }
}
