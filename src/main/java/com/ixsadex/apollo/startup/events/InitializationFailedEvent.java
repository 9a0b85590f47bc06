package com.ixsadex.apollo.startup.events;

/**
 * Posted when a WhenReady method of an object fails, so the object never becomes ready.
 */
public class InitializationFailedEvent {
  private final Object object;
  private final Throwable cause;

  public InitializationFailedEvent(Object object, Throwable cause) {
    this.object = object;
    this.cause = cause;
  }

  public Object getObject() {
    return object;
  }

  public Throwable getCause() {
    return cause;
  }

  @Override
  public String toString() {
    return "InitializationFailedEvent{" + object.getClass().getName() + ": " + cause + "}";
  }
}
