package com.ixsadex.apollo.solr.client.models;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The responseHeader of a Solr JSON reply.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResponseHeader {

    /**
     * 0 when Solr handled the request; any other value is an error.
     */
    public int status;

    @Override
    public String toString() {
        return "ResponseHeader [status=" + status + "]";
    }
}
