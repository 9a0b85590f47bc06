package com.ixsadex.apollo.util;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Borrowed minimal form (owner: apollo.other): the JavaScript engine that stage conditions run in.
 */
public class ScriptEngineFactory {
  private static final ScriptEngineManager MANAGER = new ScriptEngineManager();

  public static ScriptEngine get() {
    ScriptEngine engine = MANAGER.getEngineByName("javascript");
    if (engine == null) {
      throw new IllegalStateException("No JavaScript script engine is available");
    }
    return engine;
  }

  public static boolean isCompilable() {
    return get() instanceof Compilable;
  }
}
