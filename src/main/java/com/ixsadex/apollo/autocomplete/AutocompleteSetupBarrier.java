/*
 * Exposes a flag that callers test with isSet and reset with clear.
 */
package com.ixsadex.apollo.autocomplete;

public interface AutocompleteSetupBarrier {


  boolean isSet();
  void clear();
}
