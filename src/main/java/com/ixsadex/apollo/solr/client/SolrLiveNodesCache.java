package com.ixsadex.apollo.solr.client;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.utils.ZKPaths;

/**
 * The live nodes of a SolrCloud cluster (children of /live_nodes in Solr's ZooKeeper, e.g. "127.0.0.1:8983_solr"),
 * kept up to date by a ZooKeeper watch.
 */
public class SolrLiveNodesCache implements Closeable {

    private final PathChildrenCache cache;

    SolrLiveNodesCache(CuratorFramework curator) throws Exception {
        // false: only the child names are needed, so node data is not kept.
        cache = new PathChildrenCache(curator, "/live_nodes", false);
        // BUILD_INITIAL_CACHE makes start block until the current children are loaded, so
        // getLiveNodes answers right after construction.
        cache.start(PathChildrenCache.StartMode.BUILD_INITIAL_CACHE);
    }

    public List<String> getLiveNodes() {
        List<String> nodes = new ArrayList<>();
        for (ChildData child : cache.getCurrentData()) {
            nodes.add(ZKPaths.getNodeFromPath(child.getPath()));
        }
        return nodes;
    }

    @Override
    public void close() throws IOException {
        cache.close();
    }
}
