package com.ixsadex.apollo.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ixsadex.apollo.call.CallFactory;
import com.ixsadex.apollo.client.resources.IntrospectionClientResource;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.models.CallParams;
import com.ixsadex.apollo.common.models.ResourceDescriptor;
import com.ixsadex.apollo.component.AuditComponent;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.service.TestWebService;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shaded.org.codehaus.jackson.JsonNode;

/**
 * Introspection, the client proxies and auditing in the web service as Jetty starts it from web.xml, registered in
 * the ZooKeeper at 127.0.0.1:9983 under a namespace of its own.
 */
public class IntrospectionResourceTest {
  /**
   * Millisecond time keeps the namespace apart from earlier runs.
   */
  private static final String NAMESPACE = "apollo-test-introspect-" + System.currentTimeMillis();
  private static final int PORT = 8784;
  /**
   * Filled from the logging path while tests read it, hence a thread-safe list.
   */
  private static final List<String> audited = new CopyOnWriteArrayList<>();
  private static TestWebService service;

  @BeforeClass
  public static void start() throws Exception {
    AbstractAppender appender = new AbstractAppender("audit-test", null, null, true, Property.EMPTY_ARRAY) {
      @Override
      public void append(LogEvent event) {
        // Only the audit logger's events are kept; all other logging reaching the root logger is
        // ignored.
        if (event.getLoggerName().equals(AuditComponent.AUDIT_LOGGER)) {
          audited.add(event.getMessage().getFormattedMessage());
        }
      }
    };
    // Log4j only passes events to an appender that has been started.
    appender.start();
    ((LoggerContext) LogManager.getContext(false)).getConfiguration().getRootLogger().addAppender(appender, null, null);
    service = TestWebService.start(PORT, NAMESPACE);
  }

  @AfterClass
  public static void stop() throws Exception {
    service.stop();
  }

  private static JsonNode get(String path, String... header) throws Exception {
    HttpURLConnection connection = service.open(path);
    if (header.length > 0) {
      // The optional header is a name and value pair.
      connection.setRequestProperty(header[0], header[1]);
    }
    assertEquals(200, connection.getResponseCode());
    return TestWebService.json(connection.getInputStream());
  }

  @Test
  public void registryListsTheRegisteredServicesAndDescribesOne() throws Exception {
    JsonNode services = get("/v1/introspect");
    // The registry lists services by name with URIs relative to the versioned root; local=true
    // below returns them with the /v1 prefix.
    assertEquals("/introspect", services.get("introspect").get("uri").getTextValue());
    JsonNode introspect = get("/v1/introspect/introspect");
    assertEquals(IntrospectionResource.class.getName(), introspect.get("name").getTextValue());
    // The method at index 1 is the one taking a service name.
    assertEquals("/introspect/{service}", introspect.get("methods").get(1).get("uri").getTextValue());

    JsonNode local = get("/v1/introspect?local=true").get("introspect");
    assertEquals("/v1/introspect", local.get("uri").getTextValue());
    assertEquals("/v1/introspect/{service}", local.get("methods").get(1).get("uri").getTextValue());
  }

  @Test
  public void clientProxyCallsTheRegisteredResource() throws Throwable {
    IntrospectionClientResource client = service.injector.getInstance(ClientComponent.class).getResourceClient(IntrospectionClientResource.class).get();
    ResourceDescriptor descriptor = client.getServiceInstance("introspect");
    assertEquals("/introspect", descriptor.uri);
    // The proxy's descriptor equals the entry in the non-local listing, relative URI included.
    assertEquals(descriptor, client.listServices(false).get("introspect"));
    try {
      client.getServiceInstance("no-such-service");
      fail();
    } catch (RESTError e) {
      assertEquals(404, e.getHttpStatus());
      assertEquals("Service 'no-such-service' not found", e.getMessage());
    }
  }

  @Test
  public void auditedCallsAreRecordedButInternalOnesAreNot() throws Exception {
    audited.clear();
    get("/v1/introspect/introspect", "fusion-audit-origin", "internal");
    assertEquals(0, audited.size());
    get("/v1/introspect/introspect", "fusion-user-id", "alice");
    assertEquals(1, audited.size());
    // Each audit message is a JSON record of user, resource method, status and response entity.
    JsonNode record = ObjectMapperFactory.create().readTree(audited.get(0));
    assertEquals("alice", record.get("user").getTextValue());
    assertEquals(IntrospectionResource.class.getName() + ".getServiceInstance", record.get("resource").getTextValue());
    assertEquals(200, record.get("status").getIntValue());
    assertEquals("/introspect", record.get("responseEntity").get("uri").getTextValue());
  }

  @Test
  public void serviceCallKeepsTheQueryOfItsAddress() throws Exception {
    CallParams params = new CallParams();
    // The query on the service address must reach the call, and local=true shows in the result as
    // the /v1 prefix.
    params.uri = "service://introspect?local=true";
    // The executed call returns a map whose "entity" holds the response body as a string.
    String entity = (String) service.injector.getInstance(CallFactory.class).buildCall(params).execute().get("entity");
    assertEquals("/v1/introspect", ObjectMapperFactory.create().readTree(entity).get("introspect").get("uri").getTextValue());
  }
}
