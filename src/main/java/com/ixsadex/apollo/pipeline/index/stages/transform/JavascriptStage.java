/*
 * Runs a configured script against each pipeline document and writes whatever the script produces
 * to the collector. The script text is compiled once through a cache and then evaluated in a fresh
 * script context that binds the document, the context properties, the logger and the search and
 * client components. A null result passes the original document through and a returned document is
 * written as is. Any other result is treated as an object whose "call" method is invoked, and its
 * return is turned into zero or more documents by way of a JSON tree.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.inject.Inject;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.pipeline.PipelineCollector;
import com.ixsadex.apollo.pipeline.PipelineContext;
import com.ixsadex.apollo.pipeline.StageCallback;
import com.ixsadex.apollo.pipeline.index.IndexStage;
import com.ixsadex.apollo.pipeline.index.config.transform.JavascriptConfig;
import com.ixsadex.apollo.pipeline.stages.Stage;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.org.apache.solr.client.solrj.SolrClient;
import shaded.org.codehaus.jackson.JsonNode;
import shaded.org.codehaus.jackson.map.ObjectMapper;
import shaded.org.codehaus.jackson.node.ArrayNode;
import shaded.org.codehaus.jackson.node.ObjectNode;

@Stage
public class JavascriptStage extends IndexStage<JavascriptConfig> {

  /**
   * Bound into every script context under two names, "logger" and "console".
   */
  private static final Logger logger = LoggerFactory.getLogger(JavascriptStage.class);

  private final SearchClusterComponent searchClusterComponent;
  private final ClientComponent clientComponent;
  private final ObjectMapper objectMapper;

  /**
   * Keyed by the full script text, so documents using the same script share one compiled form.
   * Entries are dropped after 24 hours without access, or earlier under memory pressure because
   * values are soft. A failure in load reaches the caller wrapped in Guava's ExecutionException,
   * not as a ScriptException.
   */
  LoadingCache<String,CompiledScript> compiledScriptCache =
          CacheBuilder.newBuilder()
                  .expireAfterAccess(24, TimeUnit.HOURS)
                  .softValues()
                  .build(new CacheLoader<String, CompiledScript>() {
                    @Override
                    public CompiledScript load(String script) throws Exception {
                      // Engines that cannot compile get a wrapper that re-parses the source on
                      // every eval.
                      if (ScriptEngineFactory.isCompilable()) {
                        return ((Compilable) ScriptEngineFactory.getJavascriptEngine()).compile(script);
                      } else {
                        return new NotReallyCompiledScript(script);
                      }
                    }
                  });

  @Override
  public void process(PipelineDocument message, PipelineContext context, JavascriptConfig config, PipelineCollector<PipelineDocument> collector, StageCallback<PipelineDocument> callback) throws Exception {
    // With no "collection" property, the script sees a null solrServer.
    String collection = (String) context.getProperties().get("collection");
    SolrClient solrServer = null;
    if (collection != null) {
      // A lookup failure is only logged, so the script still runs, with solrServer left null.
      try {
        solrServer = searchClusterComponent.getSolrServer(collection);
      } catch (Exception e) {
        logger.error("Could not load Solr server for collection '" + collection + "'; solrServer will not " +
          "be available to javascript (" + e.getMessage() + ")");
      }
    }

    // A new context per call keeps bindings made while processing one document from being seen by
    // the next.
    SimpleScriptContext ctx = new SimpleScriptContext();
    ctx.setAttribute("logger", logger, ScriptContext.ENGINE_SCOPE);
    // Alias for logger
    ctx.setAttribute("console", logger,  ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("collection", collection, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("solrServer", solrServer, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("solrServerFactory", searchClusterComponent, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("clientFactory", clientComponent, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("doc", message, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("params", context.getProperties(), ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("_context", context, ScriptContext.ENGINE_SCOPE);
    ctx.setAttribute("ctx", context, ScriptContext.ENGINE_SCOPE);

    try {
      // Compilation happens on the first get for this script text; later calls reuse the cached
      // result.
      CompiledScript compiledScript = compiledScriptCache.get(config.getScript());
      Object ret = compiledScript.eval(ctx);

      logger.debug("initial return was " + ret);
      if (ret == null) {
        // this means that the script returned void or null
        // so in this case, we just pass through the document
        collector.write(message);
        return;
      }

      // The script built or changed a document itself and returned it.
      if (ret instanceof PipelineDocument) {
        collector.write((PipelineDocument) ret);
      } else {
        Object newReturn = null;
        try {
          // The returned value is used both as the receiver and as the first argument of "call",
          // followed by the original document and the context properties. A null result from call
          // writes nothing, so the document is dropped.
          newReturn = ((Invocable) compiledScript.getEngine()).invokeMethod(ret, "call", ret, message, context.getProperties());
          parseReturnValue(collector, newReturn);
        } catch (NoSuchMethodException e) {
          collector.write(message);
        }
      }
    } catch (ScriptException e) {
      // The failure is logged here and rethrown, so the stage fails for this document.
      logger.warn("Failed to run JavascriptStage", e);
      throw e;
    }
  }

  /**
   * Null writes nothing. A Collection or Java array writes one document per element. A non-empty
   * Map with the key "0" is read as an index-keyed list, and its values are written in the map's
   * iteration order. Anything else becomes a single document.
   */
  @SuppressWarnings("unchecked")
  private void parseReturnValue(PipelineCollector<PipelineDocument> collector, Object ret) throws IOException {
    if (ret == null) {
      return;
    }

    if (ret instanceof Collection) {
      Collection objects = (Collection) ret;
      for (Object o : objects) {
        collector.write(toPipelineDocument(o));
      }
    } else if (ret instanceof Map && !((Map) ret).isEmpty() && ((Map) ret).containsKey("0")) {
      for (Object o : ((Map)ret).values()) {
        collector.write(toPipelineDocument(o));
      }
    } else if (ret.getClass().isArray()) {
      for (Object o : (Object[])ret) {
        collector.write(toPipelineDocument(o));
      }
    } else {
      collector.write(toPipelineDocument(ret));
    }
  }

  /**
   * Documents are returned as is. Any other value goes to a JSON tree, has its fields and commands
   * normalized, then is read back as a PipelineDocument.
   */
  private PipelineDocument toPipelineDocument(Object o) throws IOException {
    if (o instanceof PipelineDocument) {
      return (PipelineDocument)o;
    }
    // convert the script's value to a JSON tree so it can be read back as a PipelineDocument
    ObjectNode existing = objectMapper.valueToTree(o);
    try {
      existing = fixFields(existing);
      return objectMapper.readValue(existing, PipelineDocument.class);
    } catch (IOException e) {
      // The logged tree is the one after fixFields, which is what readValue rejected.
      logger.error("Error deserializing value '" + existing.toString() + "' into a PipelineDocument: ", e);
      throw e;
    }
  }

  /**
   * Need to convert fields and commands fields from JSON objects to JSON arrays, if need be.
   * @param existing the converted existing
   * @return same existing object, but with corrected JSON representation for arrays
   */
  private ObjectNode fixFields(ObjectNode existing) {
    existing = fixFields(existing, "fields");
    existing = fixFields(existing, "commands");
    return existing;
  }

  /**
   * Only an object-valued entry is rewritten, and its keys are discarded. For example,
   * {"fields":{"0":{"a":1},"1":{"b":2}}} becomes {"fields":[{"a":1},{"b":2}]}. Missing, array or
   * scalar entries are left untouched.
   */
  private ObjectNode fixFields(ObjectNode existing, String fieldName) {
    if (existing.has(fieldName) &&
      !existing.get(fieldName).isArray() &&
      existing.get(fieldName).isObject()) {
      // need to convert to a JSON array
      ArrayNode arrayNode = values(existing.get(fieldName).getFields(), existing.arrayNode());
      existing.remove(fieldName);
      existing.put(fieldName, arrayNode);
    }
    return existing;
  }

  /**
   * Appends each entry's value in iterator order to the given array and returns that same array.
   */
  private ArrayNode values(Iterator<Map.Entry<String, JsonNode>> fields, ArrayNode arrayNode) {
    while (fields.hasNext()) {
      Map.Entry<String, JsonNode> next = fields.next();
      arrayNode.add(next.getValue());
    }
    return arrayNode;
  }

  private Object fromPipelineDocument(PipelineDocument doc) {
    return objectMapper.valueToTree(doc);
  }

  @Override
  public Class<JavascriptConfig> getStageConfigClass() {
    return JavascriptConfig.class;
  }

  @Inject
  public JavascriptStage(SearchClusterComponent searchClusterComponent, ClientComponent clientComponent, ObjectMapper objectMapper) {
    this.searchClusterComponent = searchClusterComponent;
    this.clientComponent = clientComponent;
    this.objectMapper = objectMapper;
  }

  /**
   * Stands in where the engine is not Compilable, so eval runs the stored source text against the
   * engine from ScriptEngineFactory.get(). getEngine returns that same factory engine, which
   * process casts to Invocable to call "call".
   */
  private static class NotReallyCompiledScript extends CompiledScript {

    private final String script;

    public NotReallyCompiledScript(String script) {
      this.script = script;
    }

    @Override
    public Object eval(ScriptContext context) throws ScriptException {
      return ScriptEngineFactory.get().eval(script, context);
    }

    @Override
    public ScriptEngine getEngine() {
      return ScriptEngineFactory.get();
    }
  }
}
