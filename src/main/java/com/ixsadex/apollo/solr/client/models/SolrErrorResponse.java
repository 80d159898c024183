package com.ixsadex.apollo.solr.client.models;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * The body Solr sends with an error status.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrErrorResponse {

    /**
     * Null when the body has no "error" object.
     */
    public SolrError error;
}
