/*
 * Configures a stage that sends a Slack message and adds no fields of its own to the text message
 * base. It differs from the other text channels only in its type name and in the fixed "slack"
 * supported type handed to the base constructor, which copies the recipients and templates.
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

/**
 * Sends a Slack Message using the messaging service. The settings here configure the details of the
 * Slack message.
 */
@JsonTypeName(SlackMessageStageConfig.TYPE)
@Annotations.Schema(type = SlackMessageStageConfig.TYPE, title = "Send Slack Message",
    description = "Send a Slack Message using the Fusion Messaging Service.  This can be used for things like alerting and more.",
    category = "Troubleshooting", categoryPriority = 3)
public class SlackMessageStageConfig extends TextMessageStageConfig {

    private static final long serialVersionUID = 91089344989723981L;
    /**
     * Serves as both the Jackson subtype tag and the schema type, so stored configs select this
     * class by "slack-message".
     */
    public final static String TYPE = "slack-message";

    @JsonCreator
    public SlackMessageStageConfig(@JsonProperty("id") String id,
                                   @JsonProperty("from") String from,
                                   @JsonProperty("to") List<String> to,
                                   @JsonProperty("messageSubjectTemplate") String messageSubjectTemplate,
                                   @JsonProperty("messageBodyTemplate") String messageBodyTemplate,
                                   @JsonProperty("storeInContext") Boolean storeInContext,
                                   @JsonProperty("responseKey") String responseKey,
                                   @JsonProperty("errorKey") String errorKey) {
        // Every JSON property is forwarded unchanged, and the subject template is accepted and
        // stored just as for email.
        super(id, from, to, messageSubjectTemplate, messageBodyTemplate, storeInContext, responseKey, errorKey, "slack");

    }
}
