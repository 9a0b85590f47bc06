package com.ixsadex.fusion.connector.plugin;

import com.google.common.collect.ImmutableMap;
import com.ixsadex.fusion.connector.plugin.api.config.ConnectorConfig;

import io.grpc.Context;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.MDC;

/**
 * Logging fields that travel with a gRPC {@link Context}. Fields added with the {@code with}
 * methods are copied into the SLF4J MDC while code runs through {@link #run}, {@link #call} or a
 * wrapped function, and the previous MDC is restored afterwards, so log lines written on pool
 * threads still carry the connector, datasource and job ids of the request that started the work.
 */
public class Logging {

  private static final Context.Key<Map<String, String>> FIELDS = Context.keyWithDefault("logging.fields", ImmutableMap.of());
  private static final Context.Key<Boolean> DIAGNOSTICS = Context.keyWithDefault("logging.diagnostics", Boolean.FALSE);

  private Logging() {
  }

  /**
   * The current context plus the given key/value pairs.
   */
  public static Context with(String key, Object value, Object... moreKeysAndValues) {
    return with(Context.current(), key, value, moreKeysAndValues);
  }

  /**
   * The given context plus the key/value pairs; a later value replaces an earlier one of the same
   * key, a null value removes the key.
   */
  public static Context with(Context context, String key, Object value, Object... moreKeysAndValues) {
    if (moreKeysAndValues.length % 2 != 0) {
      throw new IllegalArgumentException("Logging fields must come in key/value pairs");
    }
    Map<String, String> fields = new LinkedHashMap<>(FIELDS.get(context));
    put(fields, key, value);
    for (int i = 0; i < moreKeysAndValues.length; i += 2) {
      put(fields, String.valueOf(moreKeysAndValues[i]), moreKeysAndValues[i + 1]);
    }
    return context.withValue(FIELDS, ImmutableMap.copyOf(fields));
  }

  /**
   * The given context plus all entries of the map.
   */
  public static Context with(Context context, Map<String, ?> keysAndValues) {
    Map<String, String> fields = new LinkedHashMap<>(FIELDS.get(context));
    keysAndValues.forEach((k, v) -> put(fields, k, v));
    return context.withValue(FIELDS, ImmutableMap.copyOf(fields));
  }

  private static void put(Map<String, String> fields, String key, Object value) {
    if (value == null) {
      fields.remove(key);
    } else {
      fields.put(key, String.valueOf(value));
    }
  }

  /**
   * The current context with diagnostic logging switched on or off as the config asks.
   */
  public static Context getContext(ConnectorConfig<?> config) {
    boolean diagnostics = config != null && Boolean.TRUE.equals(config.diagnosticLogging());
    return Context.current().withValue(DIAGNOSTICS, diagnostics);
  }

  /**
   * Runs the given logging statements only when the current context has diagnostic logging on.
   */
  public static void diagnostics(Runnable logStatement) {
    if (DIAGNOSTICS.get()) {
      logStatement.run();
    }
  }

  public static void run(Context context, Runnable runnable) {
    context.run(() -> {
      Map<String, String> previous = applyMdc();
      try {
        runnable.run();
      } finally {
        restoreMdc(previous);
      }
    });
  }

  public static <T> T call(Context context, Callable<T> callable) throws Exception {
    return context.call(() -> {
      Map<String, String> previous = applyMdc();
      try {
        return callable.call();
      } finally {
        restoreMdc(previous);
      }
    });
  }

  /**
   * A consumer that accepts each item inside the context current at wrapping time.
   */
  public static <T> Consumer<T> wrap(Consumer<T> consumer) {
    final Context context = Context.current();
    return item -> run(context, () -> consumer.accept(item));
  }

  /**
   * A supplier that computes its value inside the given context.
   */
  public static <T> Supplier<T> wrap(Context context, Supplier<T> supplier) {
    return () -> {
      try {
        return call(context, supplier::get);
      } catch (RuntimeException e) {
        throw e;
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    };
  }

  private static Map<String, String> applyMdc() {
    Map<String, String> previous = MDC.getCopyOfContextMap();
    FIELDS.get().forEach(MDC::put);
    return previous;
  }

  private static void restoreMdc(Map<String, String> previous) {
    if (previous == null) {
      MDC.clear();
    } else {
      MDC.setContextMap(previous);
    }
  }
}
