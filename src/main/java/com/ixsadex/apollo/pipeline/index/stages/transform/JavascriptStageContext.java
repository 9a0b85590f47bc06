/*
 * Runs a user-supplied JavaScript snippet as an index pipeline step. The constructor checks that
 * the source compiles, either as given or wrapped in a five-parameter function. Each thread then
 * lazily evaluates it, once, into a function object held in a ThreadLocal. process looks up a Solr
 * client for the context's collection and calls that function with the document, context,
 * collection, client and client factory. It then turns the return value into zero or more
 * PipelineDocuments sent to the stage output. The inline flag is written by each thread's
 * evaluation and read by process to decide whether a null return still forwards the input
 * document.
 */
package com.ixsadex.apollo.pipeline.index.stages.transform;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Preconditions;
import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.StageOutput;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.apache.solr.client.solrj.SolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptStageContext {
  private static final Logger logger = LoggerFactory.getLogger(JavascriptStageContext.class);
  
  private final SolrClientFactory solrClientFactory;
  private final ClientComponent clientComponent;
  private final ObjectMapper objectMapper;
  
  /**
   * The snippet is pasted in as the function body. A script made of plain statements, rather than
   * a function expression, therefore evaluates to a function taking the same five arguments that
   * process passes, with params and _context as aliases for ctx.
   */
  private static final String SCRIPT_FUNC_WRAPPER_TEMPLATE =
      "function(doc, ctx, collection, solrServer, solrServerFactory) {\n" +
          "  // back-compat names\n" +
          "  var params = ctx;\n" +
          "  var _context = ctx;\n" +
          "  // wrapped snippet starts here:\n" +
          "%s\n" +
          "}";
  
  /**
   * Holds, per thread, the function object produced by evaluating the script, or null when
   * evaluation failed. A stored null is not retried, because ThreadLocal keeps the initial value
   * once it has been computed for a thread.
   */
  private final ThreadLocal<Object> evaluatedScript;
  private final ScriptEngine scriptEngine;
  /** Determines whether script was wrapped in a function */
  private boolean inline;
  private String id;
  private final String script;
  
  JavascriptStageContext(SolrClientFactory solrClientFactory, ClientComponent clientComponent, ObjectMapper objectMapper, String id, String script) {
    this.solrClientFactory = solrClientFactory;
    this.clientComponent = clientComponent;
    this.objectMapper = objectMapper;
    this.id = id;
    this.script = script;
    
    // One engine is shared by all threads; the per-thread evaluation below only gives each thread
    // its own Bindings, and process invokes functions through this engine.
    scriptEngine = ScriptEngineFactory.get();
  
    CompiledScript compiledScript;
    // A compile error is rethrown unchecked when the wrapped form does not compile either, so
    // construction fails and no context exists for that stage.
    try {
      // When the engine cannot compile, no syntax check happens here. A syntax error then surfaces
      // during per-thread evaluation, where it is logged and leaves that thread's function null.
      if (ScriptEngineFactory.isCompilable()) {
        compiledScript = ((Compilable) scriptEngine).compile(script);
      } else {
        compiledScript = new NotReallyCompiledScript(script);
      }
    } catch (ScriptException e) {
      // Only reached after a failed compile, which means the engine is Compilable. Compiling the
      // wrapped source here is only a check, and its result is discarded.
      try {
        ((Compilable) scriptEngine).compile(String.format(SCRIPT_FUNC_WRAPPER_TEMPLATE, script));
      } catch (ScriptException wrappedException) {
        throw new RuntimeException("Could not compile script in Javascript stage: " + id, e);
      }
      // evaluating the raw source fails on each thread, so the wrapped form is used there
      compiledScript = new NotReallyCompiledScript(script);
    }
    // Effectively final copy, so the lambda below can capture whichever script object was chosen.
    CompiledScript rawScript = compiledScript;
  
    evaluatedScript = ThreadLocal.withInitial(() -> {
      // Each thread gets its own Bindings, exposing logger and console as the same SLF4J logger
      // and clientFactory as the client component.
      Bindings bindings = scriptEngine.createBindings();
      bindings.put("logger", logger);
      bindings.put("console", logger);
      bindings.put("clientFactory", clientComponent);
    
      Object eval;
      try {
        // Evaluating a function expression such as function(doc, ctx) { return doc; } yields the
        // function object itself, which process invokes later; the function is not called here.
        eval = rawScript.eval(bindings);
        // if no exception, this part of the script is not wrapped
        inline = false;
      } catch (ScriptException evalException) {
        // not a function expression: try wrapping it as a function body
        String wrappedScript = String.format(SCRIPT_FUNC_WRAPPER_TEMPLATE, script);
        try {
          CompiledScript compiledWrappedScript = ScriptEngineFactory.isCompilable()
              ? ((Compilable) scriptEngine).compile(wrappedScript)
              : new NotReallyCompiledScript(wrappedScript);
          eval = compiledWrappedScript.eval(bindings);
          // if we got this far, the script is wrapped
          inline = true;
        } catch (ScriptException wrappedException) {
          // could not eval the script even after the wrapper
          logger.error("Unable to eval script in Javascript stage: " + id, wrappedException);
          eval = null;
        }
      }
      return eval;
    });
  }
  
  public String getScript() {
    return script;
  }
  
  /**
   * A call may send nothing, the input document, one converted document, or one document per
   * element of a returned collection, map or array. Script exceptions are logged and rethrown to
   * the caller.
   */
  public void process(PipelineDocument message, Context context, StageOutput<PipelineDocument> output) throws Exception {
    
    // The collection comes from the context's properties. When it is absent, or the Solr client
    // lookup fails, the script receives null for solrServer and processing continues.
    String collection = (String) context.getProperties().get("collection");
    
    SolrClient solrServer = null;
    if (collection != null) {
      try {
        solrServer = solrClientFactory.getSolrServer(collection);
      } catch (Exception e) {
        logger.error("Could not load Solr server for collection '" + collection + "' in Javascript stage '" + id + "'. Solr server will not be available to javascript (" + e.getMessage() + ")");
      }
    }
    Object ret;
    try {
      // each thread evaluates the script once with its own bindings
      Object finalScript = evaluatedScript.get();
      if (finalScript == null) {
        throw new RuntimeException("Script not correctly compiled in Javascript stage: " + id + ". Can't run." );
      }
      // Invokes JavaScript's call method on the function, with the function itself as this, so the
      // remaining five arguments line up with the wrapper's parameters doc, ctx, collection,
      // solrServer and solrServerFactory.
      ret = ((Invocable)scriptEngine).invokeMethod(finalScript, "call", finalScript, message, context, collection, solrServer, solrClientFactory);
    } catch (ScriptException e) {
      logger.warn("Failed to run Javascript stage: " + id, e);
      throw e;
    }
    
    if (logger.isDebugEnabled()) {
      logger.debug("initial return was " + ret);
    }
  
    // A null return from a function the script defines itself sends nothing, so the document is
    // not forwarded.
    if (ret == null) {
      // a wrapped snippet that returns nothing passes the message on to the next stage
      if (inline) {
        output.send(message, context);
      }
    } else {
      parseReturnValue(output, ret, context);
    }
  }
  
  /**
   * Single documents and otherwise unrecognized values keep the incoming context, while each
   * element of a collection, index-keyed map or Java array gets its own child context. Example: a
   * map with keys 0 and 1 sends two documents, while a map without key 0 is converted as one
   * document.
   */
  private void parseReturnValue(StageOutput<PipelineDocument> collector, Object ret, Context context) throws IOException {
    Preconditions.checkNotNull(ret, "Response from script in Javascript stage '" + id + "' should not be null here");
  
    if (ret instanceof PipelineDocument) {
      // simplest case: a single PipelineDocument was returned -- no additional work to do
      collector.send((PipelineDocument) ret, context);
    } else if (ret instanceof Collection) {
      for (Object elem : ((Collection) ret)) {
        collector.send(toPipelineDocument(elem), context.newChildContext());
      }
    } else if (ret instanceof Map && !((Map) ret).isEmpty() && ((Map) ret).containsKey("0")) {
      // js array or js object-as-map
      for (Object elem : ((Map)ret).values()) {
        collector.send(toPipelineDocument(elem), context.newChildContext());
      }
    } else if (ret.getClass().isArray()) {
      for (Object elem : (Object[])ret) {
        collector.send(toPipelineDocument(elem), context.newChildContext());
      }
    } else {
      // for everything else, we'll attempt to parse it as a JavaScript dictionary ... if that fails, error out.
      collector.send(toPipelineDocument(ret), context);
    }
  }
  
  /**
   * Values that are not PipelineDocuments go through a Jackson tree. They are converted to an
   * ObjectNode, their field and command maps are normalized to arrays, and the result is bound to
   * PipelineDocument; a binding failure is logged with the JSON and rethrown.
   */
  private PipelineDocument toPipelineDocument(Object o) throws IOException {
    if (o instanceof PipelineDocument) {
      return (PipelineDocument) o;
    } else {
      ObjectNode existing = objectMapper.valueToTree(o);
      try {
        existing = fixFields(existing);
        return objectMapper.treeToValue(existing, PipelineDocument.class);
      } catch (IOException e) {
        logger.error("Error deserializing value '" + existing.toString() + "' into a PipelineDocument: ", e);
        throw e;
      }
    }
  }
  
  /**
   * Normalizes the fields and commands properties of the same node in turn; either or both may be
   * absent.
   */
  private ObjectNode fixFields(ObjectNode existing) {
    existing = fixFields(existing, "fields");
    existing = fixFields(existing, "commands");
    return existing;
  }
  
  /**
   * Replaces an object-valued property with an array of its values in iteration order, discarding
   * the keys: {"fields": {"0": a, "1": b}} becomes {"fields": [a, b]}. Array-valued or absent
   * properties come back unchanged.
   */
  private ObjectNode fixFields(ObjectNode existing, String fieldName) {
    if (existing.has(fieldName) && !existing.get(fieldName).isArray() && existing.get(fieldName).isObject()) {
      ArrayNode arrayNode = values(existing.get(fieldName).fields(), existing.arrayNode());
      existing.remove(fieldName);
      existing.put(fieldName, arrayNode);
    }
    return existing;
  }
  
  private ArrayNode values(Iterator<Map.Entry<String, JsonNode>> fields, ArrayNode arrayNode) {
    while (fields.hasNext()) {
      arrayNode.add(fields.next().getValue());
    }
    return arrayNode;
  }
  
  private Object fromPipelineDocument(PipelineDocument doc) {
    return objectMapper.valueToTree(doc);
  }
  
  // Used when the script engine does not implement Compilable: evaluates the source on every call.
  static class NotReallyCompiledScript extends CompiledScript {
    private final String script;
  
    public NotReallyCompiledScript(String script) {
      this.script = script;
    }
  
    /**
     * CompiledScript.eval(Bindings) builds this context from getEngine's context with the given
     * bindings as engine scope, so each thread's bindings reach this evaluation.
     */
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
