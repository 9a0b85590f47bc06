package com.ixsadex.apollo.util;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The JavaScript engine that pipeline stages and aggregation functions run their scripts with.
 * One engine is created on first use and shared; callers keep their state in their own
 * ScriptContext. Java 17 ships no JavaScript engine, so one (e.g. Nashorn) must be on the
 * classpath.
 */
public class ScriptEngineFactory {
  private static final Logger log = LoggerFactory.getLogger(ScriptEngineFactory.class);

  private static final String[] ENGINE_NAMES = {"nashorn", "javascript", "js", "graal.js"};

  private static volatile ScriptEngine engine;

  private ScriptEngineFactory() {
  }

  public static ScriptEngine get() {
    ScriptEngine e = engine;
    if (e == null) {
      synchronized (ScriptEngineFactory.class) {
        if (engine == null) {
          ScriptEngineManager manager = new ScriptEngineManager(ScriptEngineFactory.class.getClassLoader());
          for (String name : ENGINE_NAMES) {
            engine = manager.getEngineByName(name);
            if (engine != null) {
              log.info("Using script engine {} {}", engine.getFactory().getEngineName(), engine.getFactory().getEngineVersion());
              break;
            }
          }
          if (engine == null) {
            throw new IllegalStateException("No JavaScript engine found on the classpath");
          }
        }
        e = engine;
      }
    }
    return e;
  }

  /** True when scripts can be compiled once and run many times. */
  public static boolean isCompilable() {
    return get() instanceof Compilable;
  }
}
