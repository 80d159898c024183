/*
 * Creates the shared Jersey client, set up with the injected JSON provider, and builds dynamic
 * proxies that turn calls on a JAX-RS interface into HTTP requests to a discovered instance of the
 * service it names. getResourceClient finds one instance through the service cache, derives the
 * API root from its registered descriptor and wraps that root in a ResourceClientHandler. On each
 * call the handler reads the interface's and the method's annotations to build the URI, headers,
 * Accept and Content-Type. It sends the request with the shared client and throws error statuses
 * as a RESTError.
 */
package com.ixsadex.apollo.component;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Optional;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.rest.StatusHelper;
import com.ixsadex.apollo.service.ApolloWebModule;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.GenericType;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.client.config.ClientConfig;
import com.sun.jersey.api.client.config.DefaultClientConfig;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.CookieParam;
import javax.ws.rs.FormParam;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.MatrixParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The shared Jersey client, and clients for the JAX-RS interfaces of registered services
 * (interfaces carrying {@code @ServiceName} and {@code @Path}, like the resources implementing them).
 */
@Singleton
public class ClientComponent {
  private static final Logger LOG = LoggerFactory.getLogger(ClientComponent.class);

  private final ServiceProviderCacheComponent serviceCache;
  private final MetricRegistry metricRegistry;
  private final Client client;

  @Inject
  public ClientComponent(ServiceProviderCacheComponent serviceCache, MetricRegistry metricRegistry, ApolloWebModule.JsonProvider jsonProvider) {
    this.serviceCache = serviceCache;
    this.metricRegistry = metricRegistry;
    ClientConfig config = new DefaultClientConfig();
    // Registering the JSON provider here lets every request built from this client write and read
    // JSON entities with it.
    config.getSingletons().add(jsonProvider);
    this.client = Client.create(config);
  }

  public Client getJerseyClient() {
    return client;
  }

  public MetricRegistry getMetricRegistry() {
    return metricRegistry;
  }

  /**
   * A client of the service named by the interface's {@code @ServiceName}, calling one of its
   * registered instances over HTTP; absent while no instance is registered.
   */
  public <T> Optional<T> getResourceClient(Class<T> clientInterface) {
    ServiceName serviceName = clientInterface.getAnnotation(ServiceName.class);
    if (serviceName == null) {
      throw new IllegalArgumentException(clientInterface.getName() + " has no @ServiceName");
    }
    ServiceInstance<ResourceDescriptor> instance;
    // A lookup failure is logged and treated like having no instance, so callers see absent in
    // both cases.
    try {
      instance = serviceCache.get().getServiceInstance(serviceName.value(), "v1");
    } catch (Exception e) {
      LOG.warn("Could not look up service '" + serviceName.value() + "'", e);
      return Optional.absent();
    }
    if (instance == null) {
      return Optional.absent();
    }
    // the registered URI is <context path><base API URI>/<resource path>; calls go to <context path><base API URI>
    ResourceDescriptor descriptor = instance.getPayload();
    // For example a uri of /ctx/api/v1/things with baseApiUri /api/v1 gives apiPath /ctx/api/v1:
    // everything up to and including the first occurrence of the base URI.
    String apiPath = descriptor.uri.substring(0, descriptor.uri.indexOf(descriptor.baseApiUri) + descriptor.baseApiUri.length());
    // A registered SSL port chooses both the https scheme and that port; otherwise the call uses
    // http and the plain port.
    URI root = UriBuilder.fromPath(apiPath).scheme(instance.getSslPort() != null ? "https" : "http")
        .host(instance.getAddress()).port(instance.getSslPort() != null ? instance.getSslPort() : instance.getPort()).build();
    return Optional.of(clientInterface.cast(Proxy.newProxyInstance(clientInterface.getClassLoader(),
        new Class<?>[]{clientInterface}, new ResourceClientHandler(clientInterface, root))));
  }

  /** Turns a call of an interface method into the HTTP request its JAX-RS annotations describe. */
  private class ResourceClientHandler implements InvocationHandler {
    private final Class<?> clientInterface;
    private final URI root;

