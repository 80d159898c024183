package com.ixsadex.apollo.common.jackson;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Writes a Throwable without its stack trace and other internals.
 */
@JsonIgnoreProperties({"stackTrace", "localizedMessage", "suppressed"})
public abstract class ThrowableMixin {
}
