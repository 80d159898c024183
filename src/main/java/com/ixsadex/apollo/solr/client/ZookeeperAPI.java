package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.type.TypeReference;

/**
 * Reads the SolrCloud state that Solr keeps in its ZooKeeper, through Solr's ZooKeeper viewer (/admin/zookeeper).
 */
public class ZookeeperAPI extends BaseSolrAPI {

    private static final String url = "/admin/zookeeper";

    ZookeeperAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
        super(client, metricRegistry, loadBalancer);
    }

    /**
     * The state of one collection, from its /collections/&lt;name&gt;/state.json.
     */
    public CollectionState getCollectionState(String collection) throws SolrAPIException, IOException {

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("detail", "true");
        params.add("path", "/collections/" + collection + "/state.json");

        ZnodeResponse resp = doGetRequest(url, params, ZnodeResponse.class);

        Map<String, CollectionState> state = new ObjectMapper().readValue(resp.znode.data, new TypeReference<Map<String, CollectionState>>() {
        });
        return state.get(collection);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ZnodeResponse {

        public Znode znode;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class Znode {

        public String data;
    }

    /**
     * The "cluster" object of a Collections API CLUSTERSTATUS reply.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ClusterState {

        public Map<String, CollectionState> collections;

        @JsonProperty("live_nodes")
        public List<String> liveNodes;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CollectionState {

        public Map<String, ShardInfo> shards;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShardInfo {

        public Map<String, ReplicaInfo> replicas;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReplicaInfo {

        public String state;

        @JsonProperty("base_url")
        public String baseUrl;

        public String core;
    }
}
