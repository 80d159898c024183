/*
 * Wraps Solr's CoreAdmin endpoint at /admin/cores with methods to read core status and to create,
 * reload and unload cores, each sent as a GET through BaseSolrAPI. Status and create calls map the
 * JSON reply into the nested response classes. Reload and unload discard the body and rely on
 * doRequest throwing for non-2xx replies. Optional settings are added as parameters only when
 * given, so Solr's own defaults apply otherwise.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.solr.client.models.ResponseHeader;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

import shaded.org.codehaus.jackson.annotate.JsonIgnoreProperties;
import shaded.org.codehaus.jackson.annotate.JsonProperty;

public class CoreAdminAPI extends BaseSolrAPI {

    private static final String url = "/admin/cores";

    /**
     * Public, unlike the load-balancer constructor, so code outside the package can build this
     * class only against a fixed base URI.
     */
    public CoreAdminAPI(Client client, MetricRegistry metricRegistry, String baseUri) {
        super(client, metricRegistry, baseUri);
    }

    CoreAdminAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {

        super(client, metricRegistry, loadBalancer);
    }

    /**
     * Get the Solr status for named core.
     *
     * @param core Name of the core to retrieve status information for.
     * @return The status of the core.
     * @throws SolrAPIException
     */
    public SolrCoreStatus getCoreStatus(String core) throws SolrAPIException, IOException {

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("wt", "json");
        params.add("action", "STATUS");
        params.add("core", core);

        SolrCoreAdminStatusResponse resp = doGetRequest(url, params, SolrCoreAdminStatusResponse.class);

        // Solr keys the status map by core name, so this returns null when the named core is not
        // in the reply.
        return resp.status.get(core);
    }

    public SolrCoreAdminStatusResponse getAllCoreStatus() throws SolrAPIException, IOException {

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("wt", "json");
        params.add("action", "STATUS");

        // Without a core parameter, the status map holds an entry for every core the node reports.
        return doGetRequest(url, params, SolrCoreAdminStatusResponse.class);
    }

    public void createCore(String coreName, String instanceDir, String config, String schema, String dataDir, boolean persist, boolean loadOnStartup,
                           Map<String, String> coreProps)
            throws SolrAPIException, IOException {

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("wt", "json");
        params.add("action", "CREATE");
        params.add("name", coreName);
        params.add("instanceDir", instanceDir);

        if (config != null) {
            params.add("config", config);
        }

        if (schema != null) {
            params.add("schema", schema);
        }

        if (dataDir != null) {
            params.add("dataDir", dataDir);
        }

        // Booleans are sent only when true, as "true"; passing false leaves the parameter out
        // rather than sending "false".
        if (persist) {
            params.add("persist", Boolean.toString(persist));
        }

        if (loadOnStartup) {
            params.add("loadOnStartup", Boolean.toString(loadOnStartup));
        }

        if (coreProps != null) {
            for (Map.Entry<String, String> coreProp : coreProps.entrySet()) {
                // Each extra property gets a prefix, e.g. {"shard": "s1"} becomes
                // property.shard=s1.
                params.add("property." + coreProp.getKey(), coreProp.getValue());
            }
        }

        SolrCoreAdminCreateResponse resp = doGetRequest(url, params, SolrCoreAdminCreateResponse.class);

        // Runs only when the JVM has assertions enabled; otherwise the create reply is mapped but
        // not checked.
        assert resp.core.equals(coreName);
    }

    public void reloadCore(String coreName) throws SolrAPIException {

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("wt", "json");
        params.add("action", "RELOAD");
        params.add("core", coreName);

        // The response body is read as a string and discarded; only a non-2xx reply raises an
        // error.
        doGetRequest(url, params);
    }

    public void unloadCore(String coreName, boolean deleteIndex, boolean deleteDataDir, boolean deleteInstanceDir) throws SolrAPIException {

        MultivaluedMap<String, String> params = new MultivaluedMapImpl();
        params.add("wt", "json");
        params.add("action", "UNLOAD");
        params.add("core", coreName);

        // As in createCore, each delete flag is sent only when true.
        if (deleteIndex) {
            params.add("deleteIndex", Boolean.toString(deleteIndex));
        }

        if (deleteDataDir) {
            params.add("deleteDataDir", Boolean.toString(deleteDataDir));
        }

        if (deleteInstanceDir) {
            params.add("deleteInstanceDir", Boolean.toString(deleteInstanceDir));
        }

        doGetRequest(url, params);
    }

    /**
     * Unknown properties are ignored, so keys Solr adds to its reply do not make mapping fail.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SolrCoreAdminStatusResponse {

        public ResponseHeader responseHeader;
        public Map<String, String> initFailures;
        /**
         * Keyed by core name; each value holds the per-core details that getCoreStatus picks out.
         */
        public Map<String, SolrCoreStatus> status;
        public String defaultCoreName;

        @Override
        public String toString() {

            return "SolrCoreAdminStatusResponse [responseHeader=" + responseHeader + ", initFailures=" + initFailures + ", status=" + status + ", " +
                    "defaultCoreName=" + defaultCoreName + "]";
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SolrCoreAdminCreateResponse {

        public String core;

        @Override
        public String toString() {

            return "SolrCoreAdminCreateResponse [core=" + core + "]";
        }
    }

    /**
     * Per-core details from a STATUS reply; index holds the nested index statistics.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SolrCoreStatus {

        public String name;
        public boolean isDefaultCore;
        public String instanceDir;
        public String dataDir;
        public String config;
        public String schema;
        public Date startTime;
        public long uptime;
        public SolrCoreIndex index;

        @Override
        public String toString() {

            return "SolrCollectionStatus [name=" + name + ", isDefaultCore=" + isDefaultCore + ", instanceDir=" + instanceDir + ", dataDir=" + dataDir
                    + ", config=" + config + ", schema=" + schema + ", " + "startTime=" + startTime + ", uptime=" + uptime + ", index=" + index +
                    "]";
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SolrCoreIndex {

        public int numDocs;
        /**
         * Solr names this field maxDoc in JSON; the annotation maps it onto maxDocs.
         */
        @JsonProperty("maxDoc")
        public int maxDocs;
        public int deletedDocs;
        public long version;
        public int segmentCount;
        public boolean current;
        public boolean hasDeletions;
        public String directory;
        public Map<String, String> userData;
        public Date lastModified;
        public long sizeInBytes;
        public String size;

        @Override
        public String toString() {

            return "SolrCollectionIndex [numDocs=" + numDocs + ", maxDocs=" + maxDocs + ", deletedDocs=" + deletedDocs + ", version=" + version + "," +
                    " " + "segmentCount=" + segmentCount + ", current=" + current + ", hasDeletions=" + hasDeletions + ", directory=" + directory + ", "
                    + "userData=" + userData + ", lastModified=" + lastModified + ", sizeInBytes=" + sizeInBytes + ", size=" + size + "]";
        }
    }
}
