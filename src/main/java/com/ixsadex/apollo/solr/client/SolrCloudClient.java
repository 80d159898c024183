/*
 * SolrCloud client that keeps its own Curator connection to Solr's ZooKeeper for two purposes. It
 * feeds a live-nodes cache to a load balancer, which the Collections and Search APIs send their
 * requests through. It also edits config sets directly under /configs. Creating a collection can
 * first clone a template config set, and deleting one can remove its config set afterwards. The
 * constructor starts the connection, and close shuts the cache and then the connection.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.apache.curator.utils.ZKPaths;

import shaded.org.apache.solr.client.solrj.impl.CloudSolrClient;

/**
 * Client of a SolrCloud cluster, reached through its ZooKeeper.
 */
public class SolrCloudClient extends SolrClient implements Closeable {

    /**
     * The trailing slash lets a name be appended directly, e.g. /configs/logs.
     */
    private static final String CONFIGS = "/configs/";

    private final String zkHost;
    private final String templateConfigName;
    private final CuratorFramework curator;
    private final SolrLiveNodesCache liveNodesCache;
    final CollectionsAPI collectionsAPI;
    private final SearchAPI searchAPI;

    /**
     * @param zkHost             Solr's ZooKeeper, host:port[,host:port...][/chroot]
     * @param templateConfigName the config set that a collection created without a config name gets a copy of
     */
    public SolrCloudClient(Client client, MetricRegistry metricRegistry, String zkHost, String templateConfigName) throws Exception {
        super(client, metricRegistry);
        this.zkHost = zkHost;
        this.templateConfigName = templateConfigName;
        // Retries failed ZooKeeper operations up to 3 times, starting from a 1000 ms base wait
        // that grows exponentially.
        curator = CuratorFrameworkFactory.newClient(zkHost, new ExponentialBackoffRetry(1000, 3));
        curator.start();
        try {
            liveNodesCache = new SolrLiveNodesCache(curator);
        } catch (Exception e) {
            curator.close();
            throw e;
        }
        // One balancer, fed by the live-nodes cache, serves both the Collections and Search APIs.
        SolrLoadBalancer loadBalancer = new SolrLoadBalancer(liveNodesCache);
        collectionsAPI = new CollectionsAPI(client, metricRegistry, loadBalancer);
        searchAPI = new SearchAPI(client, metricRegistry, loadBalancer);
    }

    public SolrLiveNodesCache getSolrLiveNodesCache() {
        return liveNodesCache;
    }

    @Override
    public boolean collectionExists(String solrCollectionName) throws SolrAPIException, IOException {
        // Fetches the full collection list from the Collections API and checks for an exact name
        // match.
        return collectionsAPI.listCollections().contains(solrCollectionName);
    }

    /**
     * Without a config name the collection gets a config set of its own, named after it and copied from the template.
     */
    public void createCollection(CollectionsAPI.CreateCollectionCmd cmd) throws Exception {
        if (cmd.collectionConfigName == null) {
            // The config name is set on a command built from the caller's, so collection logs gets
            // config set logs.
            cmd = new CollectionsAPI.CreateCollectionCmd(cmd);
            cmd.collectionConfigName = cmd.name;
            // An existing config set with that name is reused rather than overwritten, and the
            // template is copied only when none exists.
            if (curator.checkExists().forPath(CONFIGS + cmd.name) == null) {
                copy(CONFIGS + templateConfigName, CONFIGS + cmd.name);
            }
        }
        collectionsAPI.createCollection(cmd);
    }

    private void copy(String from, String to) throws Exception {
        // Creates the target node with the source's data, then recurses into each child depth
        // first, duplicating the whole tree. Creating a path that already exists fails.
        curator.create().forPath(to, curator.getData().forPath(from));
        for (String child : curator.getChildren().forPath(from)) {
            copy(ZKPaths.makePath(from, child), ZKPaths.makePath(to, child));
        }
    }

    /**
     * @param deleteConfigs also delete the collection's own config set (named after it)
     */
    public void deleteCollection(String solrName, boolean deleteConfigs) throws Exception {
        collectionsAPI.deleteCollection(solrName);
        // The config set is removed only after the collection delete has returned, and only if it
        // exists. deletingChildrenIfNeeded removes its whole subtree.
        if (deleteConfigs && curator.checkExists().forPath(CONFIGS + solrName) != null) {
            curator.delete().deletingChildrenIfNeeded().forPath(CONFIGS + solrName);
        }
    }

    public ZookeeperAPI.CollectionState getCollectionInfo(String solrName) throws SolrAPIException, IOException {
        // Requests the cluster state for this name and returns that collection's own entry from
        // it.
        return collectionsAPI.getClusterState(solrName).collections.get(solrName);
    }

    @Override
    public SearchAPI getSearchAPI() {
        return searchAPI;
    }

    @Override
    public Map<String, String> getNodes() {
        // The TreeMap keeps nodes sorted by name.
        Map<String, String> nodes = new TreeMap<>();
        for (String node : liveNodesCache.getLiveNodes()) {
            nodes.put(node, SolrLoadBalancer.toBaseUrl(node));
        }
        return nodes;
    }

    @Override
    public shaded.org.apache.solr.client.solrj.SolrClient createSolrServer(String solrCollectionName) {
        // Each call builds a new SolrJ cloud client on the same ZooKeeper string, so every
        // returned client is a separate object to close.
        CloudSolrClient server = new CloudSolrClient.Builder().withZkHost(zkHost).build();
        server.setDefaultCollection(solrCollectionName);
        return server;
    }

    @Override
    public void close() throws IOException {
        // The cache is closed before the connection it reads from.
        liveNodesCache.close();
        curator.close();
    }
}