    ResourceClientHandler(Class<?> clientInterface, URI root) {
      this.clientInterface = clientInterface;
      this.root = root;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      // Object methods such as toString, equals and hashCode run on the handler itself rather than
      // becoming HTTP calls.
      if (method.getDeclaringClass() == Object.class) {
        return method.invoke(this, args);
      }
      UriBuilder uri = UriBuilder.fromUri(root);
      // The interface's @Path comes first, then the method's, so /things and /{id} give
      // root/things/{id}.
      for (Path path : new Path[]{clientInterface.getAnnotation(Path.class), method.getAnnotation(Path.class)}) {
        if (path != null) {
          uri.path(path.value());
        }
      }
      Map<String, Object> pathValues = new HashMap<>();
      Map<String, Object> headers = new HashMap<>();
      Object entity = null;
      Annotation[][] parameterAnnotations = method.getParameterAnnotations();
      for (int i = 0; i < parameterAnnotations.length; i++) {
        boolean isEntity = true;
        for (Annotation annotation : parameterAnnotations[i]) {
          if (annotation instanceof PathParam) {
            // Path values are only collected here and filled in when the URI is built; null query
            // and header arguments are left out of the request.
            pathValues.put(((PathParam) annotation).value(), args[i]);
          } else if (annotation instanceof QueryParam && args[i] != null) {
            uri.queryParam(((QueryParam) annotation).value(), args[i]);
          } else if (annotation instanceof HeaderParam && args[i] != null) {
            headers.put(((HeaderParam) annotation).value(), args[i]);
          }
          // A parameter is the entity only if none of its annotations is a JAX-RS parameter or
          // @Context annotation, so an unannotated parameter counts, and with several such
          // parameters the last one wins.
          isEntity &= !(annotation instanceof PathParam || annotation instanceof QueryParam || annotation instanceof HeaderParam
              || annotation instanceof Context || annotation instanceof FormParam || annotation instanceof MatrixParam
              || annotation instanceof CookieParam);
        }
        if (isEntity) {
          entity = args[i];
        }
      }
      WebResource.Builder request = client.resource(uri.buildFromMap(pathValues)).getRequestBuilder();
      for (Map.Entry<String, Object> header : headers.entrySet()) {
        request = request.header(header.getKey(), header.getValue());
      }
      // The method's @Produces wins over the interface's, and with neither the Accept header is
      // JSON.
      request = request.accept(mediaType(method.getAnnotation(Produces.class) != null
          ? method.getAnnotation(Produces.class).value() : clientInterface.isAnnotationPresent(Produces.class)
          ? clientInterface.getAnnotation(Produces.class).value() : null));
      String verb = verbOf(method);
      ClientResponse response;
      // A null entity argument sends the request without a body or a Content-Type.
      if (entity != null) {
        request = request.type(mediaType(method.getAnnotation(Consumes.class) != null
            ? method.getAnnotation(Consumes.class).value() : clientInterface.isAnnotationPresent(Consumes.class)
            ? clientInterface.getAnnotation(Consumes.class).value() : null));
        response = request.method(verb, ClientResponse.class, entity);
      } else {
        response = request.method(verb, ClientResponse.class);
      }
      // Any 4xx or 5xx status becomes a thrown RESTError instead of a return value.
      if (response.getStatus() >= 400) {
        throw error(response);
      }
      // Void methods and empty responses return null, and the response is closed because no entity
      // will be read from it.
      if (method.getReturnType() == void.class || !response.hasEntity()) {
        response.close();
        return null;
      }
      // Passing the generic return type keeps its type arguments, so a method returning List<Foo>
      // gets its elements read as Foo.
      return response.getEntity(new GenericType<Object>(method.getGenericReturnType()));
    }

    private RESTError error(ClientResponse response) {
      // A JSON error body is read as a RESTError; any other body becomes the message of a
      // RESTError built from the status code.
      if (response.getType() != null && response.getType().isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
        return response.getEntity(RESTError.class);
      }
      return new RESTError(StatusHelper.fromStatusCode(response.getStatus()), Errors.WebApplication,
          response.hasEntity() ? response.getEntity(String.class) : null);
    }

    @Override
    public String toString() {
      return "client of " + clientInterface.getName() + " at " + root;
    }
  }

  /** JSON when the method allows it (or declares nothing), else its first media type. */
  private static String mediaType(String[] declared) {
    if (declared == null) {
      return MediaType.APPLICATION_JSON;
    }
    for (String type : declared) {
      if (MediaType.valueOf(type).isCompatible(MediaType.APPLICATION_JSON_TYPE)) {
        return MediaType.APPLICATION_JSON;
      }
    }
    return MediaType.valueOf(declared[0]).getType() + "/" + MediaType.valueOf(declared[0]).getSubtype();
  }

  private static String verbOf(Method method) {
    for (Annotation annotation : method.getAnnotations()) {
      javax.ws.rs.HttpMethod verb = annotation.annotationType().getAnnotation(javax.ws.rs.HttpMethod.class);
      if (verb != null) {
        return verb.value();
      }
    }
    throw new IllegalArgumentException(method + " has no HTTP method annotation");
  }
}
