/*
 * An exception that carries an HTTP status and an ErrorType and turns itself into a JSON HTTP
 * response. Jackson writes it through the annotated getters as httpStatusCode, httpStatusMessage,
 * error, class, message and details, and create() reads those fields back into a new instance.
 * Unknown fields are ignored on reading. Headers added through getHeaders() are copied onto the
 * response by toResponse(). equals and hashCode compare only errorType, headers and httpStatus, so
 * two errors with different details or causes count as equal.
 */
package com.ixsadex.apollo.common.error;

import com.ixsadex.apollo.rest.StatusHelper;
import com.sun.jersey.core.header.OutBoundHeaders;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RESTError extends Throwable {
  private final static Logger LOG = LoggerFactory.getLogger(RESTError.class);

  private static final long serialVersionUID = 1L;
  @JsonIgnore
  public final Response.StatusType httpStatus;
  @JsonIgnore
  public final ErrorType errorType;
  @JsonIgnore
  private final MultivaluedMap<String, Object> headers = new OutBoundHeaders();

  public RESTError(Response.StatusType httpStatus, ErrorType errorType) {
    super(errorType.message);
    // Throwable(String) leaves the cause open; setting it to null here fixes it, so a later
    // initCause call throws IllegalStateException.
    super.initCause(null);
    this.httpStatus = httpStatus;
    this.errorType = errorType;
  }

  public RESTError(Response.StatusType httpStatus, ErrorType errorType, Throwable cause) {
    // Throwable(Throwable) sets the message to cause.toString(), or null when cause is null, so
    // that text becomes the "details" field.
    super(cause);
    this.httpStatus = httpStatus;
    this.errorType = errorType;
  }

  public RESTError(Response.StatusType httpStatus, ErrorType errorType, String details) {
    super(details);
    super.initCause(null);
    this.httpStatus = httpStatus;
    this.errorType = errorType;
  }

  public RESTError(Response.StatusType httpStatus, ErrorType errorType, String details, Throwable cause) {
    super(details, cause);
    this.httpStatus = httpStatus;
    this.errorType = errorType;
  }

  @JsonCreator
  public static RESTError create(
      @JsonProperty("httpStatusCode") int httpStatusCode,
      @JsonProperty("error") String error,
      @JsonProperty("message") String message,
      @JsonProperty("details") String details,
      @JsonProperty("cause") Throwable cause
  ) {
    Response.StatusType httpStatus = StatusHelper.fromStatusCode(httpStatusCode);
    // Rebuilds the status and the error type from the fields that getHttpStatus, getError and
    // getErrorMessage write, so serialized output can be read back.
    ErrorType errorType = ErrorType.valueOf(error, message);

    return new RESTError(httpStatus, errorType, details, cause);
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
  public String getError() {
    // Joins the component and a zero-padded code: for component "API" and code 7 this gives
    // "API-0007". Codes longer than four digits are kept whole.
    return String.format(
        "%s-%04d",
        errorType.component,
        errorType.code);
  }

  @JsonProperty("class")
  public String getExceptionClass() {
    if (this.getCause() != null) {
      // Names the cause's class, or gives null when there is no cause; getCanonicalName itself
      // returns null for anonymous or local classes.
      return this.getCause().getClass().getCanonicalName();
    } else {
      return null;
    }
  }

  @JsonProperty("message")
  public String getErrorMessage() {
    return errorType.message;
  }

  @Override
  @JsonProperty("details")
  public String getMessage() {
    // Overridden only to expose the Throwable message under the JSON name "details". That message
    // is the details string, errorType.message, or the cause's text, depending on the constructor
    // used.
    return super.getMessage();
  }

  public Response toResponse() {
    LOG.debug("We had an error", this);
    final Response resp =
      Response.status(httpStatus)
          .entity(this)
          .type("application/json").build();

  	if(headers != null) {
      // putAll replaces any header list with the same name that is already in the response
      // metadata.
      resp.getMetadata().putAll(headers);
    }
	
    return resp;
  }

  @Override
  public String toString() {
    return "Got a RESTError(status=" + httpStatus + ", code=" + getError() + ", message="+ getMessage() +")";
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result
        + ((errorType == null) ? 0 : errorType.hashCode());
    // headers is mutable, so adding headers after the error is stored in a hash-based collection
    // changes its hash.
    result = prime * result + ((headers == null) ? 0 : headers.hashCode());
    result = prime * result
        + ((httpStatus == null) ? 0 : httpStatus.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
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
}
