package com.ixsadex.spark.client;

/**
 * A change in the state of a Spark driver JVM, posted on the client's event bus.
 */
public class JVMStateEvent {

  public enum Type {
    STARTING, STARTED, STOPPING, STOPPED
  }

  public final Type type;

  public JVMStateEvent(Type type) {
    this.type = type;
  }

  @Override
  public String toString() {
    return "JVMStateEvent{type=" + type + '}';
  }
}
