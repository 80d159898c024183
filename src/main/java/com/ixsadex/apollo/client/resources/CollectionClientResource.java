/*
 * Client-side JAX-RS view of the collections service, returning JSON. A GET on the root lists
 * collections, with the caller's AuthorizationContext supplied through @Context rather than sent
 * as an entity. A GET on {id}/metrics returns one collection's metrics.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.common.models.CollectionMetrics;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

/**
 * JAX-RS client interface of the collections service.
 */
@ServiceName("collections")
@Path("/collections")
@Produces(MediaType.APPLICATION_JSON)
public interface CollectionClientResource {

  @GET
  List<Collection> getCollections(@Context AuthorizationContext context) throws RESTError;

  /**
   * The collection id fills the {id} path segment, and no authorization context is passed for this
   * call.
   */
  @GET
  @Path("{id}/metrics")
  CollectionMetrics getCollectionMetrics(@PathParam("id") String collectionId) throws RESTError;
}
