package com.ixsadex.apollo.orchestrator.constraints;

import com.ixsadex.apollo.names.FusionResource;

/**
 * Builds stable constraint ids, so that the constraints registered for a resource can be found
 * (and unregistered) again: "&lt;owner class&gt;:&lt;prefix&gt;:&lt;name&gt;:&lt;resource&gt;".
 */
public class ConstraintNamer {
  private final String prefix;

  private ConstraintNamer(String prefix) {
    this.prefix = prefix;
  }

  public static ConstraintNamer newNamer(Class<?> owner, String prefix) {
    return new ConstraintNamer(owner.getSimpleName() + ":" + prefix);
  }

  public ConstraintName get(String name) {
    return new ConstraintName(prefix + ":" + name);
  }

  /**
   * A constraint name, made into an id for a given resource.
   */
  public static class ConstraintName {
    private final String name;

    ConstraintName(String name) {
      this.name = name;
    }

    public String of(FusionResource resource) {
      return name + ":" + resource.getCanonicalName();
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
