package com.ixsadex.apollo.service.aggregation.functions;

import com.google.common.base.Joiner;
import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregation function that runs user-supplied scripts.
 */
public class ScriptFunction extends AggregationFunctionBase {

  /**
   * Both values are also matched against spec.type in merge(), which runs the matching parameter's
   * script.
   */
  public static final String F_SCRIPT = "script";
  public static final String F_EXPR = "expr";
  /**
   * Sorted by source field name. The wrapper's extra parameters and the extra call arguments are
   * both built by iterating these keys, so the two always line up by position.
   */
  private Map<String, String> safeVarNames = new TreeMap<>();

  /**
   * Sentinel meaning "already tried and unusable". A script that was never looked up is simply
   * absent from the map, so it gets compiled on first use.
   */
  private static final Object INVALID_SCRIPT = new Object();
  private static final Logger LOGGER = LoggerFactory.getLogger("ScriptFunction");

  /**
   * The script context for this function.  It is created once and passed to every
   * script invocation, so scripts can keep state in it across invocations.
   *
   * Every script call receives these arguments:
   *   - logger : the script logger
   *   - ctx : this context (also available as _context)
   *   - result : the current result (for merges)
   *   - event : the input event
   *   - eventType : the type_s value
   *   - timestamp : the timestamp_tdt value
   *   - value : the current target field value
   * followed by one argument per source field, named by its safe variable name.
   */
  private transient ScriptContext scriptContext;

  /**
   * Evaluated scripts for this function, by parameter name.  A value is either the
   * evaluated script, or INVALID_SCRIPT if the script is missing or failed to compile.
   */
  private transient Map<String, Object> scripts;

  // how to generate a function which can be called to perform the script.
  private static final String SCRIPT_FUNC_WRAPPER_TEMPLATE = "function(logger, ctx, result, event, eventType, timestamp, value%s) {\n" +
      "// back-compat name\n" +
      "var _context = ctx\n" +
      "// wrapped snippet starts here:\n" +
      "%s\n" +
      "}";

  public ScriptFunction(FunctionSpec spec, AggregationType aggregationType) {
    super(spec, aggregationType);
    // Defaults to false. The "associative" parameter can override it below.
    associative = false;

    String startScriptString = getStringParam("startScript");

    // compute script-safe variable names for the source fields
    for (String sourceField : spec.sourceFields) {
      this.safeVarNames.put(sourceField, safeVarName(sourceField));
    }

    Boolean associativeParam = getBooleanParam("associative");
    if (associativeParam != null) {
      associative = associativeParam;
    }

    Object startScript = null;
    // The context is created before compiling, so startScript is evaluated against the same
    // context that later scripts receive.
    ScriptContext context = getScriptContext();
    if (startScriptString != null && !startScriptString.trim().isEmpty()) {
      startScript = compile("startScript", startScriptString, context);
    }

    if (startScript != null) {
      // Run the start script once so it can set up state used by the later scripts.
      try {
        Invocable invocable = (Invocable) ScriptEngineFactory.get();
        // Arguments are 'this' (the script itself), then logger and ctx. This matches the first
        // two wrapper parameters, so the remaining parameters are undefined. A failure here only
        // logs; construction still completes.
        invocable.invokeMethod(startScript, "call", startScript, LOGGER, scriptContext);
      } catch (Exception e) {
        LOG.warn("Error executing startScript - disabling. Script: '" + startScriptString + "'", e);
        startScript = null;
      }
    }
  }

  /**
   * Fallback used when the engine cannot compile ahead of time. The source is parsed again on
   * every eval.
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

  /**
   * Created lazily because the field is transient and is null after deserialization. Synchronized
   * so concurrent callers share one context.
   */
  private synchronized ScriptContext getScriptContext() {
    if (scriptContext == null) {
      scriptContext = newScriptContext();
    }
    return scriptContext;
  }

