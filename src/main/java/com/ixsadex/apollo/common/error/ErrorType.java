package com.ixsadex.apollo.common.error;

/**
 * A kind of error: the component it belongs to, a numeric code and a fixed message. Written in
 * a RESTError as "component-NNNN" plus the message.
 */
public class ErrorType {
  public final String component;
  public final int code;
  public final String message;

  public ErrorType(String component, int code, String message) {
    this.component = component;
    this.code = code;
    this.message = message;
  }

  /**
   * Parses "component-NNNN" as written by {@link RESTError#getError()}.
   */
  public static ErrorType valueOf(String error, String message) {
    // Splits at the last dash, so the component may contain dashes: "index-stages-0012" gives
    // "index-stages" and 12. A missing dash or a non-numeric code throws.
    int dash = error.lastIndexOf('-');
    return new ErrorType(error.substring(0, dash), Integer.parseInt(error.substring(dash + 1)), message);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ErrorType)) return false;
    ErrorType other = (ErrorType) o;
    // The message is part of equality. A parsed type with a different message does not equal the
    // constant that has the same component and code.
    return code == other.code && component.equals(other.component)
        && (message == null ? other.message == null : message.equals(other.message));
  }

  @Override
  public int hashCode() {
    return (component.hashCode() * 31 + code) * 31 + (message == null ? 0 : message.hashCode());
  }

  @Override
  public String toString() {
    // The code is zero-padded to four digits, so code 1 of "core" prints as core-0001.
    return String.format("%s-%04d %s", component, code, message);
  }
}
