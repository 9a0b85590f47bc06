/*
 * Declares the operations of an autocomplete store: adding documents, deleting them by canonical
 * form or by canonical type, listing documents, looking up grouped suggestions for a query, and
 * summing surface form sizes for one canonical type. Each method signals failure by throwing
 * ComponentError.
 */
package com.ixsadex.apollo.autocomplete;

import com.ixsadex.apollo.common.autocomplete.AutocompleteQuery;
import com.ixsadex.apollo.common.autocomplete.AutocompleteResult;
import com.ixsadex.apollo.common.error.ComponentError;
import com.ixsadex.apollo.common.models.AutocompleteDocument;

import java.util.List;
import java.util.Map;

public interface AutocompleteComponent {

  void add(List<AutocompleteDocument> autocompleteResources, boolean send) throws ComponentError;
  void deleteByCanonicalForm(String canonicalForm, boolean send) throws ComponentError;
  void deleteByCanonicalType(String type, boolean send) throws ComponentError;

  List<AutocompleteDocument> listByCanonicalForm(String sampleCollection) throws ComponentError;
  Map<String, List<AutocompleteResult>> getSuggestions(AutocompleteQuery autocompleteQuery) throws ComponentError;

  Integer sumSurfaceFormSizeByCanonicalType(String canonicalType) throws ComponentError;
}
