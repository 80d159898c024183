/*
 * Builds one IndexCamelPipeline that knows two stages, field mapping and a local tag stage, over a
 * ZooKeeper stage config store. Pipelines are parsed from JSON, registered as Camel routes, fed
 * documents through an exchange, and their output is read back from the exchange the pipeline
 * returns. The tests cover route pause, resume and removal, escape routes, storing a pipeline
 * again, the skip, condition and simulate rules, errors, the counting and debug callbacks, and
 * stage references resolved from the store. The pipeline, store, mapper and metrics are static and
 * shared by all tests; ids carry a per-run prefix so teardown deletes only this run's stored
 * configs.
 */
package com.ixsadex.apollo.pipeline.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.codahale.metrics.MetricRegistry;
import com.ixsadex.apollo.client.resources.IndexPipelineClientResource.StageAndDocs;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.pipeline.AbstractCamelPipeline;
import com.ixsadex.apollo.pipeline.CountingStageCallback;
import com.ixsadex.apollo.pipeline.Pipeline;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.StageConfig;
import com.ixsadex.apollo.pipeline.WithSideEffects;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.stages.transform.FieldMappingStage;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.camel.ServiceStatus;
import org.apache.camel.builder.RouteBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import shaded.org.codehaus.jackson.annotate.JsonCreator;
import shaded.org.codehaus.jackson.annotate.JsonProperty;
import shaded.org.codehaus.jackson.annotate.JsonTypeName;
import shaded.org.codehaus.jackson.map.ObjectMapper;

/**
 * Index pipelines as Camel routes, the stage runner rules of AbstractStage, StageRef dereferencing
 * from the ZooKeeper stage store, and the two callbacks.
 */
public class IndexCamelPipelineTest {
  private static final ObjectMapper mapper = ObjectMapperFactory.create();
  private static final MetricRegistry metrics = new MetricRegistry();
  /**
   * Every pipeline and stored stage id starts with this prefix, which is what stop() matches on.
   */
  private static final String PREFIX = "b-test-" + UUID.randomUUID() + "-";
  private static CuratorComponent curator;
  private static IndexStageConfigStore store;
  private static IndexCamelPipeline camel;

  /** Adds field "tagged" with the config's value; has side effects, so simulate skips it. */
  @JsonTypeName("test-tag")
  public static class TagConfig extends StageConfig {
    public final String value;

    /**
     * The "test-tag" type name and these two JSON properties are what the stage JSON in the tests
     * uses.
     */
    @JsonCreator
    public TagConfig(@JsonProperty("id") String id, @JsonProperty("value") String value) {
      super(id);
      this.value = value;
    }
  }

  /**
   * Throws when its value is "fail" so the error test sees the exception; otherwise it bumps a
   * "tags" counter and appends its value to "tagged", so two tag stages leave two values in stage
   * order.
   */
  public static class TagStage extends SimpleIndexStage<TagConfig> implements WithSideEffects {
    @Override
    public PipelineDocument process(PipelineContext context, TagConfig config, PipelineDocument doc,
                                    StageCallback<PipelineDocument> callback) {
      if ("fail".equals(config.value)) throw new IllegalStateException("tag failed");
      // The error test expects this count in the registry handed to CountingStageCallback, so the
      // context's metrics follow the callback.
      context.getMetrics().counter("tags").inc();
      return doc.addField("tagged", config.value);
    }

    @Override
    public Class<TagConfig> getStageConfigClass() {
      return TagConfig.class;
    }
  }

  @BeforeClass
  public static void start() throws Exception {
    curator = new CuratorComponent();
    curator.start();
    // The store is initialised before the pipeline, which receives it to resolve stage-ref
    // entries.
    store = new IndexStageConfigStore(curator, metrics, mapper);
    store.init(curator);
    camel = new IndexCamelPipeline(new HashSet<IndexStage<? extends StageConfig>>(Arrays.asList(new FieldMappingStage(), new TagStage())),
      metrics, store, mapper);
    camel.init();
  }

