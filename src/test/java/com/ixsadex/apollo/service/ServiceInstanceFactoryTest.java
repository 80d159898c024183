/*
 * Checks that ServiceInstanceFactory turns Jersey's model of a small JAX-RS class into a
 * ResourceDescriptor, and that this descriptor comes back equal after a round trip through
 * Curator's JSON instance serializer. The nested Items class is only introspected by
 * IntrospectionModeller. describe() passes that model, a mount URI and the class name to
 * createResourceWrapper, and both tests build their descriptors through it.
 */
package com.ixsadex.apollo.service;

import static org.junit.Assert.assertEquals;

import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor;
import com.ixsadex.apollo.common.models.ResourceMethodDescriptor.ParamNameAndClass;
import com.sun.jersey.server.impl.modelapi.annotation.IntrospectionModeller;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;

import org.apache.curator.x.discovery.ServiceInstance;
import org.apache.curator.x.discovery.details.JsonInstanceSerializer;
import org.junit.Test;

public class ServiceInstanceFactoryTest {

  /**
   * Its method bodies never run. list mixes a query and a header parameter, and put mixes path,
   * query and an unannotated body parameter, so the expected descriptor shows which kinds are
   * kept.
   */
  @Path("/items")
  public static class Items {
    @GET
    public List<String> list(@QueryParam("q") String q, @HeaderParam("h") String h) {
      return null;
    }

    @PUT
    @Path("{id}")
    public void put(@PathParam("id") String id, @QueryParam("version") int version, String body) {
    }
  }

  /**
   * Each call builds a fresh descriptor, so the serializer test compares two separately built
   * objects by equals.
   */
  private static ResourceDescriptor describe() throws Exception {
    return ServiceInstanceFactory.createResourceWrapper(IntrospectionModeller.createResource(Items.class),
        URI.create("/api/v1/items"), Items.class.getName());
  }

  @Test
  public void describesEveryMethodWithItsPathAndQueryParams() throws Exception {
    ResourceDescriptor descriptor = describe();
    // Only the path and query params appear: the header param h and the body are dropped. Types
    // show as simple names ("String", "int"), the {id} sub-path is appended to the base URI, and
    // the final flag is false for list and true for put.
    assertEquals(new ResourceDescriptor(Items.class.getName(), "/api/v1/items", "/v1", Arrays.asList(
        new ResourceMethodDescriptor("/api/v1/items", "list", "GET", Collections.<ParamNameAndClass>emptyList(),
            Collections.singletonList(new ParamNameAndClass("q", "String")), false),
        new ResourceMethodDescriptor("/api/v1/items/{id}", "put", "PUT", Collections.singletonList(new ParamNameAndClass("id", "String")),
            Collections.singletonList(new ParamNameAndClass("version", "int")), true))), descriptor);
  }

  @Test
  public void descriptorSurvivesTheDiscoveryPayloadSerializer() throws Exception {
    JsonInstanceSerializer<ResourceDescriptor> serializer = new JsonInstanceSerializer<>(ResourceDescriptor.class);
    ServiceInstance<ResourceDescriptor> instance = ServiceInstance.<ResourceDescriptor>builder().name("items-test").payload(describe()).build();
    // The descriptor travels as the payload of a whole ServiceInstance, so any ResourceDescriptor
    // field that the JSON mapping drops or alters fails this equals check.
    assertEquals(describe(), serializer.deserialize(serializer.serialize(instance)).getPayload());
  }
}
