/*
 * Exceptions for API replies that report failure; each keeps the parsed reply in the public body
 * field, and each subclass sets its own message.
 */
package com.ixsadex.zendesk;

import com.ixsadex.zendesk.response.Base;

public class ZendeskApiException extends Exception {
    public final Base body;
    public ZendeskApiException(Base body, String message) {
        super(message);
        this.body = body;
    }

    public static class InvalidUserCredentials extends ZendeskApiException {
        public InvalidUserCredentials(Base body) {
            super(body, "Invalid authentication credentials");
        }
    }

    public static class ErrorResponse extends ZendeskApiException {
        public ErrorResponse(Base body) {
            // The message is body.getError().toString(), so body and its error must be non-null.
            super(body, body.getError().toString());
        }
    }
}
