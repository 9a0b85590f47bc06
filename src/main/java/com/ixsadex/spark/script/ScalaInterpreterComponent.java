/*
 * Wraps a Spark Scala REPL so Java callers can run script text and read variables back. The
 * constructor builds the interpreter with a classpath gathered from the context class loader and
 * java.class.path, and records the REPL class server URI. init must then be given a live Spark
 * context, which it hands into the REPL through a Java map bound as _binder and re-exposes there
 * as sc, sqlc and sqlContext. interpret wraps interpretInput in a Spark job group; interpretInput
 * feeds lines one at a time, joining continuation and incomplete lines, and captures printed
 * output in the shared buffer returned by getOutput.
 */
package com.ixsadex.spark.script;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext;
import org.apache.spark.SparkEnv;
import org.apache.spark.api.java.JavaSparkContext;
import org.apache.spark.repl.SparkILoop;
import org.apache.spark.repl.SparkIMain;
import org.apache.spark.sql.SQLContext;
import org.apache.spark.sql.hive.HiveContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.Console;
import scala.None;
import scala.None$;
import scala.Some;
import scala.collection.JavaConversions;
import scala.tools.nsc.Settings;
import scala.tools.nsc.interpreter.Results;

public class ScalaInterpreterComponent {
  private static final Logger LOG = LoggerFactory.getLogger(ScalaInterpreterComponent.class);

  /**
   * getResultCode maps every REPL result that is neither Success nor Incomplete to ERROR.
   */
  public static enum Code {
    SUCCESS, INCOMPLETE, ERROR
  }

  /**
   * The message is null when built with the one-argument constructor, and the throwable is null
   * unless the three-argument constructor is used.
   */
  public static class InterpreterResult {
    Code code;
    String msg;
    Throwable t;

    public InterpreterResult(Code code) {
      this.code = code;
      this.msg = null;
    }

    public InterpreterResult(Code code, String msg) {
      this.code = code;
      this.msg = msg;
    }

    public InterpreterResult(Code code, String msg, Throwable t) {
      this.code = code;
      this.msg = msg;
      this.t = t;
    }

    public Code code() {
      return code;
    }

    public String message() {
      return msg;
    }

    public Throwable getException() {
      return t;
    }
  }

  private SparkILoop interpreter = null;
  private Map<String, Object> binder;
  /**
   * Captured at construction, refreshed in init, and reinstalled at the start of every
   * interpretInput call.
   */
  private SparkEnv env = SparkEnv.get();
  /**
   * Receives everything the REPL prints; it is reset in init and at each interpretInput, so it
   * only holds output from the latest run.
   */
  private ByteArrayOutputStream out = new ByteArrayOutputStream();
  private PrintStream ps;
  private SparkContext sc;
  private SQLContext sqlContext;

  // URI of the REPL class server, passed to Spark as spark.repl.class.uri
  private String classServerUri;

  /**
   * Reads classServerUri, which is set only by the constructor; executors use spark.repl.class.uri
   * to fetch classes compiled by the REPL.
   */
  public void prepareSparkConf(SparkConf conf) {
    LOG.info("REPL class server URI: " + classServerUri);
    conf.set("spark.repl.class.uri", classServerUri);
  }

