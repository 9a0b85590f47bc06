/*
 * Holds the server settings for the "smtp" message service type: Jackson builds it from the JSON
 * properties named in the creator, and the getters write it back under the same names.
 * MessageServiceManager validates it against a schema generated from these annotations, which
 * supply titles, defaults and minimum ports. Any property absent from the JSON stays null here,
 * and SMTPMessageService substitutes 25, 465 and true for null ports and SSL.
 */
package com.ixsadex.apollo.messaging.email;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.ixsadex.apollo.common.models.MessageServiceConfiguration;
import com.ixsadex.apollo.pipeline.schema.Annotations;

@JsonTypeName("smtp-config")
@Annotations.Schema(type = "smtp-config", title = "SMTP Message Service", description = "This Service sends email")
public class SMTPConfiguration extends MessageServiceConfiguration {

  @Annotations.SchemaProperty(title = "SMTP Server Name", defaultValue = "localhost")
  private final String smtpServer;

  @Annotations.SchemaProperty(title = "SMTP Port", defaultValue = "25")
  @Annotations.IntegerProperty(minimum = 0L)
  private final Integer smtpPort;

  @Annotations.SchemaProperty(title = "SMTP SSL Port", defaultValue = "465")
  @Annotations.IntegerProperty(minimum = 0L)
  private final Integer smtpSSLPort;

  @Annotations.SchemaProperty(title = "Use SSL?", defaultValue = "true")
  private final Boolean useSSL;

  @JsonCreator
  public SMTPConfiguration(@JsonProperty("smtpServer") String smtpServer,
                           @JsonProperty("smtpPort") Integer smtpPort,
                           @JsonProperty("smtpSSLPort") Integer smtpSSLPort,
                           @JsonProperty("useSSL") Boolean useSSL) {
    // "smtp" matches the only type SMTPMessageService reports as supported.
    super("smtp");
    this.smtpServer = smtpServer;
    this.smtpPort = smtpPort;
    this.smtpSSLPort = smtpSSLPort;
    this.useSSL = useSSL;
  }

  @JsonProperty("smtpServer")
  public String getSmtpServer() {
    return smtpServer;
  }

  @JsonProperty("smtpPort")
  public Integer getSmtpPort() {
    return smtpPort;
  }

  @JsonProperty("smtpSSLPort")
  public Integer getSmtpSSLPort() {
    return smtpSSLPort;
  }

  /**
   * useSSL() is not a getX or isX name, so this annotation is what lets Jackson write the property
   * as "useSSL".
   */
  @JsonProperty("useSSL")
  public Boolean useSSL() {
    return useSSL;
  }
}
