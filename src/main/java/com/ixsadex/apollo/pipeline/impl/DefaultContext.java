/*
 * Holds key/value state for pipeline stages. Each context carries a stage callback that child
 * contexts inherit unless they are given their own. Reads such as size, containsKey, keySet,
 * values and entrySet combine the local map with the parent's, while put, remove and clear touch
 * only the local map. A signal is stored as two entries: "signal" names a key, and the signal
 * value lives under that key. The synchronized signal methods keep that pair in step. Typed
 * getters check the stored class and never convert.
 */
package com.ixsadex.apollo.pipeline.impl;

import com.google.common.base.Optional;
import com.google.inject.TypeLiteral;
import com.ixsadex.apollo.pipeline.Context;
import com.ixsadex.apollo.pipeline.ContextFactory;
import com.ixsadex.apollo.pipeline.StageCallback;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

/**
 * Map-backed context with an optional parent context.
 *
 * Writes go to this context's own map, except {@link #setShared(String, Object)}, which writes to the root context.
 * Lookups check the local map first and fall back to the parent chain, so a child value shadows the parent's value
 * without changing what sibling contexts see.
 */
public class DefaultContext implements Context {
  /**
   * Factory for root contexts; the no-argument form gives each new context a
   * DelegatingStageCallback.
   */
  public static final ContextFactory DEFAULT_CONTEXT_FACTORY = new ContextFactory() {
    public Context newContext() {
      return DefaultContext.newContext();
    }

    public Context newContext(StageCallback<?> callback) {
      return DefaultContext.newContext(callback);
    }
  };

  private final Optional<Context> parent;
  private final StageCallback<?> callback;
  /**
   * ConcurrentHashMap rejects null keys and values, so put or set with a null value throws
   * NullPointerException, and a null from map.get means the key is not held locally.
   */
  private final ConcurrentMap<String, Object> map = new ConcurrentHashMap<>();

  private DefaultContext(Context parent, StageCallback callback) {
    this.parent = Optional.fromNullable(parent);
    this.callback = callback;
  }

  @Override
  public Context copyOf() {
    // putAll iterates this context's entrySet, which includes parent entries that are not
    // shadowed. The copy therefore holds those entries in its own map while still pointing at the
    // same parent, and later changes to those keys in the parent are hidden in the copy.
    DefaultContext newContext = new DefaultContext(parent.orNull(), callback);
    newContext.putAll(this);
    return newContext;
  }

  public static DefaultContext newContext() {
    return new DefaultContext(null, new DelegatingStageCallback());
  }

  public static DefaultContext newContext(StageCallback callback) {
    return new DefaultContext(null, callback);
  }

  public DefaultContext newChildContext() {
    // The child shares this context's callback and reads through to it, but its own writes never
    // reach this context.
    return new DefaultContext(this, callback);
  }

  public DefaultContext newChildContext(StageCallback callback) {
    return new DefaultContext(this, callback);
  }

  public Optional<Context> getParentContext() {
    return parent;
  }

  /**
   * Both lookups inside getSignal walk the parent chain, so a signal set on an ancestor is matched
   * here too.
   */
  public boolean isSignal(String signal) {
    Optional<Signal> signalOptional = getSignal();
    if (signalOptional.isPresent()) {
      return signalOptional.get().getSignal().equals(signal);
    }
    return false;
  }

  @Override
  public boolean isSignal() {
    return containsKey("signal");
  }

  public synchronized Optional<Signal> getSignal() {
    // The "signal" entry and the entry holding its value can come from different levels of the
    // chain, since each goes through get.
    if (isSignal()) {
      String signalKey = getString("signal");
      if (signalKey == null) {
        throw new IllegalStateException("If the 'signal' key is set, a key of its value must also exist");
      }
      String signalValue = getString(signalKey);
      if (signalValue == null) {
        throw new IllegalStateException("The signal key's value must be set");
      }
      return Optional.of(new Signal(signalKey, signalValue));
    }
    return Optional.absent();
  }

