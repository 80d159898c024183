package com.ixsadex.apollo.rest.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.solr.response.RawResponse;
import com.ixsadex.apollo.solr.response.WriteableResponse;
import com.sun.jersey.api.client.Client;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.WebResource;
import com.sun.jersey.api.container.httpserver.HttpServerFactory;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.type.TypeReference;

public class MessageBodyProvidersTest {
  private static final String DOC = "application/vnd.ixsadex-document";
  private static final String SOLR = "application/vnd.solr-document";

  @Path("/echo")
  public static class Echo {
    @POST
    @Consumes({DOC, SOLR})
    @Produces({DOC, SOLR})
    public List<PipelineDocument> documents(List<PipelineDocument> documents) {
      return documents;
    }

    @POST
    @Path("raw")
    @Consumes("text/*")
    @Produces("text/*")
    public RawResponse raw(WriteableResponse body) {
      return (RawResponse) body;
    }
  }

  private static final ObjectMapper mapper = ObjectMapperFactory.create();
  private static HttpServer server;
  private static final WebResource echo = Client.create().resource("http://127.0.0.1:8782/echo");

  @BeforeClass
  public static void start() throws Exception {
    // Providers given as classes are built by Jersey; the two document providers need a mapper and
    // a metric registry, so they are added as ready instances.
    DefaultResourceConfig config = new DefaultResourceConfig(Echo.class, RawResponseMessageBodyProvider.class);
    config.getSingletons().add(new PipelineDocumentMessageBodyProvider(mapper, new MetricRegistry()));
    config.getSingletons().add(new SolrXMLDocumentEntityProvider(mapper, new MetricRegistry()));
    server = HttpServerFactory.create("http://127.0.0.1:8782/", config);
    server.start();
  }

  @AfterClass
  public static void stop() {
    server.stop(0);
  }

  private static List<PipelineDocument> documents(String json) throws Exception {
    return mapper.readValue(json, new TypeReference<List<PipelineDocument>>() { });
  }

  @Test
  public void pipelineDocumentsRoundTripAsOneObjectOrArray() throws Exception {
    // A single document is sent as a bare JSON object, not an array, and must still be read as a
    // list of one.
    String one = mapper.writeValueAsString(new PipelineDocument("1").addField("title", "a"));
    List<PipelineDocument> back = documents(echo.type(DOC).accept(DOC).post(String.class, one));
    assertEquals("1", back.get(0).getId());
    assertEquals("a", back.get(0).getFirstFieldValue("title"));

    String two = "[" + one + "," + mapper.writeValueAsString(new PipelineDocument("2")) + "]";
    ClientResponse response = echo.type(DOC).accept(DOC).post(ClientResponse.class, two);
    // The answer is written under the requested document media type, so a client can tell the
    // format apart from plain JSON.
    assertTrue(response.getType().isCompatible(javax.ws.rs.core.MediaType.valueOf(DOC)));
    assertEquals(2, documents(response.getEntity(String.class)).size());
  }

  @Test
  public void solrXmlDocumentRoundTrips() throws Exception {
    String xml = "<doc><field name=\"id\">7</field><field name=\"title\">t</field><field name=\"tag\">x</field><field name=\"tag\">y</field></doc>";
    String back = echo.type(SOLR).accept(SOLR).post(String.class, xml);
    // The repeated tag field, with values x and y, must survive as two separate fields.
    assertTrue(back, back.contains("<field name=\"id\">7</field>") && back.contains("<field name=\"tag\">y</field>"));

    // Read as Solr XML but answered as JSON documents; the two tag fields become one field holding
    // two values.
    PipelineDocument doc = documents(echo.type(SOLR).accept(DOC).post(String.class, xml)).get(0);
    assertEquals("7", doc.getId());
    assertEquals("t", doc.getFirstFieldValue("title"));
    assertEquals(2, doc.getFieldValues("tag").size());

    // Truncated XML is refused as a bad request, 400, not as a server error.
    assertEquals(400, echo.type(SOLR).accept(SOLR).post(ClientResponse.class, "<doc><field name=\"id\">7</fi").getStatus());
  }

  @Test
  public void rawBodyKeepsItsTypeAndBytes() {
    // In ISO-8859-1 these bytes spell café, with é as the single byte 0xe9, which is not valid
    // UTF-8 on its own.
    byte[] latin = {'c', 'a', 'f', (byte) 0xe9};
    ClientResponse response = echo.path("raw").type("text/plain;charset=ISO-8859-1").post(ClientResponse.class, latin);
    // Spaces are stripped because the returned media type may put a space after the semicolon.
    assertEquals("text/plain;charset=ISO-8859-1", response.getType().toString().replace(" ", ""));
    assertEquals("café", response.getEntity(String.class));
  }
}