  @AfterClass
  public static void stop() throws Exception {
    // Only ids with this run's prefix are deleted, because the ZooKeeper store may hold other
    // entries.
    for (String id : store.listItems()) {
      if (id.startsWith(PREFIX)) store.deleteItem(id);
    }
    camel.close();
    curator.close();
  }

  private Pipeline pipeline(String stagesJson) throws Exception {
    // Each pipeline gets a fresh id under PREFIX, so routes from different tests never share a
    // name.
    return mapper.readValue("{\"id\":\"" + PREFIX + UUID.randomUUID() + "\",\"stages\":" + stagesJson + "}", Pipeline.class);
  }

  private List<PipelineDocument> send(Pipeline pipeline, StageCallback<PipelineDocument> callback, Map<String, Object> params,
                                      PipelineDocument... docs) throws Exception {
    // Documents are written into the exchange first; sendToPipeline returns the exchange to read
    // from, so the result replaces ex before iterating.
    IndexPipelineExchange ex = new IndexPipelineExchange(callback, metrics);
    for (PipelineDocument doc : docs) ex.write(doc);
    ex = camel.sendToPipeline(pipeline, ex, params);
    List<PipelineDocument> out = new java.util.ArrayList<PipelineDocument>();
    while (ex.hasNext()) out.add(ex.next());
    return out;
  }

  private List<PipelineDocument> send(Pipeline pipeline, PipelineDocument... docs) throws Exception {
    return send(pipeline, IndexCamelPipeline.DEFAULT_CALLBACK, Collections.<String, Object>emptyMap(), docs);
  }

  @Test
  public void pipelineFromJsonRunsItsStagesInOrderAndIsPausedResumedRemoved() throws Exception {
    // The rule /field_(.*)/ with target field_$1_s turns field_title into field_title_s; the tag
    // stage then adds tagged=x.
    Pipeline p = pipeline("[{\"type\":\"field-mapping\",\"rules\":[{\"source\":\"/field_(.*)/\",\"target\":\"field_$1_s\"}]},"
      + "{\"type\":\"test-tag\",\"value\":\"x\"}]");
    camel.registerPipeline(p);
    PipelineDocument out = send(p, new PipelineDocument("1").addField("field_title", "a")).get(0);
    assertEquals("a", out.getFirstFieldValue("field_title_s"));
    assertEquals("x", out.getFirstFieldValue("tagged"));

    // Pausing leaves the route Suspended, resuming lets documents through again, and removing
    // deletes the route from the Camel context.
    String route = camel.getRouteIdForPipeline(p);
    camel.pausePipeline(p);
    assertEquals(ServiceStatus.Suspended, camel.getContext().getRouteStatus(route));
    camel.resumePipeline(p);
    assertEquals(1, send(p, new PipelineDocument("2")).size());
    camel.removePipeline(p);
    assertNull(camel.getContext().getRoute(route));
  }

  @Test
  public void stageConfigTypesAreKnownBeforeAnyStageIsRegistered() throws Exception {
    // a mapper keeps the readers it built first, so the service's own types must not wait for registerStage
    Pipeline p = ObjectMapperFactory.create().readValue("{\"id\":\"x\",\"stages\":[{\"type\":\"field-mapping\"},"
      + "{\"type\":\"javascript\"},{\"type\":\"solr-index\"}]}", Pipeline.class);
    // A fresh mapper must already read "javascript" and "solr-index" stage types, and a pipeline
    // with a null id must round-trip with all its stages.
    assertEquals("javascript", p.getStages().get(1).getType());
    Pipeline noId = mapper.readValue(mapper.writeValueAsString(new Pipeline(null, p.getStages())), Pipeline.class);
    assertEquals(p.getStages().size(), noId.getStages().size());
  }

