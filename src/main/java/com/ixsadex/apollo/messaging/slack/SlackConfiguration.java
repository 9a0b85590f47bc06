/*
 * Holds the settings a Slack message service is built from: an authentication token, an optional
 * HTTP proxy host and port, the name of a channel for error reports, and a template for message
 * bodies. Jackson builds it through the annotated constructor, and the getters expose the same
 * property names, so a configuration written out reads back the same way. The schema annotations
 * give titles, defaults and limits to whatever renders or checks the schema. The two shorter
 * constructors turn the proxy off, with host "N/A" and port 0. Every field is final, so an
 * instance does not change after it is built.
 */
package com.ixsadex.apollo.messaging.slack;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.pipeline.schema.Annotations;

/**
 * Logical name Jackson uses for this subclass when the base configuration type is read or written
 * with type information.
 */
@JsonTypeName("slack-config")
@Annotations.Schema(type = "slack-config", title = "Slack Message Service",
        description = "This Service sends slack messages")
public class SlackConfiguration extends MessageServiceConfiguration {

    /**
     * The "false" default is schema metadata only; JSON without useProxy gives null here, which
     * SlackMessageService treats as false through Boolean.TRUE.equals.
     */
    @Annotations.SchemaProperty(title = "Use Slack Proxy", defaultValue = "false")
    private final Boolean useProxy;

    @Annotations.SchemaProperty(title = "Slack Authentication Token", required = true, hints = "secret")
    @Annotations.StringProperty(minLength = 1)
    private final String authenticationToken;

    @Annotations.SchemaProperty(title = "Proxy Host")
    private final String proxyHost;

    @Annotations.SchemaProperty(title = "Error Reporting Channel", defaultValue = "slack_bot_errors")
    @Annotations.StringProperty(minLength = 1)
    private final String errorChannel;

    /**
     * Minimum 0 and default 0 are declared for the schema; the constructor itself checks no range.
     */
    @Annotations.SchemaProperty(title = "Proxy Port", defaultValue = "0")
    @Annotations.IntegerProperty(minimum = 0L)
    private final Integer proxyPort;

    /**
     * Passed whole to renderTemplate when a message is sent; the default places the subject and
     * body around " : ".
     */
    @Annotations.SchemaProperty(title = "Message Template", required = true, description = "The String Template to use to format the body of the slack message.  Any Message key may be used " +
            "(to, from, body, etc.) in the template", defaultValue = "<subject> : <body>")
    @Annotations.StringProperty(minLength = 1)
    private final String template;

    /**
     * Jackson maps each JSON property to the parameter of the same name; an absent property
     * arrives as null, because nothing here fills in defaults or validates.
     */
    @JsonCreator
    public SlackConfiguration(@JsonProperty("authenticationToken") String authenticationToken,
                              @JsonProperty("useProxy") Boolean useProxy,
                              @JsonProperty("proxyHost") String proxyHost,
                              @JsonProperty("proxyPort") Integer proxyPort,
                              @JsonProperty("errorChannel") String errorChannel,
                              @JsonProperty("template") String template) {
        // "slack" is the same type string that the service and its builder report as supported.
        super("slack");
        this.useProxy = useProxy;
        this.authenticationToken = authenticationToken;
        this.proxyHost = proxyHost;
        this.errorChannel = errorChannel;
        this.proxyPort = proxyPort;
        this.template = template;
    }

    /**
     * Convenience form with no proxy and the default "<subject> : <body>" template.
     */
    public SlackConfiguration(String authenticationToken, String errorChannel) {
        this(authenticationToken, false, "N/A", 0, errorChannel, "<subject> : <body>");
    }

    /**
     * Same as the two-argument form but with a caller-chosen template.
     */
    public SlackConfiguration(String authenticationToken, String errorChannel, String template) {
        this(authenticationToken, false, "N/A", 0, errorChannel, template);
    }

    /**
     * Getter names match the creator's property names, so serialized output feeds straight back
     * into the constructor.
     */
    @JsonProperty("useProxy")
    public Boolean isUseProxy() {
        return useProxy;
    }

    @JsonProperty("authenticationToken")
    public String getAuthenticationToken() {
        return authenticationToken;
    }

    @JsonProperty("proxyHost")
    public String getProxyHost() {
        return proxyHost;
    }

    @JsonProperty("errorChannel")
    public String getErrorChannel() {
        return errorChannel;
    }

    @JsonProperty("proxyPort")
    public Integer getProxyPort() {
        return proxyPort;
    }

    @JsonProperty("template")
    public String getTemplate() {
        return template;
    }
}
