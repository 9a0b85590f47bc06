/*
 * Carries a snapshot of a dependency resolution that did not finish: a multimap from each
 * dependency class to the classes that depend on it, plus the sets of classes executing, ready and
 * failed. The constructor keeps the given collections by reference and the getters return those
 * same references, so equality and hashing follow whatever the collections contain at the time of
 * the call.
 */
package com.ixsadex.apollo.startup.events;

import com.google.common.collect.SetMultimap;

import java.util.Set;

public class DependencyResolutionIncompleteEvent {
    private final SetMultimap<Class<?>, Class<?>> dependencyToDependantMap;
    private final Set<Class<?>> executing;
    private final Set<Class<?>> ready;
    private final Set<Class<?>> failed;

    /**
     * Parameters come in the order executing, failed, ready, which differs from the field and
     * getter order, so callers must pass the failed set third.
     */
    public DependencyResolutionIncompleteEvent(
            SetMultimap<Class<?>, Class<?>> dependencyToDependantMap,
            Set<Class<?>> executing,
            Set<Class<?>> failed,
            Set<Class<?>> ready) {
        this.dependencyToDependantMap = dependencyToDependantMap;
        this.executing = executing;
        this.failed = failed;
        this.ready = ready;
    }

    public SetMultimap<Class<?>, Class<?>> getDependencyToDependantMap() {
        return dependencyToDependantMap;
    }

    public Set<Class<?>> getExecuting() {
        return executing;
    }

    public Set<Class<?>> getReady() {
        return ready;
    }

    public Set<Class<?>> getFailed() {
        return failed;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DependencyResolutionIncompleteEvent)) return false;

        DependencyResolutionIncompleteEvent that = (DependencyResolutionIncompleteEvent) o;

        // Each field is compared through its collection's own equals, so two events built from
        // different collection instances with equal contents are equal.
        if (!dependencyToDependantMap.equals(that.dependencyToDependantMap)) return false;
        if (!executing.equals(that.executing)) return false;
        if (!ready.equals(that.ready)) return false;
        return failed.equals(that.failed);
    }

    @Override
    public int hashCode() {
        // Combines the four hashes in the order map, executing, ready, failed, as ((map·31 +
        // executing)·31 + ready)·31 + failed, with int overflow wrapping; it uses the same fields
        // as equals.
        int result = dependencyToDependantMap.hashCode();
        result = 31 * result + executing.hashCode();
        result = 31 * result + ready.hashCode();
        result = 31 * result + failed.hashCode();
        return result;
    }
}