  /**
   * Get a reference to a scriptlet, compiling it if necessary.  If that doesn't work,
   * the script will be invalid and this method returns null.
   *
   */
  private synchronized Object getScript(String name) {
    // Transient like scriptContext, so the map is rebuilt lazily after deserialization.
    if (scripts == null) {
      scripts = new ConcurrentHashMap<>();
    }
    Object script = scripts.get(name);
    if (script == INVALID_SCRIPT) {
      return null;
    } else if (script != null) {
      return script;
    }
    String scriptString = getStringParam(name);
    // A missing mergeScript falls back to the "aggregateScript" parameter.
    if (scriptString == null && name.equals("mergeScript")) {
      scriptString = getStringParam("aggregateScript");
    }
    // A blank or absent script is cached as invalid, so the parameter is not re-read on every
    // event.
    if (scriptString == null || scriptString.trim().isEmpty()) {
      scripts.put(name, INVALID_SCRIPT);
      return null;
    }
    script = compile(name, scriptString, getScriptContext());
    if (script != null) {
      scripts.put(name, script);
    } else {
      scripts.put(name, INVALID_SCRIPT);
    }
    return script;
  }

  /**
   * Mark a script as invalid.  Any subsequent calls to {@link #getScript} for this script
   * will return null.
   */
  private void invalidateScript(String name) {
    // Only called after getScript has returned a script, so the map already exists. The script
    // stays disabled for the life of this instance.
    scripts.put(name, INVALID_SCRIPT);
  }

  /**
   * Compile a script snippet using the Javascript Invocable API.
   */
  private Object compile(String label, String script, ScriptContext ctx) {
    CompiledScript compiled = null;
    try {
      compiled = ((Compilable) ScriptEngineFactory.get()).compile(script);
    } catch (Exception e) {
      // compile-ahead is not required, it's just handy to have if we can
      compiled = new NotReallyCompiledScript(script);
    }
    // one-liners look like functions. ensure they have a 'return' !!!
    try {
      // First attempt: the snippet is evaluated as written, and whatever it evaluates to is kept
      // as the script. If that value has no call method, the first invocation throws and the
      // script is disabled.
      return compiled.eval(ctx);
    } catch (ScriptException e2)  {
      // failed. The likely reason being the script intended to be body of the function.
      try {
        if (spec.type.equals("expr")) {
          // Splitting on ';' and newlines with blanks dropped turns "x = a * 2; x + 1" into "x = a
          // * 2" and "x + 1". The last piece then becomes "return x + 1".
          String[] lines = script.split("[;\n]+");
          ArrayList<String> linesFixed = new ArrayList<>();
          for (String line : lines) {
            line = line.trim();
            if (!line.isEmpty())
              linesFixed.add(line);
          }
          // A script made only of separators leaves the list empty. The get below then throws, and
          // the catch makes compile return null.
          int idx = linesFixed.size()-1;
          String lastLine = linesFixed.get(idx);
          // last line which is what we're going to return has to have 'return' in front of it.
          if (!lastLine.startsWith("return ")) {
            lastLine = "return " + lastLine;
            linesFixed.set(idx, lastLine);
          }
          script = Joiner.on("\n").join(linesFixed);
        }

        // Each name is prefixed with ", " so the names follow the fixed 'value' parameter. Two
        // source fields give ", <first>, <second>" in key order.
        StringBuilder argsLine = new StringBuilder();
        if (!safeVarNames.isEmpty()) {
          for (String k : safeVarNames.keySet()) {
            // safeVarName() gives names usable as function parameters.
            String s = safeVarNames.get(k);
            argsLine.append(", ");
            argsLine.append(s);
          }
        }

        String wrapped = String.format(SCRIPT_FUNC_WRAPPER_TEMPLATE, argsLine.toString(), script);
        CompiledScript compiledWrapped = ScriptEngineFactory.isCompilable()
            ? ((Compilable) ScriptEngineFactory.get()).compile(wrapped)
            : new NotReallyCompiledScript(wrapped);
        return compiledWrapped.eval(ctx);

      } catch (Exception e) {
        // For expr this logs the script after 'return' was added.
        LOG.warn("Error compiling " + label + ", disabling. Script: '" + script + "'", e);
        return null;
      }
    }
  }

  public Aggregatable map(Aggregatable event) {
    // Mapping is a merge with no prior result.
    return merge(null, event);
  }

  @Override
  public Aggregatable merge(Aggregatable result, Aggregatable event) {


    // Spec types other than script and expr leave result unchanged.
    switch (spec.type) {
      case F_SCRIPT:
        result = script(result, event);
        break;
      case F_EXPR:
        result = expr(result, event);
        break;
    }
    return result;
  }

