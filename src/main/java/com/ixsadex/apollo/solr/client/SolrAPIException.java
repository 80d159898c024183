package com.ixsadex.apollo.solr.client;

import com.ixsadex.apollo.solr.client.models.SolrError;

/**
 * Solr answered with an error: a non-2xx status, or a Collections API reply whose status is not 0 or that carries a
 * failure map. The message is Solr's.
 */
public class SolrAPIException extends Exception {

    private static final long serialVersionUID = 1L;

    public SolrAPIException(SolrError error) {
        // A null error gives an exception with a null message.
        super(error != null ? error.msg : null);
    }
}
