package com.ixsadex.apollo.util;

import javax.script.Compilable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

/**
 * Borrowed minimal form (owner: apollo.other): the JavaScript engine that stage conditions run in.
 */
public class ScriptEngineFactory {
  private static final ScriptEngineManager MANAGER = new ScriptEngineManager();

  /** The JavaScript engine, or null when none is installed. */
  public static ScriptEngine get() {
    return MANAGER.getEngineByName("javascript");
  }

  public static boolean isCompilable() {
    return get() instanceof Compilable;
  }
}
