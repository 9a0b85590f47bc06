package com.ixsadex.apollo.service.aggregation.functions;

import com.ixsadex.apollo.aggregation.Aggregatable;
import com.ixsadex.apollo.aggregation.AggregationFunctionBase;
import com.ixsadex.apollo.aggregation.AggregationType;
import com.ixsadex.apollo.aggregation.FunctionSpec;
import com.ixsadex.apollo.util.ScriptEngineFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleScriptContext;

/**
 * This class implements a logical expression to control whether the current aggregatable (either a signal or an
 * aggregate) should be kept or discarded, based on values of its fields and (maybe) a scripted logical expression.
 *
 * It supports the following functions:
 *
 * <h3>"when"</h3>
 * keeps the aggregatable if the "expr" script evaluates to true, or, without a script, if the source fields
 * have values.
 *
 * <h3>"unless"</h3>
 * same syntax as above, but the reverse outcome of the expression (omit aggregatable from further processing).
 *
 * <h3>"copy"</h3>
 * copies the values of the source fields.
 *
 * <h3>"delete"</h3>
 * removes the source fields and the target field.
 *
 */
public class LogicalFunction extends AggregationFunctionBase {
   
   public static final String F_WHEN = "when";
   public static final String F_UNLESS = "unless";
   public static final String F_DELETE = "delete";
   public static final String F_COPY = "copy";


   private CompiledScript unlessScript = null;

   private CompiledScript whenScript = null;

   private ScriptContext scriptContext;
   private Map<String, String> safeVarNames = new HashMap<String, String>();

   public LogicalFunction(FunctionSpec spec, AggregationType aggregationType) {
      super(spec, aggregationType);

      // Scripted when and unless default to non-associative. The "associative" parameter can
      // override this, but without a script the function is forced back to associative.
      associative = false;

      String exprScriptString = getStringParam("expr");
      if (exprScriptString != null && !exprScriptString.trim().isEmpty()) {
         // check if it can be compiled to a script
         ScriptEngine engine = ScriptEngineFactory.get();
         CompiledScript script;
         try {            
            script = ((Compilable) engine).compile(exprScriptString);
            // prepare "safe" variable names
            for (String var : spec.sourceFields) {
               // Each source field is bound in the script under the name from safeVarName, and
               // when and unless look these names up.
               safeVarNames.put(var, safeVarName(var));
            }
         } catch (Exception e) {
            LOG.warn("Error compiling " + spec.type + " script, disabling", e);
            script = null;
            // disable the function
            spec.type = NoopFunction.F_NOOP;
         }
         if (script != null) {
            // A compiled expression is kept only for when and unless. For copy and delete it is
            // ignored.
            if (spec.type.equals(F_WHEN)) {
               whenScript = script;
            } else if (spec.type.equals(F_UNLESS)) {
               unlessScript = script;
            }
         }
      }
      
      Boolean Associative = getBooleanParam("associative");
      if (Associative != null) {
         associative = Associative;
      }

      if (unlessScript == null && whenScript == null) {
         // no script to evaluate
         associative = true;
      } else {
         // ScriptContext for evaluation
         scriptContext = new SimpleScriptContext();
         // The script sees the logger, its own context as _context, and this function as $.
         Bindings bindings = scriptContext.getBindings(ScriptContext.ENGINE_SCOPE);
         bindings.put("logger", LOG);
         bindings.put("_context", scriptContext);
         bindings.put("$", this);
      }
   }

   public Aggregatable map(Aggregatable event) {
      switch(spec.type) {
      case F_WHEN:
         return when(null, event);
      case F_UNLESS:
         return unless(null, event);
      case F_COPY:
         return copy(null, event);
      case F_DELETE:
         return delete(null, event);
      default:   // e.g. disabled after a script compilation error
         return event;
      }
   }

   @Override
   public Aggregatable merge(Aggregatable accumulator, Aggregatable event) {
      switch(spec.type) {
      case F_WHEN:
         return when(accumulator, event);
      case F_UNLESS:
         return unless(accumulator, event);
      case F_COPY:
         return copy(accumulator, event);
      case F_DELETE:
         return delete(accumulator, event);
      default:   // e.g. disabled after a script compilation error
         return accumulator;
      }
   }

