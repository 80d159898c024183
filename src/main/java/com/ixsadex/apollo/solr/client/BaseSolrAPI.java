/*
 * Sends HTTP requests to a Solr node through a Jersey client and turns any non-success reply into
 * a SolrAPIException. Every request method funnels into the six-argument doRequest. That method
 * picks a base URI, appends hand-encoded query parameters, adds headers and an optional entity,
 * times the call in the MetricRegistry and returns the ClientResponse only for 2xx statuses. The
 * base URI comes from a fixed string or from a SolrLoadBalancer, depending on the constructor
 * used. Typed callers use doGetRequest with a class, which forces a JSON reply and maps it with
 * Jackson.
 */
package com.ixsadex.apollo.solr.client;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.ixsadex.apollo.solr.client.models.SolrError;
import com.ixsadex.apollo.solr.client.models.SolrErrorResponse;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.codehaus.jackson.map.ObjectMapper;

abstract class BaseSolrAPI {

    private static final Logger logger = LoggerFactory.getLogger(BaseSolrAPI.class);

    private final Client client;
    private final MetricRegistry metricRegistry;
    /**
     * Set only by the string constructor; when loadBalancer is set, getBaseUri ignores this field.
     */
    private String baseUri;
    /**
     * Left null by the string constructor, in which case getBaseUri falls back to baseUri.
     */
    private SolrLoadBalancer loadBalancer;

    /**
     * Shared by all instances and used only by doPostRequest, so its posts send a JSON content
     * type; the full-response variants send whatever headers the caller passes.
     */
    private static final MultivaluedMap<String, String> headers = new MultivaluedMapImpl();

    static {
        headers.add("Content-Type", "application/json");
    }

    BaseSolrAPI(Client client, MetricRegistry metricRegistry, String baseUri) {

        this.client = client;
        this.baseUri = baseUri;
        this.metricRegistry = metricRegistry;
    }

    BaseSolrAPI(Client client, MetricRegistry metricRegistry, SolrLoadBalancer loadBalancer) {

        this.client = client;
        this.loadBalancer = loadBalancer;
        this.metricRegistry = metricRegistry;
    }

    /**
     * Overwrites any wt, indent and json.nl values already in the caller's params map, so that map
     * is changed by the call. json.nl=map asks Solr to render named lists as JSON objects for the
     * mapped classes. Jackson parse errors surface as IOException.
     */
    public <T> T doGetRequest(String uri, MultivaluedMap<String, String> params, Class<T> clazz) throws SolrAPIException, IOException {

        // Always want the response to be returned in JSON format.
        params.putSingle("wt", "json");
        params.putSingle("indent", "true");
        params.putSingle("json.nl", "map");

        // Perform request
        String resp = doGetRequest(uri, params);

        ObjectMapper mapper = new ObjectMapper();
        return mapper.readValue(resp, clazz);
    }

