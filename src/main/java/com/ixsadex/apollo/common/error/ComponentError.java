package com.ixsadex.apollo.common.error;

import javax.ws.rs.core.Response;

/**
 * An error raised by a component, tagged with an ErrorType. The component may recommend an HTTP
 * status; toRESTError turns it into a RESTError with that status (500 when none was recommended).
 * <p>
 * It extends Throwable directly: it is checked, and callers catch it next to ordinary exceptions
 * (e.g. {@code catch (Exception | RESTError e)}).
 */
public class ComponentError extends Throwable {
    private static final long serialVersionUID = 1L;

    protected final ErrorType errorType;
    private Response.StatusType recommendedHttpStatus = Response.Status.INTERNAL_SERVER_ERROR;

    public ComponentError(final ErrorType errorType) {
        super(errorType == null ? null : errorType.message);
        this.errorType = errorType;
    }

    public ComponentError(final ErrorType errorType, final String details) {
        super(details);
        this.errorType = errorType;
    }

    public ComponentError(final ErrorType errorType, final Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.errorType = errorType;
    }

    public ComponentError(final ErrorType errorType, final String details, final Throwable cause) {
        super(details, cause);
        this.errorType = errorType;
    }

    /** A copy of another error: same type, message, cause and recommended status. */
  public ComponentError(final ComponentError other) {
    super(other.getMessage(), other.getCause());
    this.errorType = other.getErrorType();
    this.recommendedHttpStatus = other instanceof RESTError ? ((RESTError) other).httpStatus : other.getRecommendedHttpStatus();
  }

  public ErrorType getErrorType() {
        return errorType;
    }

    public Response.StatusType getRecommendedHttpStatus() {
        return recommendedHttpStatus;
    }

    public ComponentError applyRecommendedHttpStatus(final Response.StatusType status) {
        if (status != null) {
            this.recommendedHttpStatus = status;
        }
        return this;
    }

    public RESTError toRESTError() {
        return new RESTError(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + errorType + ", message=" + getMessage() + ")";
    }
}
