/*
 * Drives Solr's Collections admin endpoint at /admin/collections, building query parameters for
 * the create, reload, delete, list and cluster-status actions and sending each as a GET through
 * BaseSolrAPI. Commands that change collections pass through collectionCommand. It rejects a reply
 * whose header status is not 0 or that carries a failure map, even though the HTTP status was 2xx.
 * The list and cluster-status reads map the reply into small response classes and return one field
 * without that check. CreateCollectionCmd is a Jackson bean that is flattened into request
 * parameters.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.solr.client.models.ResponseHeader;
import com.ixsadex.apollo.solr.client.models.SolrError;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.annotate.JsonAnyGetter;
import shaded.org.codehaus.jackson.annotate.JsonAnySetter;
import shaded.org.codehaus.jackson.annotate.JsonIgnore;
import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.map.annotate.JsonSerialize;

public class CollectionsAPI extends BaseSolrAPI {

    private static final String url = "/admin/collections";
    private static final Logger LOG = LoggerFactory.getLogger(CollectionsAPI.class);

    CollectionsAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
        super(client, metricRegistry, baseUri);
    }

    CollectionsAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {
        super(client, metricRegistry, loadBalancer);
    }

    /**
     * NON_EMPTY drops null fields when the bean is converted to a map, so an unset numShards or
     * replicationFactor is simply not sent.
     */
    @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
    public static class CreateCollectionCmd {

        /**
         * Collection name.
         */
        public String name;

        /**
         * Number of shards.
         */
        public Integer numShards;

        /**
         * Number of replicas.
         */
        public Integer replicationFactor;

        /**
         * Name of the configuration to use, in Zookeeper, for the new collection.
         */
        @JsonProperty("collection.configName")
        public String collectionConfigName;

        /**
         * Hidden as a field but exposed through the any-getter, so each entry becomes its own
         * top-level parameter, e.g. "maxShardsPerNode" -> 2 is sent as maxShardsPerNode=2.
         */
        @JsonIgnore
        public Map<String, Object> additionalProperties = new HashMap<>();

        @JsonAnySetter
        public void addAdditionalProperty(String key, Object value) {
            this.additionalProperties.put(key, value);
        }

        @JsonAnyGetter
        public Map<String, Object> getAdditionalProperties() {
            return this.additionalProperties;
        }

        public CreateCollectionCmd() {

            this(null, null);
        }

        public CreateCollectionCmd(String name, Integer numShards) {

            this(name, numShards, null);
        }

        public CreateCollectionCmd(String name, Integer numShards, Integer replicationFactor) {

            this.name = name;
            this.numShards = numShards;
            this.replicationFactor = replicationFactor;
        }

        /**
         * Copies the extra properties into a new map, so adding properties to the copy leaves the
         * original's map unchanged.
         */
        public CreateCollectionCmd(CreateCollectionCmd other) {

            this.name = other.name;
            this.numShards = other.numShards;
            this.replicationFactor = other.replicationFactor;
            this.collectionConfigName = other.collectionConfigName;
            this.additionalProperties = new HashMap<>(other.additionalProperties);
        }
    }

    /**
     * Create a new Solr collection.
     */
    public void createCollection(CreateCollectionCmd cmd) throws SolrAPIException, IOException {

        MultivaluedMap<String, String> map = new MultivaluedMapImpl();
        map.add("wt", "json");
        map.add("action", "CREATE");

        // Convert the bean to a map
        ObjectMapper mapper = new ObjectMapper();
        // Jackson applies the bean's annotations here, so collectionConfigName appears under the
        // key "collection.configName" and extra properties sit beside the named fields. For
        // example, name "logs" with numShards 2 yields name=logs and numShards=2 next to
        // action=CREATE.
        @SuppressWarnings("unchecked") Map<String, Object> params = mapper.convertValue(cmd, Map.class);
        for (Map.Entry<String, Object> entry : params.entrySet()) {
            // Every value is sent in its toString form, e.g. the Integer 2 becomes "2".
            map.add(entry.getKey(), entry.getValue().toString());
        }

        LOG.info("Creating Solr collection at url '" + url + "' with params " + map.toString());

        collectionCommand(map);
    }

    /**
     * Reload a Solr collection.
     */
    public void reloadCollection(String name) throws SolrAPIException, IOException {

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("wt", "json");
        params.add("action", "RELOAD");
        params.add("name", name);

        LOG.info("Reloading Solr collection at url '" + url + "' with params " + params.toString());

        collectionCommand(params);
    }

    /**
     * Delete a Solr collection.
     */
    public void deleteCollection(String name) throws SolrAPIException, IOException {

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("wt", "json");
        params.add("action", "DELETE");
        params.add("name", name);

        LOG.info("Deleting Solr collection at url '" + url + "' with params " + params.toString());

        collectionCommand(params);
    }

    /**
     * Get a list of all Solr collections.
     *
     * @return a List of collection name strings.
     */
    public List<String> listCollections() throws SolrAPIException, IOException {

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("wt", "json");
        params.add("action", "LIST");

        // No status or failure check is made here; if the reply has no collections entry the
        // returned list is null.
        ListCollectionsResponse resp = doGetRequest(url, params, ListCollectionsResponse.class);

        return resp.collections;
    }

    public ZookeeperAPI.ClusterState getClusterState() throws SolrAPIException, IOException {
        return getClusterState(null);
    }

    /**
     * Get the Solr Collections cluster status
     *
     * @return the cluster state.
     */
    public ZookeeperAPI.ClusterState getClusterState(String collection) throws SolrAPIException, IOException {

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("wt", "json");
        params.add("action", "CLUSTERSTATUS");
        // Without a collection parameter, Solr reports the state of the whole cluster.
        if (collection != null) {
            params.add("collection", collection);
        }

        ClusterStatusResponse r = doGetRequest(url, params, ClusterStatusResponse.class);

        return r.cluster;
    }

    private CollectionResponse collectionCommand(MultivaluedMap<String, String> params) throws SolrAPIException, IOException {

        return collectionCommand(params, CollectionResponse.class);
    }

    /**
     * The action name in error messages is read back from params, e.g. "Could not call Solr
     * Collections 'CREATE' API command - status code is not 0".
     */
    private <T extends CollectionResponse> T collectionCommand(MultivaluedMap<String, String> params, Class<T> clazz)
            throws SolrAPIException, IOException {

        T resp = doGetRequest(url, params, clazz);

        String error = "Could not call Solr Collections '" + params.getFirst("action") + "' API command";
        // Reached only for HTTP 2xx replies, since doRequest throws on anything else; Solr can
        // still report a non-zero status inside the body.
        if (resp.responseHeader.status != 0) {
            throw new SolrAPIException(new SolrError(error + " - status code is not 0", resp.responseHeader.status, resp.failure != null ? resp
                    .failure.toString() : null));
        }

        // A zero status combined with a failure map still counts as an error, and the map's text
        // is carried in the exception.
        if (resp.failure != null) {
            throw new SolrAPIException(new SolrError(error + " - failure response is not empty", resp.responseHeader.status, resp.failure != null ?
                    resp.failure.toString() : null));
        }

        return resp;
    }

    /**
     * Unknown properties are ignored so that extra keys in Solr's reply do not break mapping; each
     * subclass adds the one field its read needs.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class CollectionResponse {

        public ResponseHeader responseHeader;
        public Map<String, String> failure;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ListCollectionsResponse extends CollectionResponse {

        public List<String> collections;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class ClusterStatusResponse extends CollectionResponse {

        public ZookeeperAPI.ClusterState cluster;
    }
}
