package com.ixsadex.spark.client;

/**
 * Receives the JVM state events posted on an event bus; implementations annotate onEvent with
 * Guava's Subscribe.
 */
public abstract class JVMStateListener {

  public abstract void onEvent(JVMStateEvent event);
}
