/*
 * Compiles a script once, evaluates it into a callable object, and calls that object for each
 * message with the request, response, context, collection name, Solr client and client factory. If
 * the source does not compile as it stands, it is checked and later evaluated inside a function
 * wrapper, so a bare snippet works as the body of the called function. shareState selects between
 * one evaluated object used by all threads and one per thread, created lazily through a
 * ThreadLocal. Evaluation failures are logged and leave a null script, which makes every process
 * call throw.
 */
package com.ixsadex.apollo.pipeline.query.stages;

import com.ixsadex.apollo.component.ClientComponent;
import com.ixsadex.apollo.component.SolrClientFactory;
import com.ixsadex.apollo.component.solr.SearchLogger;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.query.QueryRequestAndResponse;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import javax.annotation.Nullable;
import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.ws.rs.WebApplicationException;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.solr.client.solrj.SolrClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JavascriptQueryStageContext {
  private static final Logger LOG = LoggerFactory.getLogger(JavascriptQueryStageContext.class);
  private final SolrClientFactory solrClientFactory;
  private final ClientComponent clientComponent;
  /**
   * The six parameters match the argument order used in process, and params and _context alias
   * ctx. For example, a snippet such as ctx.put("a", 1) becomes the body of an anonymous function,
   * and evaluating it yields that function.
   */
  private static final String SCRIPT_FUNC_WRAPPER_TEMPLATE = "function(request, response, ctx, collection, solrServer, solrServerFactory) {" +
          "  var params = ctx; // back-compat name\n var _context = ctx; // back-compat name\n" +
          " // wrapped snippet starts here:\n" +
          "%s\n}";

  /**
   * Exactly one of these two is set: evaluatedScript when state is shared, evaluatedScriptTL
   * otherwise.
   */
  private final ThreadLocal<Object> evaluatedScriptTL;
  private final Object evaluatedScript;
  private final ScriptEngine scriptEngine;
  private final String id;
  private final boolean shareState;

  JavascriptQueryStageContext(SolrClientFactory solrClientFactory, ClientComponent clientComponent,
                                     SearchLogger searchLogger, String id, String script, Boolean shareState) {

    this.solrClientFactory = solrClientFactory;
    this.clientComponent = clientComponent;
    this.id = id;
    // shareState is unboxed here, so it must be non-null.
    this.shareState = shareState;

    this.scriptEngine = ScriptEngineFactory.get();

    CompiledScript compiled;
    try {
      if (ScriptEngineFactory.isCompilable()) {
        compiled = ((Compilable) scriptEngine).compile(script);
      } else {
        compiled = new NotReallyCompiledScript(script);
      }
    } catch (ScriptException e) {
      // Only the Compilable branch can throw here, so the cast is safe. If even the wrapped form
      // fails to compile, the error thrown carries the original exception.
      try {
        ((Compilable) scriptEngine).compile(String.format(SCRIPT_FUNC_WRAPPER_TEMPLATE, script));
      } catch (ScriptException wrappedException) {
        throw new RuntimeException("Could not compile script in Javascript stage: " + id, e);
      }
      // evaluating the raw source fails, so generateEvaluatedScript uses the wrapped form
      compiled = new NotReallyCompiledScript(script);
    }
    CompiledScript rawScript = compiled;

    if (Boolean.TRUE.equals(shareState)) {
      this.evaluatedScriptTL = null;
      // Shared mode evaluates once, eagerly, and every thread then calls the same object.
      this.evaluatedScript = generateEvaluatedScript(clientComponent, searchLogger, id, script, compiled);
    } else {
      // Each thread evaluates on its first process call. rawScript exists because compiled is
      // reassigned and so cannot be captured by the lambda.
      this.evaluatedScriptTL = ThreadLocal.withInitial(() ->
              generateEvaluatedScript(clientComponent, searchLogger, id, script, rawScript));
      this.evaluatedScript = null;
    }
  }

  private Object getEvaluatedScript() {
    return shareState ? evaluatedScript : evaluatedScriptTL.get();
  }

  @Nullable
  private Object generateEvaluatedScript(ClientComponent clientComponent, SearchLogger searchLogger, String id, String script, CompiledScript compiledScript) {
    long start = System.currentTimeMillis();
    // Fresh bindings on every evaluation mean per-thread copies do not share script globals.
    Bindings bindings = scriptEngine.createBindings();

    // logger and console both refer to the same SLF4J logger.
    bindings.put("logger", LOG);
    bindings.put("console", LOG);
    bindings.put("clientFactory", clientComponent);
    bindings.put("searchLogger", searchLogger);

    Object compiled;
    try {
      long bindingTime = System.currentTimeMillis() - start;
      start = System.currentTimeMillis();
      compiled = compiledScript.eval(bindings);
      LOG.info("Compiled Javascript. Generating bindings took {} ms, compiling the script took {}", bindingTime, System.currentTimeMillis() - start);
    } catch (ScriptException e) {
      // On a failed evaluation, the wrapped source is compiled (or kept as source) and evaluated,
      // yielding the function object.
      try {
        String wrappedScript = String.format(SCRIPT_FUNC_WRAPPER_TEMPLATE, script);
        CompiledScript compiledWrappedScript = ScriptEngineFactory.isCompilable()
                ? ((Compilable) scriptEngine).compile(wrappedScript)
                : new NotReallyCompiledScript(wrappedScript);
        compiled = compiledWrappedScript.eval(bindings);
      } catch (Exception e1) {
        LOG.error("Could not evaluate script in Javascript stage: {}", id, e1);
        // A null result is cached by the ThreadLocal just like any other value, so that thread
        // fails on every call from then on.
        return null;
      }
    }
    return compiled;
  }

  public QueryRequestAndResponse process(QueryRequestAndResponse message, Context context) throws Exception {
    // Without a collection in the context, no Solr client is looked up and the script receives
    // null.
    String collection = (String) context.get("collection");
    SolrClient solrServer = null;

    if (collection != null) {
      try {
        solrServer = solrClientFactory.getSolrServer(collection);
      } catch (Exception e) {
        // A failed Solr lookup is only logged, and the script still runs with solrServer null.
        LOG.error("Could not load Solr server for collection '{}' in Javascript stage '{}'. Solr server will not be available to javascript ({})", collection, id, e.getMessage());
      }
    }

    Object ret;
    try {
      Object finalScript = getEvaluatedScript();
      if (finalScript == null) {
        throw new RuntimeException("Script not correctly compiled in Javascript stage: " + id + ". Can't run."); // if this happens, look at the logs
      }
      // Invokes the function's own call method with the function as this, followed by the six
      // template arguments; an absent response is passed as null.
      ret = ((Invocable)scriptEngine).invokeMethod(finalScript, "call", finalScript, message.request, message.response.orNull(),
              context, collection, solrServer, solrClientFactory);
    } catch (ScriptException e) {
      // A WebApplicationException at the root is rethrown unwrapped so it keeps its HTTP meaning.
      // Other script errors are logged and rethrown as they are.
      Throwable cause = ExceptionUtils.getRootCause(e);
      if (cause instanceof WebApplicationException) {
        throw (WebApplicationException) cause;
      } else {
        LOG.warn("Failed to run Javascript in Javascript stage: {}", id, e);
        throw e;
      }
    }

    if (LOG.isDebugEnabled())
      LOG.debug("initial return was {}", ret);

    // Any other return value, including null, keeps the original message, which the script may
    // have changed in place.
    if (ret instanceof QueryRequestAndResponse) {
      return (QueryRequestAndResponse) ret;
    } else {
      return message;
    }
  }

  // Fallback for script engines that are not Compilable: evaluates the source on each eval.
  static class NotReallyCompiledScript extends CompiledScript {

    private final String script;

    public NotReallyCompiledScript(String script) {
      this.script = script;
    }

    @Override
    public Object eval(ScriptContext context) throws ScriptException {
      // Asks ScriptEngineFactory for an engine on every call and evaluates the source text again
      // in the given context.
      return ScriptEngineFactory.get().eval(script, context);
    }

    @Override
    public ScriptEngine getEngine() {
      return ScriptEngineFactory.get();
    }
  }
}
