package com.ixsadex.apollo.startup;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.SetMultimap;
import com.google.common.eventbus.AllowConcurrentEvents;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;
import com.ixsadex.apollo.startup.events.DependenciesFoundEvent;
import com.ixsadex.apollo.startup.events.DependencyResolutionCompleteEvent;
import com.ixsadex.apollo.startup.events.DependencyResolutionIncompleteEvent;
import com.ixsadex.apollo.startup.events.InitializationFailedEvent;

import java.io.Closeable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Dependency manager driven by an event bus. It must be registered on the bus it was built with:
 * it receives the callbacks found by {@link AnnotatedDependencyFinder} from there, and runs each
 * callback as an event, so callbacks run on the bus's executor.
 *
 * Start-up is complete once a callback has run and none waits or runs any more; objects that
 * arrive later (per-request ones among them) do not undo it. From then on, resolution counts as
 * complete when nothing waits or runs and no callback has come or gone for a quiet period; a
 * {@link DependencyResolutionCompleteEvent} is then posted. If callbacks still wait after a long
 * quiet period, a {@link DependencyResolutionIncompleteEvent} is posted and logged.
 */
public class EventBusDependencyManager implements DependencyManager, Closeable {
  private static final Logger log = LoggerFactory.getLogger(EventBusDependencyManager.class);

  private static final long QUIET_MS = 2000L;
  private static final long STUCK_MS = 60000L;

  private final EventBus eventBus;
  private final ScheduledExecutorService timer;

  // Every class and interface of a ready object, to the latest ready object of that type
  private final Map<Class<?>, Object> ready = new HashMap<>();
  private final Set<Pending> waiting = new LinkedHashSet<>();
  private final Set<Pending> executing = new LinkedHashSet<>();
  // Dependant object to the number of its callbacks that have not yet run successfully
  private final Map<Object, Integer> outstanding = new IdentityHashMap<>();
  private final Set<Class<?>> failed = new LinkedHashSet<>();

  private long lastChange = System.currentTimeMillis();
  private boolean completePosted = false;
  private boolean incompletePosted = false;
  private volatile boolean satisfiedOnStartup = false;
  private volatile boolean closed = false;
  // Callbacks run on the event bus's pool threads, whose context class loader is the system one;
  // they get the loader of the code that built the manager (in a webapp, the webapp's), which the
  // class path scans of the callbacks read.
  private final ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

  public EventBusDependencyManager(EventBus eventBus) {
    this.eventBus = eventBus;
    this.timer = Executors.newSingleThreadScheduledExecutor(r -> {
      Thread t = new Thread(r, "dependency-manager-timer");
      t.setDaemon(true);
      return t;
    });
    timer.scheduleWithFixedDelay(this::checkResolution, QUIET_MS, QUIET_MS / 4, TimeUnit.MILLISECONDS);
  }

  @Subscribe
  public void onDependenciesFound(DependenciesFoundEvent event) {
    registerDependencies(event.getObject(), event.getCallbacks());
  }

  // Callbacks may take long or wait for one another, so they must not be serialized.
  @Subscribe
  @AllowConcurrentEvents
  public void onRun(RunCallback run) {
    Throwable error = null;
    Thread thread = Thread.currentThread();
    ClassLoader previous = thread.getContextClassLoader();
    thread.setContextClassLoader(contextClassLoader);
    try {
      log.debug("Running {}", run.pending.callback);
      run.pending.callback.dependenciesSatisfied(run.args);
    } catch (Throwable t) {
      error = t;
    } finally {
      thread.setContextClassLoader(previous);
    }
    finished(run.pending, error);
  }

  @Override
  public void registerDependencies(Object dependentObject, Collection<DependencyCallback> dependencies) {
    if (dependencies == null || dependencies.isEmpty()) {
      isReady(dependentObject);
      return;
    }
    synchronized (this) {
      if (closed) {
        return;
      }
      outstanding.put(dependentObject, dependencies.size());
      for (DependencyCallback callback : dependencies) {
        waiting.add(new Pending(dependentObject, callback));
      }
      changed();
    }
    dispatch();
  }

  @Override
  public void isReady(Object readyObject) {
    synchronized (this) {
      if (closed || readyObject == null) {
        return;
      }
      log.debug("{} is ready", readyObject.getClass().getName());
      Deque<Class<?>> types = new ArrayDeque<>();
      Set<Class<?>> seen = new HashSet<>();
      types.add(readyObject.getClass());
      while (!types.isEmpty()) {
        Class<?> type = types.pop();
        if (type == Object.class || !seen.add(type)) {
          continue;
        }
        ready.put(type, readyObject);
        if (type.getSuperclass() != null) {
          types.add(type.getSuperclass());
        }
        for (Class<?> iface : type.getInterfaces()) {
          types.add(iface);
        }
      }
    }
    dispatch();
  }

