/*
 * Groups incoming events by a key built from their tuple and keeps one result per key in the
 * AggregationContext. Each event is passed to a list of aggregate functions and to optional
 * compiled scripts. init must run first: it builds the functions from the aggregation type's
 * specs, compiles the start, aggregate and finish scripts, and prepares one ScriptContext that
 * every script shares. processEvent creates a key's result on its first event through
 * initializeResult, runs the functions and the aggregate script, and updates count_i. finishResult
 * stamps metadata onto a result and emitResult hands it to the context's collector. A function or
 * script that throws is switched off for the rest of the run instead of stopping aggregation.
 */
package com.ixsadex.apollo.service.aggregation;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationCollector;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TODO: implement queued insertion/scripted filtering
 * TODO: on query context init of parameterized streams with inheritance we need cxt stats init from ZK stats / prev cxt var
 * TODO: implement query-time script update of param values & fn args?
 * TODO: implement cxt -> query-scoped perf metrics
 * TODO: function timeout/circuit breaker (like EP for incoming tuple) or termination after N failures
 */
public class EventAggregator implements AggregationContext.AggregationContextListener {
  private static final Logger LOG = LoggerFactory.getLogger(EventAggregator.class);

  /**
   * Functions built by init in spec order. Every loop over them skips a function whose type is
   * noop, and setting the type to noop is how a failing function is turned off.
   */
  public List<Function> functions = new ArrayList<Function>();

  /**
   * Source text of the init script, evaluated once in init and not compiled; it is set to null if
   * it throws.
   */
  public String initScript = null;
  public CompiledScript startScript = null;
  public CompiledScript aggregateScript = null;
  public CompiledScript finishScript = null;
  /**
   * Shared by all scripts, so attributes set by one script or by setScriptAttribute stay visible
   * to the scripts that run later.
   */
  public ScriptContext scriptContext;

  public AggregationContext context;
  private boolean initialized = false;
  private String aggregationName;

  /**
   * Marker field that finishResult checks and sets so a result is finished only once; emitResult
   * strips it before emitting.
   */
  public static final String FINISHED = "__finished__";

