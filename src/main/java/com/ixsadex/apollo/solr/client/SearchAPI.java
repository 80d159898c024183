/*
 * Runs one query against a collection's named request handler with a GET, sending q plus any extra
 * parameters, and parses only the hit count from the reply. Depending on the constructor used,
 * requests go to one fixed base URI or through a load balancer.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Queries a collection through one of its search handlers.
 */
public class SearchAPI extends BaseSolrAPI {

    SearchAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
        super(client, metricRegistry, baseUri);
    }

    SearchAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
        super(client, metricRegistry, loadBalancer);
    }

    public SearchResponse doSearch(SearchRequest req) throws SolrAPIException, IOException {

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.putAll(req.additionalParams);
        // putSingle comes after putAll, so a q among the extra parameters is replaced by the
        // request's query.
        params.putSingle("q", req.query);

        // The path is /collection/handler; e.g. collection logs with handler select gives
        // /logs/select.
        return doGetRequest("/" + req.collection + "/" + req.handler, params, SearchResponse.class);
    }

    public static class SearchRequest {

        public final String collection;
        public final String query;
        public final String handler;
        /**
         * The field is final but the map is not; callers add extra parameters to it before
         * doSearch.
         */
        public final MultivaluedMap<String, String> additionalParams = new MultivaluedMapImpl();

        public SearchRequest(String collection, String query, String handler) {
            this.collection = collection;
            this.query = query;
            this.handler = handler;
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SearchResponse {

        public Result response;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Result {

        public long numFound;
    }
}