    public ClientResponse doGetRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers)
            throws SolrAPIException {
        return doGetRequestFullResponse(uri, params, headers, false);

    }

    /**
     * With lb true and a load balancer configured, the request goes to a random endpoint rather
     * than the balancer's default one.
     */
    public ClientResponse doGetRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers,
                                                   boolean lb)
            throws SolrAPIException {
        return doRequest(uri, "GET", params, headers, null, lb);
    }

    public ClientResponse doPostRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers,
                                                    Object entity)
            throws SolrAPIException {
        return doPostRequestFullResponse(uri, params, headers, entity, false);
    }

    public ClientResponse doPostRequestFullResponse(String uri, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers,
                                                    Object entity, boolean lb)
            throws SolrAPIException {
        return doRequest(uri, "POST", params, headers, entity, lb);
    }

    /**
     * Sends no headers; a returned string always comes from a 2xx reply, because doRequest throws
     * otherwise.
     */
    public String doGetRequest(String uri, MultivaluedMap<String, String> params) throws SolrAPIException {

        return getResponseEntityAsString(doRequest(uri, "GET", params, null, null));
    }

    String doPostRequest(String uri, MultivaluedMap<String, String> params, Object entity) throws SolrAPIException {

        return getResponseEntityAsString(doRequest(uri, "POST", params, headers, entity));
    }

    ClientResponse doRequest(String uri, String httpMethod, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, Object entity)
            throws SolrAPIException {
        return doRequest(uri, httpMethod, params, headers, entity, false);
    }

    /**
     * Throws IllegalStateException, not SolrAPIException, when getBaseUri yields null.
     */
    ClientResponse doRequest(String uri, String httpMethod, MultivaluedMap<String, String> params, MultivaluedMap<String, String> headers, Object entity
            , boolean lb) throws SolrAPIException {

        String baseUri = getBaseUri(lb);
        if (baseUri == null) {
            throw new IllegalStateException("Could not get root uri for Solr node. Please check if Solr is up and running.");
        }

        String u = baseUri + uri;

        // Build the URL with the query string params manually, taking full responsibility for encoding.
        StringBuffer uriBuilder = new StringBuffer();
        uriBuilder.append(u);
        // Each pair is written as "&key=value", so the query reads like "?&wt=json&action=STATUS".
        // A key with several values repeats once per value. Keys and values are form-encoded as
        // UTF-8, so a space becomes "+".
        uriBuilder.append("?");
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
            for (String value : entry.getValue()) {
                try {
                    uriBuilder.append("&" + URLEncoder.encode(entry.getKey(), "UTF-8") + "=");
                    uriBuilder.append(URLEncoder.encode(value, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    // Every Java platform must support UTF-8, so this branch is not expected to
                    // run.
                    throw new RuntimeException("D'oh", e);
                }
            }
        }

        WebResource resource = client.resource(uriBuilder.toString());

        WebResource.Builder b = resource.getRequestBuilder();
        if (headers != null) {
            for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                for (String value : entry.getValue()) {
                    b = b.header(entry.getKey(), value);
                }
            }
        }
        if (entity != null) {
            b = b.entity(entity);
        }

        // The timer name comes from the final URI's host and port, so each node and HTTP method
        // gets its own timer.
        Timer.Context tc = getTimer(resource.getURI(), httpMethod).time();

        ClientResponse resp;
        try {
            logger.debug("About to make " + httpMethod + " request to Solr " + u + ", params=" + params + ", headers=" + headers + ", entity="
                    + entity);
            resp = b.method(httpMethod, ClientResponse.class);
        } finally {
            // Stopping in finally records the duration even when the client call throws.
            tc.stop();
        }

        int status = resp.getStatus();
        // fromStatusCode returns null for codes the enum does not list, and those codes take the
        // error branch just like 4xx and 5xx.
        Response.StatusType statusType = Response.Status.fromStatusCode(status);
        if (statusType != null && statusType.getFamily().equals(Response.Status.Family.SUCCESSFUL)) {
            // The HTTP response status code is 2xx which indicates a successful request
            return resp;
        } else { // An error occurred. The response entity should contain more information about the error.

            // Read the entity into a string
            String respAsString = resp.getEntity(String.class);

            // If the body parses as Solr's JSON error object, its inner error is thrown. A body
            // that cannot be parsed, such as an HTML page, is wrapped with the HTTP status as code
            // and the raw body as message.
            try {
                ObjectMapper mapper = new ObjectMapper();
                SolrErrorResponse error = mapper.readValue(respAsString, SolrErrorResponse.class);
                // Try to parse the entity as the error JSON object sent back by Solr

                throw new SolrAPIException(error.error);
            } catch (IOException e) { // Could not parse the entity as JSON. We'll just create
                // an error object with the status code and raw response entity

                SolrError error = new SolrError();
                error.code = status;
                error.msg = respAsString;

                throw new SolrAPIException(error);
            }
        }
    }

    public static String getResponseEntityAsString(ClientResponse response) {
        return response.getEntity(String.class);
    }

    private Timer getTimer(URI uri, String httpMethod) {

        return metricRegistry.timer(getName(uri, httpMethod));
    }

    public static String getName(URI uri, String httpMethod) {

        return MetricRegistry.name("solr", uri.getHost() + "-" + uri.getPort(), methodNameString(httpMethod));

    }

    private static String methodNameString(String httpMethod) {

        return httpMethod.toLowerCase() + "-requests";
    }

    public String getBaseUri() {
        return getBaseUri(false);
    }

    public String getBaseUri(boolean lb) {

        String res;

        if (loadBalancer != null) {
            if (lb) {
                res = loadBalancer.getRandomEndpoint();
            } else {
                res = loadBalancer.getEndpoint();
            }
        } else {
            res = baseUri;
        }

        logger.trace("Solr base uri = " + res);

        return res;
    }
}
