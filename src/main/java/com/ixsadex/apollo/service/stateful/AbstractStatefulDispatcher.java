/*
 * Holds the shared logic for Jersey request dispatchers on @Stateful resource methods of
 * @ServiceName resources. The constructor checks both annotations and fixes the service name and
 * timer. Subclasses derive a job id from the request URI through getJobIdFromURL and getPath, find
 * the owning instance through the ServiceCache, and forward the request with dispatchRemotely.
 * That call rebuilds the target URI, copies headers and the optional body, and returns the async
 * client future. toResponseFuture adapts that future into a JAX-RS Response future.
 */
package com.ixsadex.apollo.service.stateful;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Optional;
import com.google.common.util.concurrent.Futures;
import com.ixsadex.apollo.client.ServiceCache;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.resources.AbstractProxyResource;
import com.ixsadex.apollo.rest.Stateful;
import com.sun.jersey.api.client.AsyncWebResource;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.core.ExtendedUriInfo;
import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.model.AbstractResourceMethod;
import com.sun.jersey.spi.dispatch.RequestDispatcher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Future;

import javax.annotation.Nullable;
import javax.ws.rs.Path;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.PathSegment;
import javax.ws.rs.core.Response;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractStatefulDispatcher implements RequestDispatcher {

    private static final Logger LOG = LoggerFactory.getLogger(RedirectingStatefulDispatcher.class);
    /**
     * Added to every forwarded request with value "true".
     */
    public static final String REMOTE_DISPATCH_HEADER = "fusion-remote-dispatch";
    private final AbstractResourceMethod abstractResourceMethod;
    private final ServiceCache serviceCache;
    protected final ClientComponent clientComponent;

    private final Timer remoteDispatchTimer;
    private final Stateful statefulAnnot;
    private final String serviceName;


    public AbstractStatefulDispatcher(AbstractResourceMethod abstractResourceMethod, ServiceCache serviceCache, ClientComponent clientComponent, MetricRegistry metricRegistry) {
        this.abstractResourceMethod = abstractResourceMethod;
        this.serviceCache = serviceCache;
        this.clientComponent = clientComponent;
        if (metricRegistry != null) {
            // The name comes from the runtime class, so each concrete subclass gets its own timer
            // in the registry. Without a registry the timer still counts but is not registered
            // anywhere.
            this.remoteDispatchTimer = metricRegistry.timer(MetricRegistry.name(this.getClass(), "remote.dispatch.timer"));
        } else
            this.remoteDispatchTimer = new Timer();

        final Method method = abstractResourceMethod.getMethod();

        // Do basic resource method validation
        final Stateful stateful = method.getAnnotation(Stateful.class);
        if (stateful == null)
            throw new IllegalArgumentException("This dispatcher can only be used with @Stateful resources");

        statefulAnnot = stateful;

        // Do basic resource validation
        final ServiceName serviceName = abstractResourceMethod.getDeclaringResource().getAnnotation(ServiceName.class);
        if (serviceName == null)
            throw new IllegalArgumentException("This dispatcher can only be used with @ServiceName resources");

        this.serviceName = serviceName.value();
    }

    public String getServiceName() {
        return serviceName;
    }

    public Stateful getStatefulAnnotation() {
        return statefulAnnot;
    }

    @VisibleForTesting
    protected String getPath(Method method, Stateful stateful) {
        final String path;
        if (!stateful.param().isEmpty()) {
            path = stateful.param();
        } else {
            if (method.getParameterTypes().length == 1) {
                if (method.getParameterAnnotations()[0].length == 1) {
                    final Optional<Path> p = getPathParam(method.getParameterAnnotations()[0]);
                    if (p.isPresent()) {
                        path = p.get().value();
                    } else {
                        path = stateful.param();
                    }
                } else {
                    path = stateful.param();
                }
            } else {
                path = stateful.param();
            }
        }

        if (path.isEmpty()) {
            throw new IllegalArgumentException("Stateful#param must be a non-empty String");
        }
        return path;
    }

    @VisibleForTesting
    protected Optional<Path> getPathParam(Annotation[] annotations) {
        for (Annotation a : annotations) {
            if (a instanceof Path)
                return Optional.of((Path)a);
        }

        return Optional.absent();
    }

    @VisibleForTesting
    protected String getJobType() {
        final String jobType;
        if (statefulAnnot.type().isEmpty()) {
            jobType = serviceName;
        } else {
            jobType = statefulAnnot.type();
        }
        return jobType;
    }

    @VisibleForTesting
    protected String getJobIdFromURL(ExtendedUriInfo uriInfo) {
        if (statefulAnnot.redirectAll()) {
            return "_redirect";
        }

        final Method method = abstractResourceMethod.getMethod();
        final String path = getPath(method, statefulAnnot);
        final List<PathSegment> pathSegments = uriInfo.getPathSegments(path);
        final String jobId;
        if (pathSegments != null && pathSegments.size() > 0) {
            jobId = pathSegments.get(0).getPath();
        } else {
            throw new IllegalArgumentException("Annotated resource method must have path segment matching the Stateful#param");
        }

        return jobId;
    }

    protected URI relativizeJobUri(URI baseUri, URI requestUri, URI serviceUri) {
        final URI relativeUri = baseUri.relativize(requestUri);
        final URI serviceBaseUri = serviceUri.resolve("./");
        return serviceBaseUri.resolve(relativeUri);
    }

    /**
     * Any lookup exception is turned into absent, so callers cannot tell a failed lookup from no
     * match. A match needs the built URI spec to equal the given string exactly, and the first
     * match wins.
     */
    protected Optional<ServiceInstance<ResourceDescriptor>> getServiceInstanceForJob(String serviceName, String jobResourceUri) {
        final List<ServiceInstance<ResourceDescriptor>> serviceInstances;
        try {
            serviceInstances = serviceCache.getServiceInstances(serviceName, "v1");
        } catch (Exception e) {
            return Optional.absent();
        }

        for (ServiceInstance<ResourceDescriptor> serviceInstance : serviceInstances) {
            if (serviceInstance.buildUriSpec().equals(jobResourceUri)) {
                return Optional.of(serviceInstance);
            }
        }

        return Optional.absent();
    }


    /**
     * Unlike the single-instance lookup, this lets cache exceptions reach the caller.
     */
    protected Collection<ServiceInstance<ResourceDescriptor>> getAllServiceInstancesForJob(String serviceName) throws Exception {
        return serviceCache.getServiceInstances(serviceName, "v1");

    }

    /**
     * Matches by method name alone, so among same-named descriptors the first one listed wins.
     */
    protected Optional<ResourceMethodDescriptor> getResourceMethodDescriptor(String methodName, ServiceInstance<ResourceDescriptor> serviceInstance) {
        for (ResourceMethodDescriptor method : serviceInstance.getPayload().methods) {
            if (methodName.equals(method.name)) {
                return Optional.of(method);
            }
        }

        return Optional.absent();
    }

    /**
     * The instance must be present, since get on an absent Optional throws. The timer covers only
     * looking up the method, building the URI and issuing the async request, because the returned
     * future completes after the timer context closes.
     */
    protected Future<ClientResponse> dispatchRemotely(HttpContext context, String serviceName, Optional<ServiceInstance<ResourceDescriptor>> theServiceInstance) throws URISyntaxException {
        try (final Timer.Context timerContext = remoteDispatchTimer.time()) {
            String methodName = abstractResourceMethod.getMethod().getName();
            // The remote instance must advertise a method with the same name as the local resource
            // method, or the dispatch fails with IllegalStateException.
            Optional<ResourceMethodDescriptor> method = getResourceMethodDescriptor(methodName, theServiceInstance.get());
            if (!method.isPresent()) {
                throw new IllegalStateException("Could not load JAX-RS method " + methodName
                    + " from ServiceInstance for " +
                    "service " + serviceName);
            }

            // Get the remote request to make
            final URI baseUri = context.getUriInfo().getBaseUri();
            final URI requestUri = context.getUriInfo().getRequestUri();
            final URI serviceUri = new URI(theServiceInstance.get().buildUriSpec());

            // Expect that serviceInstance.uriSpec builds a "child" URL that is a clean match to our request
            final URI finalUri = relativizeJobUri(baseUri, requestUri, serviceUri);
            AsyncWebResource resource = clientComponent.getJerseyClient().asyncResource(finalUri);
            AsyncWebResource.Builder builder = addHeaders(context.getRequest().getRequestHeaders(), resource);

            final Future<ClientResponse> clientResponse;
            // The request body is read as raw bytes and forwarded only when the remote descriptor
            // declares an entity, so a body-less call gets no entity at all.
            if (method.get().hasEntity) {
                LOG.trace("Do remote dispatch to {}", finalUri);
                clientResponse = builder.method(context.getRequest().getMethod(), ClientResponse.class, context.getRequest().getEntity(byte[].class));
            } else {
                LOG.trace("Do remote dispatch to {}", finalUri);
                clientResponse = builder.method(context.getRequest().getMethod(), ClientResponse.class);
            }

            return clientResponse;
        }
    }

    /**
     * Guava's lazyTransform converts on each get call, not once, so every get runs
     * clientResponseToResponse again on the same ClientResponse.
     */
    protected Future<Response> toResponseFuture(Future<ClientResponse> future) {
        return Futures.lazyTransform(
                future,
                new com.google.common.base.Function<ClientResponse, Response>() {
                    @Nullable
                    @Override
                    public Response apply(@Nullable ClientResponse input) {
                        return AbstractProxyResource.clientResponseToResponse(input);
                    }
                });
    }

    /**
     * Every value of every incoming header is copied, so repeated headers keep all their values.
     * If the incoming request already has the remote-dispatch header, it is sent again alongside
     * the one added here.
     */
    protected AsyncWebResource.Builder addHeaders(MultivaluedMap<String,String> headers, AsyncWebResource webResource) {
        AsyncWebResource.Builder builder = webResource.getRequestBuilder();

        for (String headerKey : headers.keySet()) {
            for (String headerValue : headers.get(headerKey)) {
                builder = builder.header(headerKey,headerValue);
            }
        }
        builder.header(REMOTE_DISPATCH_HEADER, "true"); //mark this as a remote dispatch.

        return builder;
    }

    //special internal 2 tuple.
    protected static class Pair<T1, T2> {
        private final T1 t1;
        private final T2 t2;

        /**
         * Holds two values, either of which may be null; the pair keeps the references it was
         * given and never changes them.
         */
        public Pair(T1 t1, T2 t2) {
            this.t1 = t1;
            this.t2 = t2;
        }

        public T1 getFirst() {
            return t1;
        }

        public T2 getSecond() {
            return t2;
        }

        public static <T1,T2> Pair<T1,T2> create(T1 first, T2 second ) {
            return new Pair<T1,T2>(first,second);
        }
    }
}
