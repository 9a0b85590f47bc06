/*
 * Configures a stage that sends email over SMTP, taking the shared text message fields from
 * TextMessageStageConfig and adding the SMTP login used to send. Jackson builds it through the
 * constructor, which fixes the supported type to "smtp".
 */
package com.ixsadex.apollo.pipeline.index.config.message;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.pipeline.schema.Annotations;

import java.util.List;

/**
 * Sends an SMTP Message using the messaging service. The settings here configure the details of the
 * email message and the SMTP credentials used to send it.
 */
@JsonTypeName(SMTPMessageStageConfig.TYPE)
@Annotations.Schema(type = SMTPMessageStageConfig.TYPE, title = "Send SMTP Email",
    description = "Send an SMTP Message using the Fusion Messaging Service.  This can be used for things like alerting, emailing results and more.",
    category = "Troubleshooting", categoryPriority = 3)
public class SMTPMessageStageConfig extends TextMessageStageConfig {

    private static final long serialVersionUID = 6694442651990626758L;
    /**
     * Serves as the Jackson subtype name and the schema type, so configs stored with
     * "smtp-message" rely on it staying the same.
     */
    public final static String TYPE = "smtp-message";
    @Annotations.SchemaProperty(title = "SMTP Username", required = true,
        description = "The SMTP user to send the message from.")
    protected final String smtpUser;
    /**
     * The schema marks this value as encrypted and secret. This class only stores and returns the
     * string it is given, and the annotated getter writes that same string back out when the
     * config is serialized.
     */
    @Annotations.SchemaProperty(title = "SMTP Password", required = true,
        description = "The SMTP password for the user credentials.", hints = "secret")
    @Annotations.StringProperty(encrypted = true)
    protected final String smtpPassword;

    @JsonCreator
    public SMTPMessageStageConfig(@JsonProperty("id") String id,
                                  @JsonProperty("from") String from,
                                  @JsonProperty("to") List<String> to,
                                  @JsonProperty("messageSubjectTemplate") String messageSubjectTemplate,
                                  @JsonProperty("messageBodyTemplate") String messageBodyTemplate,
                                  @JsonProperty("storeInContext") Boolean storeInContext,
                                  @JsonProperty("responseKey") String responseKey,
                                  @JsonProperty("errorKey") String errorKey,
                                  @JsonProperty("smtpUser") String smtpUser,
                                  @JsonProperty("smtpPassword") String smtpPassword) {
        // The user and password are not passed up. They stay in this class and are read through
        // the getters below.
        super(id, from, to, messageSubjectTemplate, messageBodyTemplate, storeInContext, responseKey, errorKey, "smtp");
        this.smtpUser = smtpUser;
        this.smtpPassword = smtpPassword;
    }

    @JsonProperty("smtpUser")
    public String getSmtpUser() {
        return smtpUser;
    }

    @JsonProperty("smtpPassword")
    public String getSmtpPassword() {
        return smtpPassword;
    }
}