  @Test
  public void escapeRouteSendsTheDocumentsOutAndGoesOnFromTheReturnUri() throws Exception {
    // This route takes what the escape stage sends out and returns it on the returnUri, where the
    // pipeline goes on with the tag stage.
    camel.getContext().addRoutes(new RouteBuilder() {
      @Override
      public void configure() {
        from("direct:b-test-out").to("direct:b-test-back");
      }
    });
    Pipeline p = pipeline("[{\"type\":\"field-mapping\",\"rules\":[{\"source\":\"/field_(.*)/\",\"target\":\"field_$1_s\"}]},"
      + "{\"type\":\"camel-escape-route\",\"escapeUri\":\"direct:b-test-out\",\"returnUri\":\"direct:b-test-back\"},"
      + "{\"type\":\"test-tag\",\"value\":\"back\"}]");
    camel.registerPipeline(p);
    List<PipelineDocument> out = send(p, new PipelineDocument("1").addField("field_a", "x"), new PipelineDocument("2"));
    // Both documents come back: the first shows the mapping done before the escape, the second the
    // tag added after it.
    assertEquals(2, out.size());
    assertEquals("x", out.get(0).getFirstFieldValue("field_a_s"));
    assertEquals("back", out.get(1).getFirstFieldValue("tagged"));
  }

  @Test
  public void pipelineWithAnEscapeIsStoredAgainAndDebugsEveryStage() throws Exception {
    String id = PREFIX + UUID.randomUUID();
    // The escape and return URIs are the same "direct:" endpoint named after the id; %s is filled
    // with v1 or v2.
    String stages = "[{\"type\":\"test-tag\",\"value\":\"a\"},"
      + "{\"type\":\"camel-escape-route\",\"escapeUri\":\"direct:" + id + "\",\"returnUri\":\"direct:" + id + "\"},"
      + "{\"type\":\"test-tag\",\"value\":\"%s\"}]";
    Pipeline v1 = mapper.readValue("{\"id\":\"" + id + "\",\"stages\":" + String.format(stages, "v1") + "}", Pipeline.class);
    camel.ensurePipeline(v1);
    // The first tag adds "a", so the last tag's value is at index 1.
    assertEquals("v1", send(v1, new PipelineDocument("1")).get(0).getFieldValues("tagged").get(1));

    // stored again as IndexPipelineResource.createPipeline does: the old routes go, the next use builds the new ones
    Pipeline v2 = mapper.readValue("{\"id\":\"" + id + "\",\"stages\":" + String.format(stages, "v2") + "}", Pipeline.class);
    camel.removePipeline(v2);
    camel.ensurePipeline(v2);
    DebugCollectingStageCallback debug = new DebugCollectingStageCallback();
    List<PipelineDocument> out = send(v2, debug, Collections.<String, Object>emptyMap(), new PipelineDocument("1"));
    assertEquals(Arrays.<Object>asList("a", "v2"), out.get(0).getFieldValues("tagged"));
    debug.finish(out);
    List<StageAndDocs> debugged = debug.getCollectedOutput();
    // Only the two tag stages are collected, as "test-tag::0" and "test-tag::2"; the ids follow
    // the type::position pattern, and the escape stage at position 1 yields no entry.
    assertEquals(2, debugged.size());
    assertEquals("test-tag::0", debugged.get(0).stageId);
    assertEquals(Arrays.<Object>asList("a"), debugged.get(0).docs.get(0).getFieldValues("tagged"));
    assertEquals("test-tag::2", debugged.get(1).stageId);
  }

  @Test
  public void stageRunnerAppliesSkipConditionAndSimulate() throws Exception {
    // The first stage is skipped outright. The condition on the second lets only the document with
    // n == 1 through, so document 1 gets "cond" and document 2 gets no "tagged" field.
    Pipeline p = pipeline("[{\"type\":\"test-tag\",\"value\":\"skipped\",\"skip\":true},"
      + "{\"type\":\"test-tag\",\"value\":\"cond\",\"condition\":\"doc.getFirstFieldValue('n') == 1\"}]");
    camel.registerPipeline(p);
    List<PipelineDocument> out = send(p, new PipelineDocument("1").addField("n", 1), new PipelineDocument("2").addField("n", 2));
    assertEquals(Arrays.<Object>asList("cond"), out.get(0).getFieldValues("tagged"));
    assertNull(out.get(1).getFieldValues("tagged"));
    // The skip meter lives in the shared static registry, so only growth is checked, not an exact
    // count.
    assertTrue(metrics.meter("stages.index.test-tag.skip").getCount() > 0);

    // With simulate set, TagStage is skipped because it has side effects, so even a document that
    // meets the condition stays untagged.
    Map<String, Object> simulate = Collections.<String, Object>singletonMap("simulate", true);
    out = send(p, IndexCamelPipeline.DEFAULT_CALLBACK, simulate, new PipelineDocument("3").addField("n", 1));
    assertNull(out.get(0).getFieldValues("tagged"));
  }

