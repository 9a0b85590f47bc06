/*
 * Describes a pipeline stage that logs a templated message, reusing the text message fields from
 * TextMessageStageConfig and adding only a log level. Jackson builds it through the annotated
 * constructor, which fixes the supported type to "log" so this channel can be told apart from the
 * other message stages.
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

/**
 * Writes a message to the configured logging system using the messaging service. The settings here configure the
 * details of the logging message, including the log level.
 */
@JsonTypeName(LoggingMessageStageConfig.TYPE)
@Annotations.Schema(type = LoggingMessageStageConfig.TYPE, title = "Write Log Message",
    description = "Log a Message to the configured logging system in Fusion using the messaging service",
    category = "Troubleshooting", categoryPriority = 3)
public class LoggingMessageStageConfig extends TextMessageStageConfig {

    private static final long serialVersionUID = 92113042155324701L;
    /**
     * Serves as both the Jackson subtype tag and the schema type, so stored configs that carry
     * "logging-message" depend on this value staying the same.
     */
    public final static String TYPE = "logging-message";
    /**
     * The allowed values and the "info" default live only in the schema annotations. The
     * constructor stores the given string unchecked, so a config without logLevel yields null
     * here.
     */
    @Annotations.SchemaProperty(title = "Log Level",
        description = "The Log Level.  May be: debug, info, warn, error")
    @Annotations.StringProperty(allowedValues = {"debug", "info", "warn", "error"}, defaultValue = "info")
    protected final String logLevel;

    @JsonCreator
    public LoggingMessageStageConfig(@JsonProperty("id") String id,
                                     @JsonProperty("from") String from,
                                     @JsonProperty("to") List<String> to,
                                     @JsonProperty("messageSubjectTemplate") String messageSubjectTemplate,
                                     @JsonProperty("messageBodyTemplate") String messageBodyTemplate,
                                     @JsonProperty("storeInContext") Boolean storeInContext,
                                     @JsonProperty("responseKey") String responseKey,
                                     @JsonProperty("errorKey") String errorKey,
                                     @JsonProperty("logLevel") String level) {
        // "log" is fixed here rather than read from JSON, so every instance of this class reports
        // the same supported type.
        super(id, from, to, messageSubjectTemplate, messageBodyTemplate, storeInContext, responseKey, errorKey, "log");
        this.logLevel = level;
    }

    @JsonProperty("logLevel")
    public String getLogLevel() {
        return logLevel;
    }
}
