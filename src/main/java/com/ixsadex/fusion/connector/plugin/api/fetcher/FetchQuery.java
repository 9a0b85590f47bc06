/*
 * Describes which stored states a fetch phase should select. newAndErrorQuery builds the
 * NEW-plus-ERROR selection, while SimpleQueryConditions holds the chosen states in a hash set, so
 * duplicates collapse and order is not kept. Its Builder gathers states by varargs or by set and
 * copies them into a new set when build() runs; if no states were given, build() returns
 * conditions with an empty set.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher;

import com.google.common.collect.Sets;

import java.util.Set;

interface FetchQuery {

  static FetchQuery newAndErrorQuery() {
    return new SimpleQueryConditions(SimpleQueryConditions.STATE.NEW, SimpleQueryConditions.STATE.ERROR);
  }

  class SimpleQueryConditions implements FetchQuery {
    private final Set<STATE> states;

    public SimpleQueryConditions(STATE... states) {
      // Guava's newHashSet copies the varargs into a new set, so a call with (NEW, NEW, ERROR)
      // stores two states.
      this.states = Sets.newHashSet(states);
    }

    /**
     * Returns the held set itself, not a copy.
     */
    public Set<STATE> getStates() {
      return states;
    }

    public static Builder builder() {
      return new Builder();
    }

    public enum STATE {
      EXIST,
      NEW,
      UPDATE,
      ERROR,
      SKIP
    }

    public static class Builder {
      private Set<STATE> states;

      public SimpleQueryConditions build() {
        // Covers both a builder never given states and a null set passed to withStates; either way
        // the result has an empty state set.
        if (states == null) {
          return new SimpleQueryConditions();
        }
        // Copying through an array means later changes to a set passed to withStates do not reach
        // the built conditions.
        return new SimpleQueryConditions(states.toArray(new STATE[0]));
      }

      public Builder withStates(STATE... states) {
        this.states = Sets.newHashSet(states);
        return this;
      }

      /**
       * Keeps the caller's set by reference until build() copies it; a later call to either
       * withStates replaces, rather than merges, earlier states.
       */
      public Builder withStates(Set<STATE> states) {
        this.states = states;
        return this;
      }
    }
  }
}
