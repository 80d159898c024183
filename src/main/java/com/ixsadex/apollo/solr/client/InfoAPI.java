/*
 * Reads a Solr node's system information with a GET to /admin/info/system through the base class
 * and maps the JSON into nested plain classes. Host figures come from "system" and JVM memory from
 * jvm.memory.raw. The returned object is stamped with the node's base URI, so replies from several
 * nodes can be told apart.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

/**
 * System information of one Solr node (/admin/info/system).
 */
public class InfoAPI extends BaseSolrAPI {

    private static final String url = "/admin/info/system";

    InfoAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
        super(client, metricRegistry, baseUri);
    }

    public SystemInfo getSystemInfo() throws SolrAPIException, IOException {

        // Sends no query parameters.
        SystemInfo info = doGetRequest(url, new MultivaluedMapImpl(), SystemInfo.class);
        // Set after parsing because Solr's JSON has no such field; without this line it would stay
        // null.
        info.baseUrl = getBaseUri();
        return info;
    }

    /**
     * Unknown JSON properties are ignored here and in the nested classes, so extra fields in
     * Solr's reply do not break parsing.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SystemInfo {

        /**
         * The node's base URL; not part of Solr's reply.
         */
        public String baseUrl;

        @JsonProperty("system")
        public HostInfo hostInfo;

        @JsonProperty("jvm")
        public JvmInfo jvminfo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HostInfo {

        /**
         * Boxed types, so a figure the node leaves out stays null instead of reading as zero.
         */
        public Long committedVirtualMemorySize;
        public Long freePhysicalMemorySize;
        public Long freeSwapSpaceSize;
        public Long maxFileDescriptorCount;
        public Long openFileDescriptorCount;
        public Long processCpuTime;
        public Long totalPhysicalMemorySize;
        public Long totalSwapSpaceSize;
        public Double systemLoadAverage;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class JvmInfo {

        @JsonProperty("memory")
        public MemoryInfo memoryInfo;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MemoryInfo {

        public RawMemory raw;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class RawMemory {

        public Long free;
        public Long max;
        public Long total;
        public Long used;

        /**
         * The JSON key contains a percent sign, so the property needs an explicit name.
         */
        @JsonProperty("used%")
        public Double usedPct;
    }
}