  public synchronized void setSignal(String signal, String value) {
    // We need to replace any existing signal.
    Object previous = put("signal", signal);
    // The old "signal" entry names the key holding the old value, so removing that key drops the
    // stale value. This only touches the local map, so a signal held by a parent keeps resolving
    // until this one shadows it.
    if (previous != null) {
      remove(previous);
    }
    // We act like a map, so we store the value under the signal key, i.e. the RHS of the 'signal=foo' key-value pair,
    // and then we use the signal= as a meta-data descriptor, i.e. the LHS of the pair, so we know how to get the signal back.
    set(signal, value);
  }

   public synchronized void clearSignal() {
    // Removal is local, so after clearSignal a signal set on a parent is still reported by
    // isSignal and getSignal.
    String signal = (String) remove("signal");
    if (signal != null) {
      remove(signal);
    }
  }

  public Integer getInt(String key) {
    // Typed getters do no conversion. A missing key gives null, and a Long stored under the key
    // makes getInt throw ClassCastException.
    return getProperty(key, Integer.class);
  }

  public Integer getInt(String key, int def) {
    // The default is used only when the key is missing along the whole chain; a present value of
    // the wrong type still throws.
    return getProperty(key, def, Integer.class);
  }

  public Long getLong(String key) {
    return getProperty(key, Long.class);
  }

  public Long getLong(String key, long def) {
    return getProperty(key, def, Long.class);
  }

  public Double getDouble(String key) {
    return getProperty(key, Double.class);
  }

  public Double getDouble(String key, double def) {
    return getProperty(key, def, Double.class);
  }

  public Boolean getBoolean(String key) {
    return getProperty(key, Boolean.class);
  }

  @Override
  public Boolean getBoolean(String key, boolean def) {
    return getProperty(key, def, Boolean.class);
  }

  public String getString(String key) {
    return getProperty(key, String.class);
  }

  public String getString(String key, String def) {
    return getProperty(key, def, String.class);
  }

  @Override
  public Context set(String key, Object value) {
    put(key, value);
    return this;
  }

  @Override
  public Context setShared(String key, Object value) {
    // If there is a parent, delegate to it so the value ends up in the
    // root context. This should only be used when a shared
    // context is required.
    if (parent.isPresent()) {
      // Recurses parent by parent until the root, which stores the value locally. If this or an
      // intermediate context already holds the key, its value still shadows the shared one on
      // reads from here.
      parent.get().setShared(key, value);
    } else {
      put(key, value);
    }

    return this;
  }


  @Override
  public int size() {
    if (parent.isPresent()) {
      return map.size() + parent.get().size();
    } else {
      return map.size();
    }
  }

  @Override
  public boolean isEmpty() {
    if (parent.isPresent()) {
      return map.isEmpty() && parent.get().isEmpty();
    } else {
      return map.isEmpty();
    }
  }

  @Override
  public boolean containsKey(Object key) {
    if (parent.isPresent()) {
      return map.containsKey(key) || parent.get().containsKey(key);
    } else {
      return map.containsKey(key);
    }
  }

  @Override
  public boolean containsValue(Object value) {
    if (parent.isPresent()) {
      return map.containsValue(value) || parent.get().containsValue(value);
    } else {
      return map.containsValue(value);
    }
  }

  @Override
  public Object get(Object key) {
    // Since the map holds no nulls, a null here means the key is absent locally, so the lookup
    // moves on to the parent.
    Object value = map.get(key);
    if (value == null && parent.isPresent()) {
      return parent.get().get(key);
    } else {
      return value;
    }
  }

  @Override
  public Object put(String key, Object value) {
    // Returns only the previous local value. A value inherited from the parent is not reported as
    // replaced, and it stays in the parent.
    return map.put(key, value);
  }

  @Override
  public void putAll(Map<? extends String, ?> m) {
    map.putAll(m);
  }

  @Override
  public Object remove(Object key) {
    // TODO: Does this work properly if the key is null, as per the spec?
    return map.remove(key);
  }

  @Override
  public void clear() {
    map.clear();
  }

  @Override
  public Set<String> keySet() {
    // Builds a new HashSet, so changes to the returned set touch neither this map nor the
    // parent's.
    Set<String> keys = new HashSet<>(map.keySet());
    if (parent.isPresent()) {
      keys.addAll(parent.get().keySet());
    }
    return keys;
  }

