/*
 * Answers discovery queries about REST services, either from the Curator service registry or, with
 * local=true, from the resource classes of the running JAX-RS application. Registry lookups go
 * through getServiceInstance, which strips the base API URI off each instance's resource and
 * method URIs and then merges equal descriptors; listServices reuses it for every registered name.
 * The local path instead models each @ServiceName class with Jersey's IntrospectionModeller and
 * builds its descriptor under the servlet context path. Registry failures surface as 500 errors
 * and unknown services as 404.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.inject.Inject;
import com.ixsadex.apollo.client.resources.IntrospectionClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollo.component.ConfigurationComponent;
import com.ixsadex.apollo.component.CuratorServiceRegistryComponent;
import com.ixsadex.apollo.component.HistoryStore;
import com.ixsadex.apollo.rest.CuratorRegisteredResource;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.sun.jersey.api.model.AbstractResource;
import com.sun.jersey.server.impl.modelapi.annotation.IntrospectionModeller;
import com.sun.jersey.spi.resource.Singleton;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.apache.curator.x.discovery.ServiceInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
@ServiceName("introspect")
@Path("/introspect")
public class IntrospectionResource extends CuratorRegisteredResource implements IntrospectionClientResource {

  private static final Logger LOG = LoggerFactory.getLogger(IntrospectionResource.class);

  /**
   * Both are injected by Jersey; listLocalServices reads the context path from the servlet context
   * and the registered resource classes from the application.
   */
  @Context
  ServletContext context;

  @Context
  Application application;

  @Inject
  public IntrospectionResource(CuratorServiceRegistryComponent serviceRegistry,
    HistoryStore historyStore,
    ConfigurationComponent config,
    ServletContext context
  ) throws Exception {
    super(serviceRegistry, historyStore, config, context);
  }

  @Override
  @GET
  @Path("{service}")
  @Produces({"application/json"})
  public ResourceDescriptor getServiceInstance(
    @PathParam("service") String service
  ) throws RESTError {

    Collection<ServiceInstance<ResourceDescriptor>> instances;
    try {
      // Any registry failure is wrapped as a 500; an empty result becomes a 404, which
      // listServices relies on to skip services that vanish between lookups.
      instances = serviceRegistry.getService(service);
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }
    if (instances.isEmpty()) {
      throw new RESTError(Response.Status.NOT_FOUND, Errors.WebApplication, "Service '" + service + "' not found");
    } else {
      // Descriptors are sanitized before entering the set, so instances whose URIs differ only
      // before the base API URI, such as by host, can collapse into one entry as far as
      // ResourceDescriptor equality allows.
      Set<ResourceDescriptor> resourceDescriptors = new HashSet();
      for (ServiceInstance<ResourceDescriptor> instance : instances) {
        resourceDescriptors.add(sanitizeUrl(instance.getPayload()));
      }
      if (resourceDescriptors.size() == 1) {
        return resourceDescriptors.iterator().next();
      } else {
        LOG.warn("Mismatch in ResourceDescriptor on ServiceInstance for service '" + service + "', returning the first one");
        LOG.warn(" - options are: " + resourceDescriptors);
        // HashSet iteration order is unspecified, so the descriptor returned when several differ
        // is arbitrary rather than the first instance's.
        return resourceDescriptors.iterator().next();
      }
    }
  }

  private ResourceDescriptor sanitizeUrl(ResourceDescriptor descriptor) {
    // The rebuilt descriptor keeps the name, passes null as its third argument and carries the
    // method list with the same base stripped.
    return new ResourceDescriptor(descriptor.name, stripBaseUri(descriptor.uri, descriptor.baseApiUri), null, sanitizeUrls(descriptor.methods, descriptor.baseApiUri));
  }

  private String stripBaseUri(String uri, String baseUri) {
    int startIndex = uri.indexOf(baseUri);
    return uri.substring(startIndex + baseUri.length());
  }

  private List<ResourceMethodDescriptor> sanitizeUrls(List<ResourceMethodDescriptor> methods, final String baseUri) {
    // Guava's Lists.transform returns a lazy view, so stripBaseUri runs again each time an element
    // is read rather than once here.
    return Lists.transform(methods, new Function<ResourceMethodDescriptor, ResourceMethodDescriptor>() {
      @Override
      public ResourceMethodDescriptor apply(ResourceMethodDescriptor input) {
        return new ResourceMethodDescriptor(stripBaseUri(input.uri, baseUri), input.name, input.verb, input.pathParams, input.queryParams, input.hasEntity);
      }
    });
  }

  @Override
  @GET
  @Produces({"application/json"})
  public Map<String, ResourceDescriptor> listServices(
    @QueryParam("local") @DefaultValue("false") Boolean local) throws RESTError {
    // With local=true the registry is not consulted at all.
    if (local) {
      return listLocalServices();
    }

    Map<String, ResourceDescriptor> services = new LinkedHashMap<>();
    Map<String, Collection<ServiceInstance<ResourceDescriptor>>> serviceInstances;

    try {
      serviceInstances = serviceRegistry.getServices();
    } catch (Exception e) {
      throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
    }

    // Each name is resolved separately, so a service removed between the two registry reads throws
    // NOT_FOUND and is left out, while any other error aborts the whole listing.
    for (String serviceName : serviceInstances.keySet()) {
      try {
        services.put(serviceName, getServiceInstance(serviceName));
      } catch (RESTError e) {
        if (e.getHttpStatus() != Response.Status.NOT_FOUND.getStatusCode()) {
          throw e;
        }
      }
    }
    return services;
  }

  private Map<String, ResourceDescriptor> listLocalServices() throws RESTError {
    String contextPath = context.getContextPath();
    Map<String, ResourceDescriptor> services = new LinkedHashMap<>();
    // Classes without @ServiceName are skipped; getClasses returns a Set, so output order follows
    // its iteration, and a repeated service name keeps the last class seen.
    for (Class<?> aClass : application.getClasses()) {
      ServiceName serviceName = aClass.getAnnotation(ServiceName.class);
      if (serviceName != null) {
        if (ServiceInstanceFactory.isAnnotatedResourceClass(aClass)) {
          // Local descriptors use the servlet context path plus "/v1" and the resource path as their base URI.
          URI baseUri = UriBuilder.fromPath(contextPath).path("/v1").path(aClass).build();
          // For context path /api and a class with @Path("/introspect") the base URI is
          // /api/v1/introspect; the class is then modelled from its annotations.
          AbstractResource resource = IntrospectionModeller.createResource(aClass);
          try {
            services.put(serviceName.value(), ServiceInstanceFactory.createResourceWrapper(resource, baseUri, aClass.getName()));
          } catch (UnsupportedEncodingException e) {
            throw new RESTError(Response.Status.INTERNAL_SERVER_ERROR, Errors.General, e);
          }
        } else {
          // A @ServiceName class that is not an annotated resource aborts the whole local listing
          // with an unchecked exception rather than a RESTError.
          throw new IllegalStateException("Any class marked with @ServiceName should also be a JAX-RS resource");
        }
      }
    }
    return services;
  }
}
