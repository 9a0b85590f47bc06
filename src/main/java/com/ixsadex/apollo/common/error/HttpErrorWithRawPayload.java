package com.ixsadex.apollo.common.error;

import javax.ws.rs.core.MultivaluedMap;

/**
 * An HTTP error whose body must reach the caller unchanged: status, content type, headers and
 * raw bytes of the remote response.
 */
public class HttpErrorWithRawPayload extends RuntimeException {
    private static final long serialVersionUID = 1L;

    private final int status;
    private final String mimeType;
    private final transient MultivaluedMap<String, Object> headers;
    private final byte[] payload;

    @SuppressWarnings("unchecked")
    public HttpErrorWithRawPayload(int status, String mimeType, MultivaluedMap<String, ?> headers, byte[] payload) {
        super("HTTP error " + status);
        this.status = status;
        this.mimeType = mimeType;
        this.headers = (MultivaluedMap<String, Object>) headers;
        this.payload = payload;
    }

    public int getStatus() {
        return status;
    }

    public String getMimeType() {
        return mimeType;
    }

    public MultivaluedMap<String, Object> getHeaders() {
        return headers;
    }

    public byte[] getPayload() {
        return payload;
    }
}
