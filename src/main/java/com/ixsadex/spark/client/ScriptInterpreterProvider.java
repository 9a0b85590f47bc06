/*
 * Single-method contract that hands out a ScalaInterpreterComponent.
 */
package com.ixsadex.spark.client;

import com.ixsadex.spark.script.ScalaInterpreterComponent;

public interface ScriptInterpreterProvider {
  ScalaInterpreterComponent getInterpreter();
}