  @Test
  public void stageErrorReachesTheCallerAndTheCallbacksCount() throws Exception {
    // The stage's IllegalStateException must reach the caller with its own message.
    Pipeline p = pipeline("[{\"type\":\"test-tag\",\"id\":\"boom\",\"value\":\"fail\"}]");
    camel.registerPipeline(p);
    try {
      send(p, new PipelineDocument("1"));
      fail();
    } catch (IllegalStateException e) {
      assertEquals("tag failed", e.getMessage());
    }

    // A fresh registry makes the counts exact. The stage with id t1 and collection c1 counts once
    // under its id, both stages count under their type, and each TagStage run adds 1 to "tags".
    MetricRegistry counted = new MetricRegistry();
    Pipeline ok = pipeline("[{\"type\":\"test-tag\",\"id\":\"t1\",\"value\":\"v\"},{\"type\":\"test-tag\",\"value\":\"w\"}]");
    camel.registerPipeline(ok);
    send(ok, new CountingStageCallback<PipelineDocument>(counted), Collections.<String, Object>singletonMap("collection", "c1"),
      new PipelineDocument("1"));
    assertEquals(1, counted.counter("stage.id.t1.collection.c1").getCount());
    assertEquals(2, counted.counter("stage.type.test-tag").getCount());
    assertEquals(2, counted.counter("tags").getCount());
  }

  @Test
  public void debugCallbackCollectsEachStagesOutput() throws Exception {
    Pipeline p = pipeline("[{\"type\":\"test-tag\",\"value\":\"a\"},{\"type\":\"test-tag\",\"value\":\"b\"}]");
    camel.registerPipeline(p);
    DebugCollectingStageCallback debug = new DebugCollectingStageCallback();
    List<PipelineDocument> out = send(p, debug, Collections.<String, Object>emptyMap(), new PipelineDocument("1"));
    // finish is given the final output after the run; each entry holds the document as it left
    // that stage, "a" after the first and "a","b" after the second.
    debug.finish(out);
    List<StageAndDocs> stages = debug.getCollectedOutput();
    assertEquals("test-tag::0", stages.get(0).stageId);
    assertEquals(Arrays.<Object>asList("a"), stages.get(0).docs.get(0).getFieldValues("tagged"));
    assertEquals(Arrays.<Object>asList("a", "b"), stages.get(1).docs.get(0).getFieldValues("tagged"));
  }

  @Test
  public void stageRefIsReadFromTheStoreWithItsParams() throws Exception {
    String id = PREFIX + "fm";
    // The stored config maps a to b and is written with version 0. The stage-ref's "unmapped" rule
    // sends each other field to name_ss, so a,c becomes b,c_ss in that order.
    store.putItem(id, new FieldMappingConfig(id, Arrays.asList(new FieldMappingConfig.FieldMappingRule("a", "b", null)), null), 0);
    Pipeline p = pipeline("[{\"type\":\"stage-ref\",\"id\":\"" + id + "\","
      + "\"stageParams\":{\"unmapped\":{\"source\":\"/(.*)/\",\"target\":\"$1_ss\"}}}]");
    camel.registerPipeline(p);
    PipelineDocument out = send(p, new PipelineDocument("1").addField("a", 1).addField("c", 2)).get(0);
    assertEquals(Arrays.asList("b", "c_ss"), Arrays.asList(out.getFieldNames().toArray()));

    try {
      // A stage-ref to an id that isn't stored fails at registration with UnknownStageException
      // saying "was not found".
      camel.registerPipeline(pipeline("[{\"type\":\"stage-ref\",\"id\":\"" + PREFIX + "missing\"}]"));
      fail();
    } catch (AbstractCamelPipeline.UnknownStageException e) {
      assertTrue(e.getMessage().contains("was not found"));
    }
  }
}
