/*
 * Talks to one Solr server through three REST helpers that share the same Jersey client, metric
 * registry and base URL, so the server's cores serve as its collections. Existence is checked
 * through the core admin status, the node map holds only the one base URL, and SolrJ clients for a
 * collection are built by appending the collection name to that URL.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import shaded.org.apache.solr.client.solrj.impl.HttpSolrClient;

/**
 * Client of a single Solr server (no SolrCloud): its collections are its cores.
 */
public class StandaloneSolrClient extends SolrClient {

    private final String baseUrl;
    private final CoreAdminAPI coreAdminAPI;
    private final SearchAPI searchAPI;
    private final MBeanAPI mbeanAPI;

    /**
     * @param baseUrl e.g. http://127.0.0.1:8983/solr
     */
    public StandaloneSolrClient(Client client, MetricRegistry metricRegistry, String baseUrl) {
        super(client, metricRegistry);
        this.baseUrl = baseUrl;
        coreAdminAPI = new CoreAdminAPI(client, metricRegistry, baseUrl);
        searchAPI = new SearchAPI(client, metricRegistry, baseUrl);
        mbeanAPI = new MBeanAPI(client, metricRegistry, baseUrl);
    }

    /**
     * Solr answers a status request for an unknown core with an empty entry.
     */
    @Override
    public boolean collectionExists(String solrCollectionName) throws SolrAPIException, IOException {
        CoreAdminAPI.SolrCoreStatus status = coreAdminAPI.getCoreStatus(solrCollectionName);
        // A missing status and a status without a core name both count as absent.
        return status != null && status.name != null;
    }

    public MBeanAPI getMBeanAPI() {
        return mbeanAPI;
    }

    @Override
    public SearchAPI getSearchAPI() {
        return searchAPI;
    }

    @Override
    public Map<String, String> getNodes() {
        // Key and value are the same base URL, since a single server has no separate node name.
        return Collections.singletonMap(baseUrl, baseUrl);
    }

    @Override
    public shaded.org.apache.solr.client.solrj.SolrClient createSolrServer(String solrCollectionName) {
        return new HttpSolrClient.Builder(baseUrl + "/" + solrCollectionName).build();
    }
}
