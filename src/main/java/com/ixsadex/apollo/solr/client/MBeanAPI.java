/*
 * Fetches a core's query-handler MBean statistics from one Solr node with a single GET and keeps
 * those whose implementing class matches. The reply's "solr-mbeans" object is read as category,
 * then handler name, then info, and only the QUERYHANDLER category is used.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * MBean statistics of the cores of one Solr node (/&lt;core&gt;/admin/mbeans).
 */
public class MBeanAPI extends BaseSolrAPI {

    public MBeanAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
        super(client, metricRegistry, baseUri);
    }

    /**
     * The query handlers of a core whose class is className, keyed by handler name.
     */
    public Map<String, MBeanInfo> getQueryMBeansOfClass(String core, String className) throws SolrAPIException, IOException {

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        // Requests only the QUERYHANDLER category, with stats turned on so that MBeanInfo.stats is
        // filled.
        params.add("cat", "QUERYHANDLER");
        params.add("stats", "true");

        MBeansResponse resp = doGetRequest("/" + core + "/admin/mbeans", params, MBeansResponse.class);

        Map<String, MBeanInfo> result = new HashMap<>();
        // Handler names stay as keys. For example, handlers /select and /query of the requested
        // class give a two-entry map, and no match gives an empty map.
        for (Map.Entry<String, MBeanInfo> entry : resp.mbeans.get("QUERYHANDLER").entrySet()) {
            // Exact class-name match. Calling equals on className means an entry with no class
            // simply does not match.
            if (className.equals(entry.getValue().className)) {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    private static class MBeansResponse {

        /**
         * The JSON key is hyphenated, so the property needs an explicit name.
         */
        @JsonProperty("solr-mbeans")
        public Map<String, Map<String, MBeanInfo>> mbeans;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MBeanInfo {

        @JsonProperty("class")
        public String className;

        public MBeanStats stats;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MBeanStats {

        /**
         * Primitive fields, so a stats block that lacks these keys reads as 0.
         */
        public long requests;
        public double totalTime;
    }
}
