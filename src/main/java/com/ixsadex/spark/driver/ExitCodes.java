package com.ixsadex.spark.driver;

/**
 * Java handles on the driver's shutdown causes (the ShutdownCause case objects of
 * SparkDriverUtils.scala): {@code OrderlyShutdown.shutdown(ExitCodes.OUT_OF_MEMORY.instance())}.
 * The case objects are looked up by name when first used, so this class does not need the Scala
 * classes to compile.
 */
public final class ExitCodes {

  public static final Cause IDLE = new Cause("IDLE");
  public static final Cause ERROR = new Cause("ERROR");
  public static final Cause SERVER_EXITED = new Cause("SERVER_EXITED");
  public static final Cause UNKNOWN = new Cause("UNKNOWN");
  public static final Cause ZK_DISCONNECT = new Cause("ZK_DISCONNECT");
  public static final Cause OUT_OF_MEMORY = new Cause("OUT_OF_MEMORY");

  private ExitCodes() {
  }

  /** One shutdown cause, named after its case object. */
  public static final class Cause {
    private final String name;

    private Cause(String name) {
      this.name = name;
    }

    /** The case object itself (a ShutdownCause). */
    @SuppressWarnings("unchecked")
    public <T> T instance() {
      try {
        Class<?> module = Class.forName(ExitCodes.class.getPackage().getName() + "." + name + "$");
        return (T) module.getField("MODULE$").get(null);
      } catch (ReflectiveOperationException e) {
        throw new IllegalStateException("No shutdown cause named " + name, e);
      }
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
