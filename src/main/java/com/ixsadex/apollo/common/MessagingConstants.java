/*
 * Defines the messaging service name and path, configuration keys with their defaults, key and
 * field names for log, SMTP, Slack and PagerDuty messages, numeric result codes and a retry limit.
 */
package com.ixsadex.apollo.common;

public class MessagingConstants {
    public static final String NAME = "messaging";
    public static final String PATH = "/messaging";

    public static final String RATE_LIMIT = "com.ixsadex.apollo.messaging.rateLimit";
    /**
     * Matches RATE_LIMIT; like the Boolean default below, it is a boxed type rather than a
     * primitive.
     */
    public static final Integer DEFAULT_RATE_LIMIT = -1;

    public static final String MESSAGE_ID = "Message-ID";

    /**
     * A full configuration key, unlike the shorter type-scoped names below;
     * DEFAULT_STORE_ALL_MESSAGES gives it the value TRUE.
     */
    public static final String STORE_ALL_MESSAGES =
            "com.ixsadex.apollo.messaging.store_all_messages";
    public static final Boolean DEFAULT_STORE_ALL_MESSAGES = Boolean.TRUE;

    /**
     * Names for the log message type; DEFAULT_LOG_LEVEL goes with LOG_LEVEL_KEY.
     */
    public static final String LOGGING_MSG_TYPE = "log";
    public static final String DEFAULT_LOG_LEVEL = "info";
    public static final String LOG_LEVEL_KEY = "level";
    public static final String LOGGED_KEY = "logged";

    public static final String SMTP_MSG_TYPE = "smtp";
    public static final String SMTP_USERNAME = "smtp.username";
    public static final String SMTP_PASSWORD = "smtp.password";
    public static final String DEFAULT_SMTP_SERVER = "localhost";
    /**
     * Ports are kept as strings, with a separate default for the SSL port.
     */
    public static final String DEFAULT_SMTP_PORT = "25";
    public static final String DEFAULT_SMTP_SSL_PORT = "465";

    public static final String SLACK_MSG_TYPE = "slack";
    /**
     * The proxy default is the string "false", not a Boolean like DEFAULT_STORE_ALL_MESSAGES.
     */
    public static final String DEFAULT_SLACK_USE_PROXY = "false";
    public static final String DEFAULT_SLACK_ERROR_CHANNEL = "slack_bot_errors";
    public static final String SLACK_ACKED = "acked";
    public static final String SLACK_REPLY_OK = "isOk";
    public static final String SLACK_REPLY_TIMESTAMP = "timestamp";
    public static final String SLACK_REPLY_TO = "replyTo";

    public static final String PAGERDUTY_MSG_TYPE = "pagerduty";
    public static final String PAGERDUTY_TRIGGER_EVENT = "trigger";
    public static final String PAGERDUTY_ACK_EVENT = "acknowledge";
    public static final String PAGERDUTY_RESOLVE_EVENT = "resolve";
    /**
     * Unlike the keys above, these field names end in _s or _ss and are used exactly as written.
     */
    public static final String PAGERDUTY_EVENT_TYPE = "eventType_s";
    public static final String PAGERDUTY_INCIDENT_DESCRIPTION = "incidentDescription_s";
    public static final String PAGERDUTY_INCIDENT_KEY = "incidentKey_s";
    public static final String PAGERDUTY_CLIENT = "client_s";
    public static final String PAGERDUTY_CLIENT_URL = "clientUrl_s";
    public static final String PAGERDUTY_DETAILS = "details_ss";
    public static final String PAGERDUTY_CONTEXTS = "contexts_ss";
    public static final String PAGERDUTY_DEFAULT_API_URL =
            "https://events.pagerduty.com/generic/2010-04-15/create_event.json";
    public static final String PAGERDUTY_RESPONSE_MESSAGE = "responseMessage_s";
    public static final String PAGERDUTY_RESPONSE_STATUS = "responseStatus_s";
    public static final String PAGERDUTY_RESPONSE_ERRORS = "responseErrors_ss";

    public static final String MESSAGE_COLLECTION_NAME =
            "com.ixsadex.apollo.messaging.collectionName";

    /**
     * Default value for MESSAGE_COLLECTION_NAME.
     */
    public static final String DEFAULT_MESSAGE_COLLECTION_NAME = "system_messages";

    // TODO. This is ambiguous and probably a mistake. We need a better way to describe
    // enums like this. It's nicer to map them to strings in a meaningful way, i.e.,
    // "messaging.error.00x".
    public static final int NO_ERROR = 0;
    /**
     * Codes run from 0 for NO_ERROR to 10 with no gaps, and no two codes share a value.
     */
    public static final int UNSUPPORTED_TYPE = 1;
    public static final int SEND_FAILURE = 2;
    public static final int SLACK_INVALID_CHANNEL_NAME = 3;
    public static final int INCOMPLETE_SEND = 4;
    public static final int UNSUPPORTED_LOGGING_LEVEL = 5;
    public static final int ERROR_PARSING_RESPONSE = 6;
    public static final int UNSUPPORTED_EVENT_TYPE = 7;
    public static final int INVALID_MESSAGE = 8;
    public static final int MESSAGE_PROCESSING_ERROR = 9;
    public static final int FATAL_SEND_FAILURE = 10;

    /**
     * Retry limit of 3, separate from the result codes above.
     */
    public static final int MAX_RETRY_ATTEMPTS = 3;
}
