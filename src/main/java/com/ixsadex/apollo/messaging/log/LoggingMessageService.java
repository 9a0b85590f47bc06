/*
 * Writes a message to this class's SLF4J logger as text rendered from the configured template, and
 * records a receipt in the response for each write. The level comes from the message's service
 * params under "level" when set, otherwise from the configuration's default. The service registers
 * under the single type "log".
 */
package com.ixsadex.apollo.messaging.log;

import com.ixsadex.apollo.common.models.Message;
import com.ixsadex.apollo.common.models.MessageResponse;
import com.ixsadex.apollo.messaging.AbstractMessageService;
import com.ixsadex.apollo.messaging.MessageService;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoggingMessageService extends AbstractMessageService implements MessageService {
    private static transient Logger log = LoggerFactory.getLogger(LoggingMessageService.class);

    private final LoggingMessageServiceConfiguration config;

    public LoggingMessageService(LoggingMessageServiceConfiguration config) {
        super(LoggingMessageService.class.getName(), Collections.singleton("log"));
        this.config = config;
    }

    @Override
    protected void sendMessageInternal(Message message, MessageResponse result) {
        // A null message is ignored: the response gets neither a receipt nor an error code. The
        // same holds below when rendering returns null.
        if (message != null) {
            Map<String, Object> params = message.getMessageServiceParams();
            String level;
            if (params != null && params.get("level") != null) {
                // The param must be a String; any other type throws ClassCastException on this
                // cast.
                level = (String) params.get("level");
            } else {
                level = config.getDefaultLogLevel();
            }

            String toLog = renderTemplate(config.getTemplate(), message);
            if (toLog != null) {
                Map<String, Object> props = Collections.singletonMap("logged", toLog);
                // Levels match case-insensitively, so "WARN" and "warn" both log at warn. The
                // receipt type is the class name plus the lower-case level, e.g.
                // "...LoggingMessageService.warn", and its properties hold the rendered text under
                // "logged".
                if ("debug".equalsIgnoreCase(level)) {
                    log.debug(toLog);
                    result.add(message.getId(), new Date(), LoggingMessageService.class.getName() + ".debug", props);
                } else if ("info".equalsIgnoreCase(level)) {
                    log.info(toLog);
                    result.add(message.getId(), new Date(), LoggingMessageService.class.getName() + ".info", props);
                } else if ("warn".equalsIgnoreCase(level)) {
                    log.warn(toLog);
                    result.add(message.getId(), new Date(), LoggingMessageService.class.getName() + ".warn", props);
                } else if ("error".equalsIgnoreCase(level)) {
                    log.error(toLog);
                    result.add(message.getId(), new Date(), LoggingMessageService.class.getName() + ".error", props);
                } else {
                    // Any other level, such as "warning", logs nothing and adds no receipt; error
                    // code 5 is set instead.
                    result.setErrorCode(5);
                }
            }
        }
    }
}
