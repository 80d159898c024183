package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;

import java.io.IOException;
import java.util.Map;

/**
 * Access to the Solr servers of one search cluster.
 */
public abstract class SolrClient {

    protected final Client client;
    protected final MetricRegistry metricRegistry;

    protected SolrClient(Client client, MetricRegistry metricRegistry) {
        this.client = client;
        this.metricRegistry = metricRegistry;
    }

    /**
     * The name is the collection's name in Solr.
     */
    public abstract boolean collectionExists(String solrCollectionName) throws SolrAPIException, IOException;

    public abstract SearchAPI getSearchAPI();

    /**
     * Node name to base URL of every Solr node of the cluster.
     */
    public abstract Map<String, String> getNodes();

    /**
     * A SolrJ client that sends its requests to the given Solr collection.
     */
    public abstract shaded.org.apache.solr.client.solrj.SolrClient createSolrServer(String solrCollectionName);

    /**
     * Each call returns a new InfoAPI bound to one node, for example a base URL from getNodes.
     */
    public InfoAPI getInfoAPI(String baseUrl) {
        return new InfoAPI(client, metricRegistry, baseUrl);
    }
}
