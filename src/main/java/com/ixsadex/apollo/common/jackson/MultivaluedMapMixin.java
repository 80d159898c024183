package com.ixsadex.apollo.common.jackson;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import shaded.org.codehaus.jackson.map.annotate.JsonDeserialize;

/**
 * Reads a MultivaluedMap as Jersey's implementation.
 */
@JsonDeserialize(as = MultivaluedMapImpl.class)
public abstract class MultivaluedMapMixin {
}
