/*
 * Aggregate function that evaluates one precompiled script per event against a single script
 * context reused across events. Before each evaluation it rebinds key, event and the group's
 * current result. The context lives as long as the function, so a binding set once, such as the
 * aggregator under "$", stays visible for every later event.
 */
package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationContext;
import com.ixsadex.apollo.aggregation.Function;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.service.aggregation.EventAggregator;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

/**
 * Runs its own params.aggregateScript per event, with "key", "event", "result" and, once an aggregator binds
 * itself, "$". A script returning false skips the later functions for that event.
 * <pre>
 * {type=script, params={aggregateScript="$.emit(key, event);"}}
 * </pre>
 */
public class ScriptFunction extends Function {

  public static final String F_SCRIPT = "script";
  public static final String SP_AGGREGATE_SCRIPT = "aggregateScript";

  private final CompiledScript script;
  /**
   * One context serves all events. The key, event and result attributes are overwritten on each
   * call, so the script sees only the current event's values for them.
   */
  private final ScriptContext scriptContext = new SimpleScriptContext();

  public ScriptFunction(FunctionSpec spec, AggregationContext context) throws Exception {
    super(spec, context);
    Object source = spec.params.get(SP_AGGREGATE_SCRIPT);
    if (source == null) {
      throw new Exception(SP_AGGREGATE_SCRIPT + " is required");
    }
    // The script is compiled once here, and the cast requires the engine to implement Compilable.
    // A syntax error makes the constructor throw, and FunctionFactory passes that exception on
    // unchanged.
    script = ((Compilable) ScriptEngineFactory.get()).compile(String.valueOf(source));
  }

  public void setAggregator(EventAggregator aggregator) {
    // Stays bound for all later events. Until this is called, the script context has no "$"
    // attribute.
    scriptContext.setAttribute("$", aggregator, ScriptContext.ENGINE_SCOPE);
  }

  @Override
  public boolean processEvent(String key, Aggregatable event) {
    scriptContext.setAttribute("key", key, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
    scriptContext.setAttribute("result", context.getResult(key), ScriptContext.ENGINE_SCOPE);
    try {
      // Only a script value exactly equal to Boolean.FALSE returns false and stops the later
      // functions. Null, a number or any other value returns true; a script whose last expression
      // is false returns false.
      return !Boolean.FALSE.equals(script.eval(scriptContext));
    } catch (ScriptException e) {
      // processEvent declares no checked exceptions, so script runtime errors are rethrown
      // unchecked.
      throw new RuntimeException(e);
    }
  }

  @Override
  public void finishResult(String key, Aggregatable result) {
    // no per-group state
  }
}
