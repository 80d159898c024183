/*
 * Drives the aggregators that AggregatorFactory builds from the default and special builders over
 * PipelineDocument events, then inspects what they emit. run() wraps a type parsed from JSON in an
 * AggregationContext and picks the aggregator by the type's name. It feeds each event together
 * with a grouping tuple taken from groupingFields, then calls finish. The anonymous collector
 * records every emit in two fields that the tests read back. The tests cover counting, top-k,
 * cardinality, quantiles, histograms, script hooks, bounded group caches, functions left out or
 * disabled, sessionization, and init and builder edge cases.
 */
package com.ixsadex.apollo.service.aggregation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationCollector;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import shaded.org.codehaus.jackson.map.ObjectMapper;

public class EventAggregatorTest {

  /**
   * One FunctionFactory is shared by both builders and by the explicit init call in the re-init
   * test.
   */
  private final FunctionFactory functionFactory = new FunctionFactory();
  private final AggregatorFactory aggregatorFactory = new AggregatorFactory(ImmutableSet.<AggregatorBuilder>of(
      new DefaultAggregatorBuilder(functionFactory), new SpecialAggregatorBuilder(functionFactory)));

  /** Keeps emitted results in order, keyed by group key. */
  private final Map<String, Aggregatable> emitted = new LinkedHashMap<>();
  /**
   * Holds every emit in order, including several for one key, which the map would overwrite; the
   * sessionize test needs each raw event.
   */
  private final List<Aggregatable> emittedDocs = new ArrayList<>();
  private final AggregationCollector collector = new AggregationCollector() {
    // Results are PipelineDocuments, so tests read them by field name.
    public Aggregatable newInstance() {
      return new PipelineDocument();
    }

    public void emit(String key, Aggregatable result) {
      emitted.put(key, result);
      emittedDocs.add(result);
    }

    public void finish() {
    }
  };

  /**
   * Single quotes become double quotes so JSON can be written inside Java strings; an apostrophe
   * inside a value would be turned into a double quote too.
   */
  private static AggregationType type(String json) throws Exception {
    return new ObjectMapper().readValue(json.replace('\'', '"'), AggregationType.class);
  }

