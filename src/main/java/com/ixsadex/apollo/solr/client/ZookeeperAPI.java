package com.ixsadex.apollo.solr.client;

import java.util.List;
import java.util.Map;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * The SolrCloud state as Solr keeps it in its ZooKeeper and reports it (Collections API CLUSTERSTATUS): collections,
 * their shards and replicas.
 */
public class ZookeeperAPI {

    /**
     * The "cluster" object of a Collections API CLUSTERSTATUS reply.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ClusterState {

        /**
         * Keyed by collection name.
         */
        public Map<String, CollectionState> collections;

        @JsonProperty("live_nodes")
        public List<String> liveNodes;
    }

    /**
     * ignoreUnknown lets the many other fields of the reply through without failing the parse.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class CollectionState {

        /**
         * Keyed by shard name, e.g. "shard1".
         */
        public Map<String, ShardInfo> shards;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ShardInfo {

        /**
         * Keyed by replica name, e.g. "core_node1".
         */
        public Map<String, ReplicaInfo> replicas;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ReplicaInfo {

        /**
         * The replica state as Solr reports it, e.g. "active", "down" or "recovering".
         */
        public String state;

        @JsonProperty("base_url")
        public String baseUrl;

        public String core;
    }
}