  @Override
  public synchronized Map<Class<?>, Collection<Class<?>>> getUnsatisfiedDependencyMap() {
    Map<Class<?>, Collection<Class<?>>> unsatisfied = new LinkedHashMap<>();
    for (Pending pending : waiting) {
      Collection<Class<?>> missing = unsatisfied.computeIfAbsent(pending.dependant.getClass(), k -> new LinkedHashSet<>());
      for (Class<?> dependency : pending.callback.getDependencies()) {
        if (!ready.containsKey(dependency)) {
          missing.add(dependency);
        }
      }
    }
    return unsatisfied;
  }

  @Override
  public synchronized boolean dependenciesSatisfied() {
    return waiting.isEmpty() && executing.isEmpty();
  }

  @Override
  public boolean dependenciesSatisfiedOnStartup() {
    return satisfiedOnStartup;
  }

  @Override
  public void close() {
    synchronized (this) {
      closed = true;
      waiting.clear();
      executing.clear();
      outstanding.clear();
      ready.clear();
    }
    timer.shutdownNow();
  }

  /**
   * Hands every waiting callback whose dependencies are all ready to the bus.
   */
  private void dispatch() {
    List<RunCallback> runs = new ArrayList<>();
    synchronized (this) {
      for (Iterator<Pending> it = waiting.iterator(); it.hasNext(); ) {
        Pending pending = it.next();
        List<Class<?>> dependencies = pending.callback.getDependencies();
        Object[] args = new Object[dependencies.size()];
        boolean satisfied = true;
        for (int i = 0; i < args.length && satisfied; i++) {
          args[i] = ready.get(dependencies.get(i));
          satisfied = args[i] != null;
        }
        if (satisfied) {
          it.remove();
          executing.add(pending);
          runs.add(new RunCallback(pending, args));
        }
      }
      if (!runs.isEmpty()) {
        changed();
      }
    }
    for (RunCallback run : runs) {
      eventBus.post(run);
    }
  }

  private void finished(Pending pending, Throwable error) {
    boolean nowReady = false;
    synchronized (this) {
      if (closed) {
        return;
      }
      executing.remove(pending);
      changed();
      if (error != null) {
        log.error("Initialization of " + pending.dependant.getClass().getName() + " failed in " + pending.callback, error);
        failed.add(pending.dependant.getClass());
        outstanding.remove(pending.dependant);
        // Its other callbacks can no longer make it ready
        waiting.removeIf(p -> p.dependant == pending.dependant);
      } else {
        Integer left = outstanding.get(pending.dependant);
        if (left != null) {
          if (left <= 1) {
            outstanding.remove(pending.dependant);
            nowReady = true;
          } else {
            outstanding.put(pending.dependant, left - 1);
          }
        }
      }
      satisfiedOnStartup |= waiting.isEmpty() && executing.isEmpty();
    }
    if (error != null) {
      eventBus.post(new InitializationFailedEvent(pending.dependant, error));
    } else if (nowReady) {
      isReady(pending.dependant);
    }
  }

  private void changed() {
    lastChange = System.currentTimeMillis();
    completePosted = false;
    incompletePosted = false;
  }

  private void checkResolution() {
    Object event = null;
    synchronized (this) {
      long quietFor = System.currentTimeMillis() - lastChange;
      if (closed) {
        return;
      }
      if (waiting.isEmpty()) {
        if (executing.isEmpty() && satisfiedOnStartup && !completePosted && quietFor >= QUIET_MS) {
          completePosted = true;
          // Counted by identity: client resource proxies are among the ready objects, and their
          // hashCode throws (an exception here would end this timer)
          Map<Object, Object> distinct = new IdentityHashMap<>();
          ready.values().forEach(o -> distinct.put(o, o));
          event = new DependencyResolutionCompleteEvent(distinct.size());
        }
      } else if (!incompletePosted && quietFor >= STUCK_MS) {
        incompletePosted = true;
        log.warn("Dependencies still unsatisfied: {}", getUnsatisfiedDependencyMap());
        SetMultimap<Class<?>, Class<?>> dependencyToDependant = HashMultimap.create();
        for (Pending pending : waiting) {
          for (Class<?> dependency : pending.callback.getDependencies()) {
            dependencyToDependant.put(dependency, pending.dependant.getClass());
          }
        }
        Set<Class<?>> executingTypes = new HashSet<>();
        executing.forEach(p -> executingTypes.add(p.dependant.getClass()));
        event = new DependencyResolutionIncompleteEvent(dependencyToDependant, executingTypes,
            new HashSet<>(failed), new HashSet<>(ready.keySet()));
      }
    }
    if (event != null) {
      log.info("Posting {}", event);
      eventBus.post(event);
    }
  }

  private static final class Pending {
    final Object dependant;
    final DependencyCallback callback;

    Pending(Object dependant, DependencyCallback callback) {
      this.dependant = dependant;
      this.callback = callback;
    }
  }

  /**
   * Event that runs one callback on the bus's executor.
   */
  public static final class RunCallback {
    private final Pending pending;
    private final Object[] args;

    private RunCallback(Pending pending, Object[] args) {
      this.pending = pending;
      this.args = args;
    }
  }
}
