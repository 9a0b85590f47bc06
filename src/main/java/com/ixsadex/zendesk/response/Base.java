package com.ixsadex.zendesk.response;

import com.ixsadex.zendesk.DefaultProps;

/**
 * A Zendesk API response. An error response carries an "error" property, either a code string or
 * an object with title and message, and usually a "description".
 */
public class Base extends DefaultProps {

    /**
     * The "error" property as sent, null when the response is not an error.
     */
    public Object getError() {
        return get("error");
    }

    public boolean isErrorResponse() {
        return getError() != null;
    }
}