  /**
   * Arguments alternate name and value, and values are added as given, so tests can feed ints,
   * longs, doubles and strings into one field; an odd argument count throws on the missing value.
   */
  private static PipelineDocument doc(Object... fieldsAndValues) {
    PipelineDocument doc = new PipelineDocument();
    for (int i = 0; i < fieldsAndValues.length; i += 2) {
      doc.addField((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
    }
    return doc;
  }

  /** Runs the events through the aggregator the type names, grouping by groupingFields. */
  private EventAggregator run(AggregationType type, Aggregatable... events) throws Exception {
    AggregationContext cxt = new AggregationContext(type);
    cxt.setCollector(collector);
    cxt.setAggregationJobId("job1");
    // A type without an aggregator name uses "default".
    EventAggregator agg = aggregatorFactory.create(type.aggregator != null ? type.aggregator : "default", cxt);
    for (Aggregatable event : events) {
      Map<String, Object> tuple = new LinkedHashMap<>();
      // The tuple keeps groupingFields order; the tests look results up by keys such as
      // {doc_id_s=d1}, which match this LinkedHashMap's toString form.
      for (String f : type.groupingFields) {
        tuple.put(f, event.getFirstFieldValue(f));
      }
      agg.processEvent(tuple, event);
    }
    // Results of groups still open are emitted only by finish, so tests read the collector after
    // it.
    agg.finish();
    return agg;
  }

  /**
   * Fails unless exactly one group was emitted.
   */
  private Aggregatable only() {
    assertEquals(1, emitted.size());
    return emitted.values().iterator().next();
  }

  @Test
  public void groupCount() throws Exception {
    // For d1, the event without count_i counts 1 and the other adds 3, giving 4; d2's count_i
    // "2.7" comes out as 2.
    run(type("{'id':'clicks','signalTypes':['click'],'groupingFields':['doc_id_s']}"),
        doc("doc_id_s", "d1"), doc("doc_id_s", "d1", "count_i", 3), doc("doc_id_s", "d2", "count_i", "2.7"));
    Aggregatable d1 = emitted.get("{doc_id_s=d1}");
    assertEquals(4, d1.getFirstFieldValue("count_i"));
    assertEquals(2, emitted.get("{doc_id_s=d2}").getFirstFieldValue("count_i"));
    assertEquals("d1", d1.getFirstFieldValue("doc_id_s"));
    assertEquals("click", d1.getFirstFieldValue("type_s"));
    assertEquals("aggr", d1.getFirstFieldValue("flag_s"));
    assertEquals("job1", d1.getFirstFieldValue("aggr_job_id_s"));
    assertEquals("clicks", d1.getFirstFieldValue("aggr_id_s"));
    assertEquals("default:clicks", d1.getFirstFieldValue("aggr_type_s"));
    // The FINISHED marker is not left on the emitted result.
    assertNull(d1.getFirstFieldValue(EventAggregator.FINISHED));
  }

  @Test
  public void topk() throws Exception {
    // With k=2, a (three times) and b (twice) are kept and c (once) is dropped, in order of count,
    // with zero error for each.
    run(type("{'id':'t','aggregates':[{'type':'topk','sourceFields':['q_s'],'targetField':'q_s','params':{'k':2}}]}"),
        doc("q_s", "a"), doc("q_s", "a"), doc("q_s", "b"), doc("q_s", "c"), doc("q_s", "a"), doc("q_s", "b"));
    Aggregatable r = only();
    assertEquals(Arrays.asList("a", "b"), r.getFieldValues("values.q_s"));
    assertEquals(Arrays.asList(3L, 2L), r.getFieldValues("counts.q_s"));
    assertEquals(Arrays.asList(0L, 0L), r.getFieldValues("errors.q_s"));
  }

  @Test
  public void cardinality() throws Exception {
    // u1, u2, u1, u3 hold three distinct users.
    run(type("{'id':'t','aggregates':[{'type':'cardinality','sourceFields':['user_id_s'],'targetField':'users_l','params':{'error':0.01}}]}"),
        doc("user_id_s", "u1"), doc("user_id_s", "u2"), doc("user_id_s", "u1"), doc("user_id_s", "u3"));
    assertEquals(3L, only().getFirstFieldValue("users_l"));
  }

  @Test
  public void quantilesFromNumbersAndNumericStrings() throws Exception {
    // "x" is skipped and the numeric string "20" counts, leaving 10, 20, 30, 40, 50; four
    // quantiles give five points, min to max, at 10.0 steps.
    run(type("{'id':'t','aggregates':[{'type':'quantiles','sourceFields':['latency_d'],'targetField':'latency','params':{'quantiles':4}}]}"),
        doc("latency_d", 10), doc("latency_d", "20"), doc("latency_d", 30.0), doc("latency_d", "x"), doc("latency_d", 40L),
        doc("latency_d", 50));
    Aggregatable r = only();
    for (int i = 0; i <= 4; i++) {
      assertEquals(10.0 * (i + 1), (Double) r.getFirstFieldValue(i + ".latency"), 0.0);
    }
  }

  @Test
  public void histogramAndTooFewValues() throws Exception {
    // Group a's values 10, 10, 20 give means [10, 20] with counts [2, 1]. Group b's single value
    // yields no histogram fields and leaves no _histogram_latency working field behind.
    run(type("{'id':'t','groupingFields':['g'],'aggregates':[{'type':'histogram','sourceFields':['latency_d'],'targetField':'latency'}]}"),
        doc("g", "a", "latency_d", 10), doc("g", "a", "latency_d", 10), doc("g", "a", "latency_d", 20), doc("g", "b", "latency_d", 10));
    Aggregatable a = emitted.get("{g=a}");
    assertEquals(Arrays.asList(10.0, 20.0), a.getFieldValues("means.latency"));
    assertEquals(Arrays.asList(2, 1), a.getFieldValues("counts.latency"));
    Aggregatable b = emitted.get("{g=b}");
    assertNull(b.getFieldValues("means.latency"));
    assertNull(b.getFirstFieldValue("_histogram_latency"));
  }

  @Test
  public void scriptHooks() throws Exception {
    // initScript runs once, startScript once per group (seen becomes 2 for a and b),
    // aggregateScript once per event, and finishScript once per group. It discards b because b's
    // count_i is 1, so only a is emitted, with last_q_s from its last event, z.
    run(type("{'id':'t','groupingFields':['g'],'params':{"
            + "'initScript':'var seen = 0;',"
            + "'startScript':'seen++;',"
            + "'aggregateScript':'result.setField(\\\"last_q_s\\\", event.getFirstFieldValue(\\\"q_s\\\"))',"
            + "'finishScript':'result.setField(\\\"groups_i\\\", seen); if (result.getFirstFieldValue(\\\"count_i\\\") < 2) $.discardResult(key)'}}"),
        doc("g", "a", "q_s", "x"), doc("g", "b", "q_s", "y"), doc("g", "a", "q_s", "z"));
    Aggregatable a = only();
    assertEquals("z", a.getFirstFieldValue("last_q_s"));
    // Read through Number because the numeric type the script engine returns for seen is not fixed
    // here.
    assertEquals(2, ((Number) a.getFirstFieldValue("groups_i")).intValue());
  }

  @Test
  public void failingScriptIsDisabledAndAggregationGoesOn() throws Exception {
    // The undefined call fails, the aggregator sets aggregateScript to null, and both events are
    // still counted.
    EventAggregator agg = run(type("{'id':'t','params':{'aggregateScript':'nosuch.call()'}}"), doc(), doc());
    assertNull(agg.aggregateScript);
    assertEquals(2, only().getFirstFieldValue("count_i"));
  }

  @Test
  public void boundedGroupsEmitEvictedGroupAtOnce() throws Exception {
    // A cache of two groups is driven through processEvent directly, without run. When C arrives,
    // the oldest group, A, must be emitted at once, and B and C are emitted only by finish.
    AggregationType type = type("{'id':'t','groupingFields':['g'],'params':{'cacheSize':2}}");
    AggregationContext cxt = new AggregationContext(type);
    cxt.setCollector(collector);
    EventAggregator agg = aggregatorFactory.create("default", cxt);
    for (String g : Arrays.asList("A", "B", "C")) {
      agg.processEvent(ImmutableMap.<String, Object>of("g", g), doc("g", g));
      if (g.equals("C")) {
        assertEquals(Collections.singletonList("{g=A}"), new ArrayList<>(emitted.keySet()));
      }
    }
    agg.finish();
    assertEquals(ImmutableSet.of("{g=A}", "{g=B}", "{g=C}"), emitted.keySet());
  }

  @Test
  public void unknownOrInvalidFunctionIsLeftOutAndOthersRun() throws Exception {
    // The unknown type and the cardinality with error 0 are both left out, so one function remains
    // and only u_l is filled.
    AggregationType type = type("{'id':'t','aggregates':[{'type':'nosuch','targetField':'x'},"
        + "{'type':'cardinality','sourceFields':['u'],'targetField':'bad_l','params':{'error':0}},"
        + "{'type':'cardinality','sourceFields':['u'],'targetField':'u_l'}]}");
    EventAggregator agg = run(type, doc("u", "1"), doc("u", "2"));
    assertEquals(1, agg.functions.size());
    assertEquals(2L, only().getFirstFieldValue("u_l"));
    assertNull(only().getFirstFieldValue("bad_l"));
  }

  @Test
  public void throwingFunctionIsDisabledForThisRunOnly() throws Exception {
    AggregationType type = type("{'id':'t','aggregates':[{'type':'sessionize','sourceFields':['ts'],'targetField':'s'},"
        + "{'type':'cardinality','sourceFields':['u'],'targetField':'u_l'}]}");
    // The first timestamp cannot be parsed, which stops sessionize. Cardinality still sees both
    // users, s is never written, and the type's own aggregate list keeps sessionize.
    run(type, doc("ts", "not a date", "u", "1"), doc("ts", "2020-01-01T00:00:00Z", "u", "2"));
    assertEquals(2L, only().getFirstFieldValue("u_l"));
    assertNull(only().getFirstFieldValue("s"));
    assertEquals("sessionize", type.aggregates.get(0).type);
  }

  @Test
  public void sessionizeEmitsTaggedRawEventsOnly() throws Exception {
    // Events for u1 come at 10:00, 10:20 and 11:00, and u2 at 10:05. The expectations put the
    // first two u1 events in one session and the third in another, and the raw events are emitted
    // in input order without count_i.
    AggregationType type = AggregationStore.createSessionization();
    PipelineDocument e1 = doc("user_id_s", "u1", "timestamp_tdt", "2020-01-01T10:00:00Z");
    PipelineDocument e2 = doc("user_id_s", "u1", "timestamp_tdt", "2020-01-01T10:20:00Z");
    PipelineDocument e3 = doc("user_id_s", "u1", "timestamp_tdt", "2020-01-01T11:00:00Z");
    PipelineDocument e4 = doc("user_id_s", "u2", "timestamp_tdt", "2020-01-01T10:05:00Z");
    run(type, e1, e4, e2, e3);
    assertEquals(Arrays.asList(e1, e4, e2, e3), emittedDocs);
    Object s1 = e1.getFirstFieldValue("session_id_s");
    assertEquals(s1, e2.getFirstFieldValue("session_id_s"));
    assertNotEquals(s1, e3.getFirstFieldValue("session_id_s"));
    assertNotEquals(s1, e4.getFirstFieldValue("session_id_s"));
    assertFalse(e4.getFieldNames().contains("count_i"));
  }

  @Test
  public void queryRequestAndResponseAsEvent() throws Exception {
    List<Aggregatable> events = new ArrayList<>();
    // Three requests for q=ipod with total times 10, 20 and 30; the dotted grouping field
    // request.params.q resolves to "ipod".
    for (long time : new long[] {10, 20, 30}) {
      MultivaluedMapImpl params = new MultivaluedMapImpl();
      params.putSingle("q", "ipod");
      events.add(QueryRequestAndResponse.newRequest(params, null, "GET").withResponse(new MultivaluedMapImpl(), null, time));
    }
    // Two quantiles give three points: min 10, median 20 and max 30.
    run(type("{'id':'t','groupingFields':['request.params.q'],"
            + "'aggregates':[{'type':'quantiles','sourceFields':['totalTime'],'targetField':'time','params':{'quantiles':2}}]}"),
        events.toArray(new Aggregatable[0]));
    Aggregatable r = emitted.get("{request.params.q=ipod}");
    assertEquals(10.0, (Double) r.getFirstFieldValue("0.time"), 0.0);
    assertEquals(20.0, (Double) r.getFirstFieldValue("1.time"), 0.0);
    assertEquals(30.0, (Double) r.getFirstFieldValue("2.time"), 0.0);
  }

  @Test
  public void quantilesToTheEventGiveEachEventTheRunningQuantiles() throws Exception {
    PipelineDocument last = doc("latency_d", 30);
    // The "event:" prefix writes the quantiles onto each event. The last event has seen all three
    // values and carries no _quantiles_latency working field.
    run(type("{'id':'t','aggregates':[{'type':'quantiles','sourceFields':['latency_d'],'targetField':'event:latency','params':{'quantiles':2}}]}"),
        doc("latency_d", 10), doc("latency_d", 20), last);
    assertEquals(10.0, (Double) last.getFirstFieldValue("0.latency"), 0.0);
    assertEquals(20.0, (Double) last.getFirstFieldValue("1.latency"), 0.0);
    assertEquals(30.0, (Double) last.getFirstFieldValue("2.latency"), 0.0);
    assertNull(last.getFirstFieldValue("_quantiles_latency"));
  }

  @Test
  public void initAgainDropsTheScriptsOfTheEarlierSpec() throws Exception {
    AggregationContext cxt = new AggregationContext(type("{'id':'t','params':{'aggregateScript':'1'}}"));
    cxt.setCollector(collector);
    EventAggregator agg = aggregatorFactory.create("default", cxt);
    // The context's type is swapped for one without scripts before init runs again, so the
    // aggregateScript from the first type must not survive.
    cxt.setAggregationType(type("{'id':'t'}"));
    agg.init("default", cxt, functionFactory);
    assertNull(agg.aggregateScript);
  }

  @Test
  public void builderWhoseAggregatorFailsBuildsNothing() throws Exception {
    // newInstance throws, and build must return null instead of propagating the exception.
    AggregatorBuilder broken = new AggregatorBuilder(functionFactory) {
      public EventAggregator newInstance() {
        throw new IllegalStateException("no aggregator");
      }

      public String getName() {
        return "broken";
      }
    };
    assertNull(broken.build(new AggregationContext(type("{'id':'t'}"))));
  }

  @Test
  public void contextWithoutTypeKeepsResults() {
    // A context built without an AggregationType still stores results.
    AggregationContext cxt = new AggregationContext();
    assertFalse(cxt.hasResults());
    cxt.setResult("k", doc());
    assertTrue(cxt.hasResults());
  }
}