  public Aggregatable combine(Aggregatable accumulator1, Aggregatable accumulator2) {
    Object combineScript = getScript("combineScript");
    // Without a combineScript, the base-class merge combines the two accumulators. The scripted
    // merge in this class is not run on them.
    if (combineScript == null) { // merge should be ok
      return super.merge(accumulator1, accumulator2);
    }
    Object[] callArgs = createCallArgs(combineScript, accumulator1, accumulator2);
    // The script must update accumulator1 in place. Its return value is ignored.
    try {
      ((Invocable)ScriptEngineFactory.get()).invokeMethod(combineScript, "call", callArgs);
    } catch (Exception e) {
      LOG.warn("Error executing scripted combine - disabling script. Script: '" + combineScript + "'", e);
      invalidateScript("combineScript");
    }
    return accumulator1;

  }

  /**
   *  Runs the expr script and stores its non-null return value in the target field.
   */
  public Aggregatable expr(Aggregatable result, Aggregatable event) {
    Object exprScript = getScript("expr");
    if (exprScript == null) {
      // With no usable expr, the input passes through untouched.
      return spec.mapper ? event : result;
    }
    Object[] callArgs = createCallArgs(exprScript, result, event);
    try {
      Object o = ((Invocable)ScriptEngineFactory.get()).invokeMethod(exprScript, "call", callArgs);
      // A null return leaves the target field as it was.
      if (o != null)
        setField(result, event, targetField, o);
    } catch (Exception e) {
      LOG.warn("Error executing scripted expression - disabling. Script: '" + exprScript + "'", e);
      invalidateScript("expr");
    }
    return spec.mapper ? event : result;
  }

  Object[] createCallArgs(Object script, Aggregatable result, Aggregatable event) {
    // The target value comes from the event when outputToEvent is set. type_s and timestamp_tdt
    // are looked up on the event first.
    Object v = getFirstFieldValue(result, event, targetField, outputToEvent);
    Object eventType = getFirstFieldValue(event, result, "type_s", true);
    Object eventTimestamp = getFirstFieldValue(event, result, "timestamp_tdt", true);
    // 8 fixed slots plus one per source field. The order must match SCRIPT_FUNC_WRAPPER_TEMPLATE's
    // parameter list.
    Object[] args = new Object[8 + safeVarNames.size()];

    // the script itself is the 'this' of call(); the rest match the wrapper function's parameters
    args[0] = script;
    args[1] = LOGGER;
    args[2] = scriptContext; // in case you're too proud to say _context :P
    args[3] = result;
    args[4] = event;
    args[5] = eventType;
    args[6] = eventTimestamp;
    args[7] = v;

    int i = 8;
    // Same TreeMap key order as the wrapper's parameters in compile().
    for (String k : safeVarNames.keySet()) {
      Object v1 = getFirstFieldValue(result, event, k, inputFromEvent);
      args[i] = v1;
      i++;
    }
    return args;
  }

  public Aggregatable script(Aggregatable result, Aggregatable event) {

    Object mergeScript = getScript("mergeScript");
    if (mergeScript == null) {
      return spec.mapper ? event : result;
    }

    Object[] callArgs = createCallArgs(mergeScript, result, event);
    // The merge script's return value is ignored. It has to change result or event in place.
    try {
      ((Invocable) ScriptEngineFactory.get()).invokeMethod(mergeScript, "call", callArgs);
    } catch (Exception e) {
      LOG.warn("Error executing scripted merge - disabling script. Script: '" + mergeScript + "'", e);
      invalidateScript("mergeScript");
    }

    // when the output goes to the event, finish it right away
    if (spec.mapper || outputToEvent) {
      // Per-event output gets no later finishCombine pass, so the finish script runs here.
      event = script_finish(event);
    }
    return spec.mapper ? event : result;
  }

  public Aggregatable finishCombine(Aggregatable result) {
    // Can't tell if result is an intermediate result without it getting this call.  Here
    // we have the opportunity to run the finishScript and make this result final, without
    // having to worry about it being marked as an intermediate.
    if ("script".equals(spec.type)) {
      result = script_finish(result);
    }

    return result;
  }

  public Aggregatable script_finish(Aggregatable result) {
    Object finishScript = getScript("finishScript");
    if (finishScript == null) {
      return result;
    }
    // There is no event at finish time, so the script's event argument is null.
    Object[] callArgs = createCallArgs(finishScript, result, null);
    try {
      ((Invocable)ScriptEngineFactory.get()).invokeMethod(finishScript, "call", callArgs);
    } catch (Exception e) {
      LOG.warn("Error executing scripted finish - disabling script. Script: '" + finishScript  + "'", e);
      invalidateScript("finishScript");
    }
    return result;
  }

}