   public Aggregatable copy(Aggregatable result, Aggregatable event) {
      List<Object> values = new ArrayList<Object>();
      // Values are read from the input side and added to the output side, one source field at a
      // time.
      Aggregatable from = inputFromEvent ? event : result;
      for (String fld : sourceFields) {
         values.clear();
         // copy from sourceFields
         getFieldValues(from, fld, values);
         for (Object v : values) {
            addField(event, result, fld, v, outputToEvent);
         }
      }
      return spec.mapper ? event : result;
   }

   public Aggregatable when(Aggregatable result, Aggregatable event) {
      if (whenScript != null) {
         // One context is shared by all calls. event, result and eventType are removed in finally,
         // but value and the source-field variables stay bound until the next call overwrites
         // them.
         scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
         scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
         // pass the current target value
         Object v = getFirstFieldValue(result, event, targetField, outputToEvent);
         scriptContext.setAttribute("value", v, ScriptContext.ENGINE_SCOPE);
         // pass the current event type
         scriptContext.setAttribute("eventType", getFirstFieldValue(result, event, "type_s", true), ScriptContext.ENGINE_SCOPE);
         // pass current values for all source fields
         for (String s : sourceFields) {
            v = getFirstFieldValue(result, event, s, inputFromEvent);
            scriptContext.setAttribute(safeVarNames.get(s), v, ScriptContext.ENGINE_SCOPE);
         }
         try {
            Object o = whenScript.eval(scriptContext);
            // Only a result whose string form is "true" (ignoring case) keeps the aggregatable.
            // Anything else, including null, drops it.
            boolean res = Boolean.parseBoolean(String.valueOf(o));
            if (!res) {
               return null;
            } else {
               return spec.mapper ? event : result;
            }
         } catch (ScriptException e) {
            LOG.warn("Error executing scripted expression - disabling", e);
            // After one runtime error the script stays off for this instance, and later calls use
            // the field-existence test below.
            whenScript = null;
            // pass through
            return spec.mapper ? event : result;
         } finally {
            scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
            scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
            scriptContext.removeAttribute("eventType", ScriptContext.ENGINE_SCOPE);
         }
      } else {
         // use a default - when(X) means that X should exist 
         if (getValues(result, event, true).isEmpty() &&
                 getValues(result, event, false).isEmpty()) {
            return null;
         } else {
            return spec.mapper ? event : result;
         }
      }
   }

   public Aggregatable unless(Aggregatable result, Aggregatable event) {
      if (unlessScript != null) {
         scriptContext.setAttribute("event", event, ScriptContext.ENGINE_SCOPE);
         scriptContext.setAttribute("result", result, ScriptContext.ENGINE_SCOPE);
         // pass the current target value
         Object v = getFirstFieldValue(result, event, targetField, outputToEvent);
         scriptContext.setAttribute("value", v, ScriptContext.ENGINE_SCOPE);
         // pass the current event type
         scriptContext.setAttribute("eventType", getFirstFieldValue(result, event, "type_s", true), ScriptContext.ENGINE_SCOPE);
         // pass current values for all source fields
         for (String s : sourceFields) {
            v = getFirstFieldValue(result, event, s, inputFromEvent);
            scriptContext.setAttribute(safeVarNames.get(s), v, ScriptContext.ENGINE_SCOPE);
         }
         try {
            Object o = unlessScript.eval(scriptContext);
            // Here a "true" result drops the aggregatable and anything else keeps it.
            boolean res = Boolean.parseBoolean(String.valueOf(o));
            if (res) {
               return null;
            } else {
               return spec.mapper ? event : result;
            }
         } catch (ScriptException e) {
            LOG.warn("Error executing scripted expression - disabling", e);
            unlessScript = null;
            // pass through
            return spec.mapper ? event : result;
         } finally {
            scriptContext.removeAttribute("event", ScriptContext.ENGINE_SCOPE);
            scriptContext.removeAttribute("result", ScriptContext.ENGINE_SCOPE);
            scriptContext.removeAttribute("eventType", ScriptContext.ENGINE_SCOPE);
         }
      } else {
         // use a default - unless(X) means that X must not exist
         if (getValues(event, result, true).isEmpty() &&
                 getValues(event, result, false).isEmpty()) {
            return spec.mapper ? event : result;
         } else {
            return null;
         }
      }
   }

   public Aggregatable delete(Aggregatable result, Aggregatable event) {
      // remove fields from specified event objects
      for (String fld : sourceFields) {
         removeField(result, event, fld);
      }
      // The target field may be unset. It is removed only when configured.
      if (targetField != null) {
         removeField(result, event, targetField);        
      }
      return spec.mapper ? event : result;
   }
}