  public void init(String aggregatorName, AggregationContext cxt, FunctionFactory functionFactory) {

    // TODO: support/test incremental aggregate fn/param updates
    this.context = cxt;
    // Clearing functions, scripts and counters lets init be called again on the same aggregator
    // without keeping functions or scripts built from an earlier spec.
    functions.clear();
    startScript = aggregateScript = finishScript = null;
    cxt.clearCounters();
    // Registers for removal callbacks, so a result that the context drops is finished and emitted
    // through onRemoval.
    cxt.addListener(this);

    AggregationType aggregationType = cxt.getAggregationType();
    for (FunctionSpec spec : aggregationType.aggregates) {
      try {
        Function fn = functionFactory.buildFunction(spec, cxt);
        functions.add(fn);
      } catch (Exception e) {
        // A spec the factory cannot build is logged and left out, so functions may hold fewer
        // entries than the spec list.
        LOG.warn("Invalid aggregate function specification, ignoring: " + spec, e);
      }
    }

    aggregationName = AggregationType.getAggregationName(aggregatorName, aggregationType);

    initScript = (String) aggregationType.params.get("initScript");
    // Each script param is optional. A missing param leaves its script null, and a compile error
    // is logged and also leaves it null.
    String startScriptString = (String) aggregationType.params.get("startScript");
    if (startScriptString != null) {
      ScriptEngine engine = ScriptEngineFactory.get();
      try {
        startScript = ((Compilable) engine).compile(startScriptString);
      } catch (Exception e) {
        LOG.warn("Error compiling startScript, disabling", e);
        startScript = null;
      }
    }
    String aggregateScriptString = (String) aggregationType.params.get("aggregateScript");
    if (aggregateScriptString != null) {
      ScriptEngine engine = ScriptEngineFactory.get();
      try {
        aggregateScript = ((Compilable) engine).compile(aggregateScriptString);
      } catch (Exception e) {
        LOG.warn("Error compiling aggregateScript, disabling", e);
        aggregateScript = null;
      }
    }
    String finishScriptString = (String) aggregationType.params.get("finishScript");
    if (finishScriptString != null) {
      ScriptEngine engine = ScriptEngineFactory.get();
      try {
        finishScript = ((Compilable) engine).compile(finishScriptString);
      } catch (Exception e) {
        LOG.warn("Error compiling finishScript, disabling", e);
        finishScript = null;
      }
    }

    //isolate execution context for one-off scripts that don't set ENGINE_SCOPE attributes properly
    scriptContext = new SimpleScriptContext();
    // These ENGINE_SCOPE names are what scripts see: $ is this aggregator, _context is the context
    // itself, and initArgs holds the raw params.
    scriptContext.setAttribute("logger", LOG, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("_context", scriptContext, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("$", this, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("aggregationType", aggregationType, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("initArgs", aggregationType.params, ScriptContext.ENGINE_SCOPE);
    // Runs after the bindings are set, so the init script can read $ and initArgs and store
    // attributes for the later scripts.
    if (initScript != null) {
      try {
        ScriptEngine engine = ScriptEngineFactory.get();
        engine.eval(initScript, scriptContext);
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted init.", e);
        initScript = null;
      }
    }
    // processEvent throws until this flag is set.
    initialized = true;
  }

  public void setScriptAttribute(String attr, Object value) {
    // Before init creates the script context, each of these attribute helpers does nothing, and
    // the getter returns null.
    if (scriptContext != null) {
      scriptContext.setAttribute(attr, value, ScriptContext.ENGINE_SCOPE);
    }
  }

  public Object getScriptAttribute(String attr) {
    if (scriptContext != null) {
      return scriptContext.getAttribute(attr, ScriptContext.ENGINE_SCOPE);
    }
    return null;
  }

  public void removeScriptAttribute(String attr) {
    if (scriptContext != null) {
      scriptContext.removeAttribute(attr, ScriptContext.ENGINE_SCOPE);
    }
  }

  // Input Signal: 'processEvent'(tuple: Map[String,Object]; Event)
  // Internal Act: must initialize result with (Event: Map[String, Object])
  public void processEvent(Map<String, Object> tuple, Aggregatable input) {
    if (!initialized) throw new RuntimeException("Application error - aggregator not initialized.");
    // Events with equal tuples map to the same key and so to the same result.
    String key = AggregationContext.createTupleKey(tuple);
    Aggregatable current = context.getResult(key);
    if (current == null) {
      // The result must exist before any function runs, because the functions look it up by key.
      current = initializeResult(key, tuple);
    }

    // TODO: only functions may increment the counter
    //      - all tuples treated equally (but still as summary event)
    //      - count function == summary event
    //      - argue that we should init cxt like so anyway
    //      - can simply add "hidden" variable for tracking count
    //          - "__count" that is incremented in a pre-aggregate step
    Number curCount = (Number) current.getFirstFieldValue("count_i");
    // Example: a result count_i of 3 and an event count_i of "2.0" gives 5. A missing event count
    // adds 1, and an unparsable one is logged and also adds 1.
    int count = (curCount != null)? curCount.intValue() : 0;
    Object iv = input.getFirstFieldValue("count_i");
    if (iv != null) {
      try {
        // Parsed through Double and truncated, so "2.7" adds 2.
        int icount = Double.valueOf(String.valueOf(iv)).intValue();
        count += icount;
      } catch (Exception ce) {
        LOG.info("Invalid event count, assuming 1", ce);
        count++;
      }
    } else {
      count++;
    }
    // A function that returns false stops the remaining functions and the aggregate script, but
    // the count below is still stored.
    boolean skip = false;
    for (Function fn : functions) {
      if (fn.getFunctionType().type.equals("noop")) continue;
      try {
        boolean ok = fn.processEvent(key, input);
        if (!ok) {
          skip = true;
          break;
        }
      } catch (Exception e) {
        LOG.warn("Function caused exception, disabling: " + fn.toString(), e);
        // Renaming the type to noop removes the function from processing and from finishing for
        // all later calls.
        fn.getFunctionType().type = "noop";
        continue;
      }
    }
    // TODO: move obligation to specify function that determines if the event should be skipped?
    //      - "stop", "skip", "filter" (vs. "continue")
    if (!skip) {
      aggregateEvent(key, tuple, input);
    }
    // count was computed before the functions ran, so this write comes last and overwrites any
    // count_i set by a function or script in between.
    current.setField("count_i", new Integer(count));
  }

  /**
   * Binds event, key and the key's current result for the aggregate script. Only event is removed
   * afterwards; key and result stay bound until something replaces them.
   */
  protected void aggregateEvent(String key, Map<String, Object> tuple, Aggregatable input) {
    if (aggregateScript != null) {
      scriptContext.setAttribute("event", input, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
      try {
        scriptContext.setAttribute("result", context.getResult(key), ScriptContext.ENGINE_SCOPE);
        aggregateScript.eval(scriptContext);
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted aggregateEvent - disabling", e);
        aggregateScript = null;
      } finally {
        scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
      }
    }
  }

  /**
   * Builds the result for a new key: the tuple fields are copied in, count_i starts at 0, and the
   * result is stored in the context before the functions and the start script initialize it.
   */
  public Aggregatable initializeResult(String key, Map<String, Object> tuple) {
    Aggregatable result = context.getCollector().newInstance();
    for (Map.Entry<String, Object> e : tuple.entrySet()) {
      result.addField(e.getKey(), e.getValue());
    }
    result.setField("count_i", new Integer(0));
    // Stored first because the functions fetch the result from the context by key.
    context.setResult(key, result);
    for (Function fn : functions) {
      if (fn.getFunctionType().type.equals("noop")) continue;
      try {
        // let functions initialize their stats
        fn.initializeResult(key, tuple);
      } catch (Exception e) {
        LOG.warn("Function caused exception in startAggregation, disabling " + fn.toString(), e);
        fn.getFunctionType().type = "noop";
      }
    }
    if (startScript != null) {
      scriptContext.setAttribute("currentTuple", tuple, ScriptContext.ENGINE_SCOPE);
      // Unbinds event and result so the start script does not see values left from another key; it
      // gets the new tuple as currentTuple.
      scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
      scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
      try {
        startScript.eval(scriptContext);
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted startAggregation - disabling", e);
        startScript = null;
      }
    }
    // Reads the result back from the context instead of returning the local variable.
    return context.getResult(key);
  }

  /**
   * Finishes every stored result, then returns a copy and clears the context. It returns an empty
   * map when there are no results.
   */
  public Map<String, Aggregatable> finishResults() {
    if (!context.hasResults()) return Collections.emptyMap();
    // Iterating over a copy keeps the loop apart from the context's own map while functions and
    // scripts run.
    Map<String, Aggregatable> set = new HashMap<>(context.getResults()); // copy
    for (Map.Entry<String, Aggregatable> result : set.entrySet()) {
      finishResult(result.getKey(), result.getValue());
    }
    // The second copy is taken after finishing, so it holds the finished results and survives
    // discardAllResults.
    Map<String, Aggregatable> finished = new HashMap<>(context.getResults()); // copy
    context.discardAllResults();
    return finished;
  }

  public void finishResult(String key, Aggregatable result) {
    Object finishFlag = result.getFirstFieldValue(FINISHED);
    if (finishFlag != null) {
      // An already finished result is left untouched, so calling this again adds no fields and
      // runs no function.
      return;
    }
    result.setField("timestamp_tdt", new Date(context.getAggregationTime()));
    result.setField("flag_s", "aggr");
    result.setField("type_s", context.getEventType());
    result.setField("aggr_job_id_s", context.getAggregationJobId());
    result.setField("aggr_type_s", aggregationName);
    result.setField("aggr_id_s", context.getAggregationType().id);

    // A random UUID id is set only when the result has no id yet, for example one copied from the
    // tuple.
    if (result.getFirstFieldValue("id") == null) {
      result.setField("id", UUID.randomUUID().toString()); // todo - make solr doc id gen configurable
    }
    for (Function fn : functions) {
      if (fn.getFunctionType().type.equals("noop")) continue;
      try {
        fn.finishResult(key, result);
      } catch (Exception e) {
        LOG.warn("Function caused exception in finishAggregation, disabling " + fn.toString(), e);
        fn.getFunctionType().type = "noop";
      }
    }
    if (finishScript != null) {
      scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
      scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
      try {
        finishScript.eval(scriptContext);
      } catch (ScriptException e) {
        LOG.warn("Error executing scripted finishAggregation - disabling", e);
        finishScript = null;
      } finally {
        scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
        scriptContext.removeAttribute("key", ScriptContext.ENGINE_SCOPE);
      }
    }
    // Set last, after the functions and the finish script, so a repeated call returns at once.
    result.setField(FINISHED, true);
  }

  public void emitResult(String key, Aggregatable result) {
    // A null result is ignored, and with no collector the result is logged and dropped.
    if (result == null) return;
    if (context.getCollector() == null) {
      // there is a bug somewhere
      LOG.warn("No AggregationCollector - discarding message=" + result);
      return;
    }
    // Removes the marker so it never reaches the collector. Emit failures are logged, not thrown.
    result.removeFields(FINISHED);
    try {
      context.getCollector().emit(key, result);
    } catch (Exception de) {
      LOG.warn("Exception emitting message=" + result, de);
    }
  }

  //
  // several convenience methods delegated to the context to simplify aggr fn implementations
  //

  public Aggregatable discardResult(String key) {
    return context.discardResult(key);
  }

  public Aggregatable getResult(String key) {
    return context.getResult(key);
  }

  public Map<String, Aggregatable> getResults() {
    return context.getResults();
  }

  public void discardAllResults() {
    context.discardAllResults();
  }

  public AggregationContext getContext() {
    return context;
  }

  public AggregationCollector getCollector() {
    return context.getCollector();
  }

  public void finish() throws Exception {
    // Finishes and emits every result and then finishes the collector; the context holds no
    // results afterwards.
    Map<String, Aggregatable> results = finishResults();
    for (Map.Entry<String,Aggregatable> entry : results.entrySet()) {
      Aggregatable res = entry.getValue();
      emitResult(entry.getKey(), res);
    }
    if (context.getCollector() != null) {
      context.getCollector().finish();
    }
  }

  @Override
  public void onRemoval(String key, Aggregatable aggregatable) {
    if (context.getCollector() == null) {
      LOG.warn("No AggregationCollector - discarding message=" + aggregatable);
      return;
    }
    // A result removed by the context is finished and emitted at once, unless no collector is set.
    finishResult(key, aggregatable);
    emitResult(key, aggregatable);
  }
}