  @Override
  public Collection<Object> values() {
    // Local keys shadow parent keys, so a parent value is added only when the child has no entry
    // under that key. For example, child {a=1} over parent {a=2, b=3} yields 1 and 3.
    Set<String> childKeys = map.keySet();

    Collection<Object> values = new ArrayList<>(map.values());
    if (parent.isPresent()) {
      for (Entry<String, Object> entry : parent.get().entrySet()) {
        if (!childKeys.contains(entry.getKey())) {
          values.add(entry.getValue());
        }
      }
    }
    return values;
  }

  @Override
  public Set<Entry<String, Object>> entrySet() {
    Set<String> childKeys = map.keySet();

    // Parent entries are added from the parent's own entrySet, so they already have shadowing
    // applied at every level above.
    Set<Entry<String, Object>> entries = new HashSet<>(map.entrySet());
    if (parent.isPresent()) {
      for (Entry<String, Object> entry : parent.get().entrySet()) {
        if (!childKeys.contains(entry.getKey())) {
          entries.add(entry);
        }
      }
    }
    return entries;
  }

  @Override
  public Map<String, Object> flatten() {
    // Copies the shadow-aware entrySet into a plain HashMap, so each key maps to what get would
    // return. size() only sets the initial capacity.
    Map<String, Object> newMap = new HashMap<>(size());
    for (Entry<String, Object> entry : entrySet()) {
      newMap.put(entry.getKey(), entry.getValue());
    }
    return newMap;
  }

  @Override
  public Map<String, Object> getProperties() {
    // Returns a fresh snapshot each call, so writes to the result do not reach the context.
    return flatten();
  }

  public Object removeProperty(String key) {
    // TODO: Does this work properly if the key is null, as per the spec?
    return remove(key);
  }

  @SuppressWarnings("unchecked")
  public <T> T removeProperty(String key, T def) {
    // Removes only from the local map. A key held by a parent returns def here and is still
    // readable through get.
    Object value = remove(key);
    if (value == null) {
      return def;
    } else {
      return (T) value;
    }
  }

  public boolean hasProperty(String key) {
    return containsKey(key);
  }

  @Override
  public Object getProperty(String name) {
    return get(name);
  }

  @SuppressWarnings("unchecked")
  public <T> T getProperty(String name, T def) {
    // The cast is unchecked, so a wrong type surfaces only where the caller uses the result.
    Object value = get(name);
    if (value == null) {
      return def;
    } else {
      return (T) value;
    }
  }

  public <T> T getProperty(String name, Class<T> clazz) {
    return castFromClass(get(name), clazz);
  }

  public <T> T getProperty(String name, TypeLiteral<T> type) {
    return castFromTypeLiteral(get(name), type);
  }

  public <T> T getProperty(String name, T def, Class<T> clazz) {
    Object value = get(name);
    if (value == null) {
      return def;
    }
    return castFromClass(value, clazz);
  }

  public <T> T getProperty(String name, T def, TypeLiteral<T> type) {
    Object value = get(name);
    if (value == null) {
      return def;
    }
    return castFromTypeLiteral(value, type);
  }

  @Override
  public void setProperty(String key, Object value) {
    put(key, value);
  }

  public void setProperties(Map<String, Object> props) {
    putAll(props);
  }

  @Override
  public StageCallback<?> getStageCallback() {
    return callback;
  }

  @Override
  public String toString() {
    return flatten().toString();
  }

  protected <T> T castFromTypeLiteral(@Nullable Object value, TypeLiteral<T> type) {
    if (value == null) {
      return null;
    }
    Class<T> clazz;
    Type realType = type.getType();
    // For a parameterized type such as List<String>, only the raw List class is checked, so
    // element types are not verified.
    if (realType instanceof ParameterizedType) {
      //noinspection unchecked
      clazz = (Class<T>)((ParameterizedType)realType).getRawType();
    } else {
      //noinspection unchecked
      clazz = (Class<T>)type.getType();
    }
    return castFromClass(value, clazz);
  }

  protected <T> T castFromClass(@Nullable Object value, Class<T> clazz) {
    if (value == null) {
      return null;
    }
    // isInstance accepts subclasses but does not widen boxed types. For example, Integer 5
    // requested as Number passes, while the same value requested as Long throws.
    if (clazz.isInstance(value)) {
      return clazz.cast(value);
    }
    throw new ClassCastException("Cannot cast value " + value + " of type " + value.getClass()
        + " to target class " + clazz);
  }
}
