/*
 * An exception that pairs an ErrorType with an HTTP status and is written to and read from JSON.
 * On reading, Jackson uses the "type" property to pick a subclass, and create rebuilds the status
 * and error type from the JSON fields. On writing, the getters produce httpStatusCode,
 * httpStatusMessage, error, class, message, requestId and details. toResponse turns the error into
 * a JSON response and copies in any headers added through getHeaders.
 */
package com.ixsadex.apollo.common.error;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.ixsadex.apollo.common.models.jobs.JobExecutionError;
import com.ixsadex.apollo.pipeline.schema.validation.RESTValidationError;
import com.ixsadex.apollo.rest.StatusHelper;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Arrays;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * When the type property is missing, defaultImpl makes Jackson build a plain RESTError.
 */
@JsonTypeInfo(
        use = JsonTypeInfo.Id.NAME,
        include = JsonTypeInfo.As.PROPERTY,
        property = "type", defaultImpl = RESTError.class)
@JsonSubTypes({
    @JsonSubTypes.Type(name = "RESTValidationError", value = RESTValidationError.class),
    @JsonSubTypes.Type(name = "JobExecutionError", value = JobExecutionError.class)
})
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonSerialize(include= JsonSerialize.Inclusion.NON_NULL)
public class RESTError extends ComponentError {
    private static final Logger LOG = LoggerFactory.getLogger(RESTError.class);

    private static final long serialVersionUID = 1L;

    @JsonIgnore
    public final Response.StatusType httpStatus;
    @JsonIgnore
    private transient MultivaluedHashMap<String, Object> headers = new MultivaluedHashMap<>();

    // Keeps the status of an existing RESTError, otherwise takes the status the component error
    // recommends.
    public RESTError(final ComponentError componentError) {
        super(componentError.getErrorType(), componentError.getMessage(),componentError.getCause());

        if (componentError instanceof RESTError) {
            httpStatus = ((RESTError)componentError).httpStatus;
        } else {
            this.httpStatus = componentError.getRecommendedHttpStatus();
        }
    }

    public RESTError(final Response.StatusType httpStatus, final ErrorType errorType) {
        super(errorType);
        // Throwable allows the cause to be set only once, so this records it as none and rules out
        // a later initCause.
        super.initCause(null);
        this.httpStatus = httpStatus;
    }

    public RESTError(final Response.StatusType httpStatus, final ErrorType errorType, final Throwable cause) {
        super(errorType, cause);
        this.httpStatus = httpStatus;
    }

    public RESTError(final Response.StatusType httpStatus, final ErrorType errorType, final String details) {
        super(errorType, details);
        super.initCause(null);
        this.httpStatus = httpStatus;
    }

    public RESTError(final Response.StatusType httpStatus, final ErrorType errorType, final String details, final Throwable cause) {
        super(errorType, details, cause);
        this.httpStatus = httpStatus;
    }

    @JsonCreator
    public static RESTError create(@JsonProperty("httpStatusCode") final int httpStatusCode,
                                   @JsonProperty("error") final String error,
                                   @JsonProperty("message") final String message,
                                   @JsonProperty("details") final String details,
                                   @JsonProperty("cause") final Throwable cause) {
        Response.StatusType httpStatus = StatusHelper.fromStatusCode(httpStatusCode);
        ErrorType errorType =  ErrorType.valueOf(error, message);

        // Details become the exception message, which getMessage writes back out as "details", so
        // the JSON round-trips.
        RESTError restError = new RESTError(httpStatus, errorType, details, cause);
        return restError;
    }

    @JsonIgnore
    public MultivaluedMap<String, Object> getHeaders() {
        return headers;
    }

    @JsonProperty("httpStatusCode")
    public int getHttpStatus() {
        return httpStatus.getStatusCode();
    }

    @JsonProperty("httpStatusMessage")
    public String getHttpStatusMessage() {
        return httpStatus.getReasonPhrase();
    }

    @JsonProperty("error")
    public String getError(){
        // For example, component BLOB with code 1 gives "BLOB-0001"; %04d pads to four digits but
        // prints longer codes in full.
        return getErrorString(this.errorType);
    }

    public static String getErrorString(final ErrorType errorType) {
        return String.format("%s-%04d", errorType.component, errorType.code);
    }

    @JsonIgnore
    public ErrorType getErrorType() {
        return super.getErrorType();
    }

    @JsonIgnore
    public Response.StatusType getRecommendedHttpStatus() {
        return super.getRecommendedHttpStatus();
    }

    @JsonProperty("class")
    public String getExceptionClass() {
        if(this.getCause() != null) {
            return this.getCause().getClass().getCanonicalName();
        } else {
            return null;
        }
    }

    // The ErrorType's fixed text goes out as "message", while the per-instance text from
    // getMessage goes out as "details".
    @JsonProperty("message")
    public String getErrorMessage() {
        return this.errorType.message;
    }

    @JsonProperty("requestId")
    public String getRequestId() {
        // Read from the SLF4J MDC of whichever thread serialises the error, not the thread that
        // created it.
        return MDC.get("requestId");
    }

    @JsonProperty("details")
    public String getMessage() {
        return super.getMessage();
    }

    public Response toResponse() {
        // Because this is a Throwable, the debug(String, Throwable) overload is chosen and the
        // stack trace is logged.
        LOG.debug("We had an error", this);

        Response resp = Response
                .status(httpStatus)
                .entity(this)
                .type(MediaType.APPLICATION_JSON)
                .build();
        if (headers != null) {
            // Headers are added to the response metadata after the status and content type are
            // set.
            resp.getMetadata().putAll(headers);
        }

        return resp;
    }

    @Override
    public String toString() {
        return "Got a RESTError(status=" + httpStatus + ", code=" + getError() + ", message=" + getMessage() + ")";
    }

    // Uses errorType, headers and httpStatus, the same fields as equals; two errors differing only
    // in details or cause hash and compare equal.
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((errorType == null) ? 0 : errorType.hashCode());
        result = prime * result + ((headers == null) ? 0 : headers.hashCode());
        result = prime * result + ((httpStatus == null) ? 0 : httpStatus.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // The exact-class check means a RESTError never equals an instance of a subclass.
        if (getClass() != obj.getClass())
            return false;
        RESTError other = (RESTError) obj;
        if (errorType == null) {
            if (other.errorType != null)
                return false;
        } else if (!errorType.equals(other.errorType))
            return false;
        if (headers == null) {
            if (other.headers != null)
                return false;
        } else if (!headers.equals(other.headers))
            return false;
        if (httpStatus == null) {
            if (other.httpStatus != null)
                return false;
        } else if (!httpStatus.equals(other.httpStatus))
            return false;
        return true;
    }

    // True when any given type equals this error's type. It is false for a null type, a null array
    // or no arguments.
    public boolean isAnyOf(ErrorType ... errorTypes) {
        if (this.errorType == null) return false;
        if (errorTypes == null) return false;
        return Arrays.stream(errorTypes).filter(et -> et.equals(this.errorType)).findFirst().isPresent();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // Deserialisation leaves the transient headers null, so a fresh empty map is put back.
        this.headers = new MultivaluedHashMap<>();
    }
}
