package com.ixsadex.apollo.solr.client;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Picks the base URL (http://host:port/solr) of a live SolrCloud node.
 */
public class SolrLoadBalancer {

    private final SolrLiveNodesCache liveNodes;

    SolrLoadBalancer(SolrLiveNodesCache liveNodes) {
        this.liveNodes = liveNodes;
    }

    /**
     * The same node as long as the set of live nodes does not change; null when no node is live.
     */
    public String getEndpoint() {
        List<String> nodes = liveNodes.getLiveNodes();
        // The smallest name does not depend on the order ZooKeeper lists children in, so the
        // choice only changes when that node leaves or a smaller one joins.
        return nodes.isEmpty() ? null : toBaseUrl(Collections.min(nodes));
    }

    /**
     * Any live node; null when no node is live.
     */
    public String getRandomEndpoint() {
        List<String> nodes = liveNodes.getLiveNodes();
        // Each call draws again, so successive calls spread over all live nodes.
        return nodes.isEmpty() ? null : toBaseUrl(nodes.get(ThreadLocalRandom.current().nextInt(nodes.size())));
    }

    /**
     * A node name is host:port_context with the context URL-encoded: "127.0.0.1:8983_solr" is http://127.0.0.1:8983/solr.
     */
    static String toBaseUrl(String nodeName) {
        // Splits at the first '_'. A name without one makes substring throw
        // StringIndexOutOfBoundsException.
        int i = nodeName.indexOf('_');
        try {
            return "http://" + nodeName.substring(0, i) + "/" + URLDecoder.decode(nodeName.substring(i + 1), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every JVM supports UTF-8, so this is not reached.
            throw new IllegalStateException(e);
        }
    }
}
