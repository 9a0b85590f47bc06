/*
 * Runs a configured Scala script through a ScalaInterpreterComponent injected with setInterpreter
 * and returns a map describing the outcome. run interprets the script under the job group
 * "<type>_<jobId>", turns an ERROR result into an exception, then reads the REPL variable named
 * result and converts it with convertResult. The returned map holds resultCode and result on
 * success, error and error_details on failure, and output with whatever the interpreter printed.
 */
package com.ixsadex.spark.script;

import com.ixsadex.apollo.aggregation.MapAggregatable;
import com.ixsadex.apollo.service.aggregation.EventAggregatorUtils;
import com.ixsadex.spark.job.SparkJob;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.rdd.RDD;
import org.apache.spark.sql.Dataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Tuple2;
import scala.collection.JavaConverters$;

public class ScriptSparkJob extends SparkJob<Map<String, Object>, ScriptJobConfig> {
  private static final Logger LOG = LoggerFactory.getLogger(ScriptSparkJob.class);

  private final int maxRows;

  /**
   * Not serialized with the job, so it must be set again after deserialization and before run.
   */
  private transient ScalaInterpreterComponent interpreter;

  public ScriptSparkJob(String jobId, ScriptJobConfig jobConfig) {
    super(jobId, jobConfig);
    maxRows = jobConfig.getMaxRows();
  }

  public void setInterpreter(ScalaInterpreterComponent interpreter) {
    this.interpreter = interpreter;
  }

  /**
   * The interpreter must already be initialized; the sparkContext argument is only used while
   * converting the result, and the script runs against the interpreter's own context.
   */
  @SuppressWarnings("unchecked")
  @Override
  public synchronized Map<String, Object> run(JavaSparkContext sparkContext) {
    LOG.info("enter");
    Map<String, Object> result = new HashMap<>();
    // In this case the map holds only the error key and no output.
    if (interpreter == null) {
      LOG.warn("No interpreter - application error!");
      result.put("error", "No interpreter - application error!");
      return result;
    }
    Object resultValue = null;
    try {
      LOG.debug("-before interpreting '" + jobConfig.getScript() + "'");
      // For example, type "script" and jobId "j1" give the group "script_j1".
      String groupId = jobConfig.getType() + "_" + jobId;
      ScalaInterpreterComponent.InterpreterResult iRes = interpreter.interpret(jobConfig.getId(), groupId, jobConfig.getScript());
      result.put("resultCode", iRes.code().toString());
      if (ScalaInterpreterComponent.Code.ERROR.equals(iRes.code())) {
        if (iRes.getException() != null) {
          // Both error forms are thrown so the catch below records them in the same way.
          throw new Exception("Interpreter exception", iRes.getException());
        } else {
          throw new Exception("Interpreter exception: " + interpreter.getOutput().toString());
        }
      }
      LOG.debug("-after");
      // The script must assign a top-level variable named result; otherwise result maps to null.
      resultValue = interpreter.getValue("result");
      if (resultValue != null) {
        resultValue = convertResult(resultValue, groupId, sparkContext);
      }
      result.put("result", resultValue);
    } catch (Throwable t) {
      LOG.error("Error interpreting Scala script", t);
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      t.printStackTrace(pw);
      pw.flush();
      pw.close();
      result.put("error_details", sw.toString());
      result.put("error", t);
    } finally {
      // Output is added on every path past the null-interpreter check, including failures.
      ByteArrayOutputStream out = interpreter.getOutput();
      try {
        result.put("output", out.toString("UTF-8"));
      } catch (UnsupportedEncodingException e) {
        result.put("output", out.toString());
      }
    }
    LOG.debug("result: " + result);
    return result;
  }

  /**
   * JavaRDD is unwrapped to RDD; RDD and Dataset results are cut to maxRows rows. Scala maps and
   * iterables become Java views, other non-java.lang objects are flattened through
   * MapAggregatable, and java.lang values such as Integer or String are returned unchanged.
   */
  private Object convertResult(Object resultValue, String groupId, JavaSparkContext sparkContext) {
    if (resultValue instanceof JavaRDD) {
      resultValue = ((JavaRDD)resultValue).rdd();
    }
    if (resultValue instanceof RDD || resultValue instanceof Dataset) {
      try {
        sparkContext.setJobGroup(groupId, "Fusion script converting result");
        // copy N rows into result, map or list depending on type
        Object[] res = null;
        Object ex = null;
        if (resultValue instanceof RDD) {
          RDD rdd = (RDD)resultValue;
          // An empty RDD yields an empty array, which leads to the list branch and an empty list.
          if (!rdd.isEmpty()) {
            res = (Object[])rdd.take(maxRows);
          } else {
            res = new Object[0];
          }
          if (res != null) {
            if (res.length > 0) {
              ex = res[0];
            }
          }
        } else { // DataFrame
          Dataset<?> df = (Dataset<?>)resultValue;
          res = (Object[])df.take(maxRows);
          if (res != null) {
            if (res.length > 0) {
              ex = res[0];
            }
          }
        }
        // Only the first row is inspected. Each row's flattened map is read under _1 and _2, so
        // [(a,1),(b,2)] gives {"a":1,"b":2}, and a later duplicate key overwrites an earlier one.
        if (ex != null && (ex instanceof Tuple2)) {
          // pair RDD - convert to a map
          Map<String, Object> ret = new HashMap<>();
          MapAggregatable a = new MapAggregatable();
          for (Object o : res) {
            EventAggregatorUtils.toAggregatable(o, a);
            Map<String, Object> map = a.asMap(true);
            String k = String.valueOf(map.get("_1"));
            Object v = map.get("_2");
            ret.put(k, v);
            // The aggregatable is reused and cleared after each row.
            a.clear();
          }
          resultValue = ret;
        } else {
          ArrayList<Map<String, Object>> ret = new ArrayList<>(res.length);
          for (Object o : res) {
            MapAggregatable a = new MapAggregatable();
            EventAggregatorUtils.toAggregatable(o, a);
            ret.add(a.asMap(true));
          }
          resultValue = ret;
        }
      } finally {
        // Clears the group set above even if take fails.
        sparkContext.clearJobGroup();
      }
    } else if (resultValue instanceof scala.collection.Map) {
      return (Map) JavaConverters$.MODULE$.mapAsJavaMapConverter((scala.collection.Map)resultValue).asJava();
    } else if (resultValue instanceof scala.collection.Iterable) {
      return JavaConverters$.MODULE$.asJavaCollectionConverter((scala.collection.Iterable)resultValue).asJavaCollection();
    } else if (!resultValue.getClass().getName().startsWith("java.lang.")) {
      MapAggregatable res = new MapAggregatable();
      EventAggregatorUtils.toAggregatable(resultValue, res);
      // unwrap
      return res.asMap(true);
    }
    return resultValue;
  }
}
