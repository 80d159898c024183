package com.ixsadex.apollo.common.jackson;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Writes a RESTError with only the properties it declares, not the Throwable internals.
 */
@JsonIgnoreProperties({"cause", "stackTrace", "localizedMessage", "suppressed"})
public abstract class RESTErrorMixin {
}
