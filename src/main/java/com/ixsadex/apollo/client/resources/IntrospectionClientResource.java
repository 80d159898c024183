/*
 * Declares two GET calls that read the REST API descriptors of services: one by name, one for all
 * of them.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.ResourceDescriptor;

import java.util.Map;

import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * JAX-RS client interface of the introspection service: the REST API shape of registered services.
 */
@ServiceName("introspect")
@Path("/introspect")
@Produces(MediaType.APPLICATION_JSON)
public interface IntrospectionClientResource {

  @GET
  @Path("{service}")
  ResourceDescriptor getServiceInstance(@PathParam("service") String service) throws RESTError;

  /**
   * When the local query parameter is absent it is read as false; the answer maps String keys to
   * descriptors.
   */
  @GET
  Map<String, ResourceDescriptor> listServices(@QueryParam("local") @DefaultValue("false") Boolean local) throws RESTError;
}
