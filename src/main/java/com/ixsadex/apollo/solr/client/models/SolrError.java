package com.ixsadex.apollo.solr.client.models;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The "error" object of a Solr reply: message, HTTP code and (on server errors) the stack trace.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrError {

    public String msg;
    public int code;
    /**
     * Null when the reply carries no trace.
     */
    public String trace;

    /**
     * Jackson needs the no-argument constructor to build the object when reading.
     */
    public SolrError() {
    }

    public SolrError(String msg, int code, String trace) {
        this.msg = msg;
        this.code = code;
        this.trace = trace;
    }
}