  public ScalaInterpreterComponent() {
    try {
      ps = new PrintStream(out, true, "UTF-8");
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    PrintWriter pw = new PrintWriter(ps, true);
    Settings settings = new Settings();

    // put jars on explicit classpath
    String classpath="";
    // Entries are joined with the platform separator, so /a.jar and /b.jar become "/a.jar:/b.jar"
    // on Unix; context-loader entries come first and duplicates are kept.
    List<File> paths = currentClassPath();
    for(File f : paths){
      if(classpath.length() > 0){
        classpath += File.pathSeparator;
      }
      classpath += f.getAbsolutePath();
    }
    settings.parseParams(toScalaList("-classpath", classpath));

    // Makes this component's class loader the parent, so script code can see the same classes as
    // the Java side.
    settings.explicitParentLoader_$eq(new Some<ClassLoader>(ScalaInterpreterComponent.class.getClassLoader()));

    settings.parseParams(toScalaList("-usejavacp", "true"));

    // The reader is null and output goes through pw into out, so compiler messages and script
    // prints land in the shared buffer.
    interpreter = new SparkILoop(null, pw);
    interpreter.settings_$eq(settings);
    interpreter.createInterpreter();

    interpreter.intp().setContextClassLoader();
    // Blocks until the compiler is ready, which is needed before classServerUri can be read on the
    // next step.
    interpreter.intp().initializeSynchronous();

    classServerUri = interpreter.intp().classServerUri();

    LOG.info("created interpreter " + interpreter + ", serving classes at " + classServerUri);
  }

  private scala.collection.immutable.List<String> toScalaList(String... strings){
    return JavaConversions.asScalaIterable(Arrays.asList(strings)).toList();
  }

  /**
   * Must run before interpret, because interpret reads sc from the REPL and interpretInput reads
   * the out entry from binder; synchronized against interpret's locked block.
   */
  public synchronized void init(JavaSparkContext jsc) {
    LOG.info("Initializing interpreter "+this+" with "+jsc);
    sc = jsc.sc();
    sqlContext = new HiveContext(sc);
    out.reset();
    env = SparkEnv.get();

    SparkIMain intp = interpreter.intp();
    // The map is created inside the REPL and then fetched by getValue, so Java and Scala hold the
    // same object.
    intp.interpret("@transient var _binder = new java.util.HashMap[String, Object]()");
    binder = (Map<String, Object>) getValue("_binder");

    binder.put("sc", sc);
    binder.put("sqlc", sqlContext);
    // interpretInput later routes Console output to this stream, which writes into out.
    binder.put("out", ps);

    // import sc, sqlc and sqlContext
    intp.interpret("@transient val sc = _binder.get(\"sc\")" + ".asInstanceOf[org.apache.spark.SparkContext]");
    intp.interpret("@transient val sqlc = _binder.get(\"sqlc\")" + ".asInstanceOf[org.apache.spark.sql.SQLContext]");
    intp.interpret("@transient val sqlContext = _binder.get(\"sqlc\")" + ".asInstanceOf[org.apache.spark.sql.SQLContext]");
  }

  /**
   * Safe to call twice; after the first call interpreter is null.
   */
  public void close() {
    if (interpreter == null) {
      return;
    }
    interpreter.intp().close();
    interpreter = null;
  }

  public void dumpState(String label) {
    LOG.info("========= "+label+" ==========");
    SparkIMain intp = interpreter.intp();
    LOG.info("-- allDefinedNames:\n" + intp.allDefinedNames().mkString("\n"));
    LOG.info("-- classSymbols:\n" + intp.classSymbols().mkString("\n"));
    LOG.info("-- definedSymbolList:\n" + intp.definedSymbolList().mkString("\n"));
    LOG.info("-- definedSymbols:\n" + intp.definedSymbols().mkString("\n"));
    LOG.info("-- definedTerms:\n" + intp.definedTerms().mkString("\n"));
    LOG.info("-- definedTypes:\n" + intp.definedTypes().mkString("\n"));
    LOG.info("-- importedTypes:\n" + intp.importedTypes().mkString("\n"));
    LOG.info("-- languageWildcards:\n" + intp.languageWildcards().mkString("\n"));
    LOG.info("-- languageWildcardSyms:\n" + intp.languageWildcardSyms().mkString("\n"));
    LOG.info("-- methodSymbols:\n" + intp.methodSymbols().mkString("\n"));
    LOG.info("-- namedDefinedTerms:\n" + intp.namedDefinedTerms().mkString("\n"));
    LOG.info("-- sessionWildcards:\n" + intp.sessionWildcards().mkString("\n"));
    LOG.info("-- wildcardTypes:\n" + intp.wildcardTypes().mkString("\n"));
    LOG.info("-- lastWarnings:\n" + intp.lastWarnings().mkString("\n"));
    LOG.info("-- classOutputDirectory:\n" + intp.getClassOutputDirectory());
    LOG.info("-- parentClassLoader:\n" + intp.parentClassLoader());
    LOG.info("-- classLoader:\n" + intp.classLoader());
    LOG.info("-- mostRecentVar:\n" + intp.mostRecentVar());
    LOG.info("-- executionWrapper:\n" + intp.executionWrapper());
  }

  public ByteArrayOutputStream getOutput() {
    return out;
  }

  /**
   * Null or blank input returns SUCCESS without touching the REPL or setting a job group.
   */
  public InterpreterResult interpret(String jobId, String groupId, String line) {
    if (line == null || line.trim().length() == 0) {
      return new InterpreterResult(Code.SUCCESS);
    }
    return interpret(jobId, groupId, line.split("\n"));
  }

  public InterpreterResult interpret(String jobId, String groupId, String[] lines) {
    InterpreterResult r;
    // Locking keeps each job group set/clear pair from interleaving with another thread; for
    // example, the group "script_j1" tags every Spark job the script starts.
    synchronized (this) {
      SparkContext sc = (SparkContext) getValue("sc");
      sc.setJobGroup(groupId, "Fusion script " + jobId, false);
      r = interpretInput(lines);
      sc.clearJobGroup();
    }
    return r;
  }

  public InterpreterResult interpretInput(String[] lines) {
    SparkEnv.set(env);

    // The trailing print("") means the loop always runs at least once, so r is set even for an
    // empty array.
    String[] linesToRun = new String[lines.length + 1];
    for (int i = 0; i < lines.length; i++) {
      linesToRun[i] = lines[i];
    }
    linesToRun[lines.length] = "print(\"\")";

    Console.setOut((java.io.PrintStream) binder.get("out"));
    out.reset();
    Code r = null;
    String incomplete = "";

    // For the lines "rdd" and ".count()", "rdd\n" is buffered at l=0 because the next line starts
    // with "."; at l=1 "rdd\n.count()" is interpreted as a single input. Lines starting with ".."
    // or "./" do not count as continuations.
    for (int l = 0; l < linesToRun.length; l++) {
      String s = linesToRun[l];
      // check if next line starts with "." (but not ".." or "./") it is treated as an invocation
      if (l + 1 < linesToRun.length) {
        String nextLine = linesToRun[l + 1].trim();
        boolean continuation = false;
        if (nextLine.startsWith(".") && !nextLine.startsWith("..") && !nextLine.startsWith("./")) {
          continuation = true;
        }
        if (continuation) {
          incomplete += s + "\n";
          continue;
        }
      }

      scala.tools.nsc.interpreter.Results.Result res = null;
      SparkContext sc = (SparkContext) getValue("sc");
      SparkIMain _intp = interpreter.intp();
      try {
        // Each call compiles the buffered prefix together with the current line.
        res = _intp.interpret(incomplete + s);
      } catch (Exception e) {
        sc.clearJobGroup();
        LOG.error("Interpreter exception", e);
        return new InterpreterResult(Code.ERROR, getMostRelevantMessage(e), e);
      }

      r = getResultCode(res);

      if (r == Code.ERROR) {
        sc.clearJobGroup();
        // On ERROR the message is the compiler output collected in out so far, and no later line
        // runs.
        return new InterpreterResult(r, out.toString());
      } else if (r == Code.INCOMPLETE) {
        // For example, "def f() = {" returns Incomplete and is kept, so the next "}" is compiled
        // together with it.
        incomplete += s + "\n";
      } else {
        incomplete = "";
      }
    }

    // Only the final result decides the outcome; if the buffered text plus print("") is still
    // incomplete, the fixed message replaces the output.
    if (r == Code.INCOMPLETE) {
      return new InterpreterResult(r, "Incomplete expression");
    } else {
      return new InterpreterResult(r, out.toString());
    }
  }

  private static final List<File> currentClassPath(){
    List<File> paths = classPath(Thread.currentThread().getContextClassLoader());
    String[] cps = System.getProperty("java.class.path").split(File.pathSeparator);
    if(cps!=null){
      for(String cp : cps){
        paths.add(new File(cp));
      }
    }
    return paths;
  }

  /**
   * Only a URLClassLoader yields entries, and only its own URLs are used, not those of its
   * parents; a null loader gives an empty list.
   */
  private static final List<File> classPath(ClassLoader cl){
    List<File> paths = new LinkedList<File>();
    if(cl == null)
      return paths;
    if(cl instanceof URLClassLoader){
      URLClassLoader ucl = (URLClassLoader)cl;
      URL[] urls = ucl.getURLs();
      if(urls != null){
        for(URL url : urls){
          paths.add(new File(url.getFile()));
        }
      }
    }
    return paths;
  }

  /**
   * valueOfTerm returns a Scala Option: None, including for an undefined name, becomes null, and
   * Some is unwrapped.
   */
  public final Object getValue(String name) {
    Object ret = interpreter.intp().valueOfTerm(name);
    if (ret instanceof None || ret instanceof None$) {
      return null;
    } else if (ret instanceof Some) {
      return ((Some) ret).get();
    } else {
      return ret;
    }
  }

  private static final Code getResultCode(scala.tools.nsc.interpreter.Results.Result r) {
    if (r instanceof scala.tools.nsc.interpreter.Results.Success$) {
      return Code.SUCCESS;
    } else if (r instanceof scala.tools.nsc.interpreter.Results.Incomplete$) {
      return Code.INCOMPLETE;
    } else {
      return Code.ERROR;
    }
  }

  /**
   * Script failures raised through reflection arrive wrapped, so the cause's message is preferred
   * when present.
   */
  private static final String getMostRelevantMessage(Exception ex) {
    if (ex instanceof InvocationTargetException) {
      Throwable cause = ex.getCause();
      if (cause != null) {
        return cause.getMessage();
      }
    }
    return ex.getMessage();
  }
}
