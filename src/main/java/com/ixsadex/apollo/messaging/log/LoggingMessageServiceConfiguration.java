/*
 * Holds the two settings of the logging service, a default log level and a message template. They
 * are immutable fields that Jackson fills through the annotated constructor and writes back
 * through the getters. The schema annotations declare the allowed levels, the minimum template
 * length and the defaults.
 */
package com.ixsadex.apollo.messaging.log;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@JsonTypeName("logging-message-service-config")
@Annotations.Schema(type = "logging-message-service-config",
        title = "Logging Message Service",
        description = "This Service logs messages to the configured logger")
public class LoggingMessageServiceConfiguration extends MessageServiceConfiguration {

    @Annotations.SchemaProperty(title = "Default Log Level", description = "Set the default logging level.  May be overridden " +
            "in the message using the service specific parameters", defaultValue = "info")
    @Annotations.StringProperty(allowedValues = {"debug", "info", "warn", "error"}, defaultValue = "info")
    private final String defaultLogLevel;
    @Annotations.SchemaProperty(title = "Log Template", description = "The String Template to use to format the body of the " +
            "log message.  The rest of the log (timestamp, etc.) will be based on the logging configuration of " +
            "the system.  Any Message key may be used (to, from, body, etc.)",
            defaultValue = "<to>: <from>: <subject>: <body>")
    @Annotations.StringProperty(minLength = 1)
    private final String template;

    /**
     * A JSON property that is absent arrives here as null and is stored as is; nothing in this
     * constructor applies the defaults named in the annotations.
     */
    @JsonCreator
    public LoggingMessageServiceConfiguration(@JsonProperty("defaultLogLevel") String defaultLogLevel,
                                              @JsonProperty("template") String template) {
        // Passes "log" to the superclass, the same type string the logging service registers
        // under.
        super("log");
        this.defaultLogLevel = defaultLogLevel;
        this.template = template;
    }

    /**
     * Supplies level "info" and a template that places the to, from, subject and body keys in
     * order.
     */
    public LoggingMessageServiceConfiguration() {
        this("info", "<to>: <from>: <subject> : <body>");
    }

    @JsonProperty("defaultLogLevel")
    public String getDefaultLogLevel() {
        return defaultLogLevel;
    }

    @JsonProperty("template")
    public String getTemplate() {
        return template;
    }
}
