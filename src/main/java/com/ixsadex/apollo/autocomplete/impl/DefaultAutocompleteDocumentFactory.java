package com.ixsadex.apollo.autocomplete.impl;

import com.ixsadex.apollo.common.AutocompleteDocumentFactory;
import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceEntitySubType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * One document per name an object may be typed by: its id and, when its view has another, its
 * label. Each carries the object's canonical name as canonical form, so that all of an object's
 * documents are replaced or deleted together.
 */
public class DefaultAutocompleteDocumentFactory implements AutocompleteDocumentFactory {

  public static final String CANONICAL_TYPE = "fusion-object";

  @Override
  public List<AutocompleteDocument> generate(FusionResource resource, Optional<FusionResourceEntitySubType> view) {
    String type = resource.getType().getName();
    String label = view.map(FusionResourceEntitySubType::getLabel).orElse(resource.getId());
    Map<String, String> userFields = new LinkedHashMap<>();
    userFields.put("type", type);
    view.map(FusionResourceEntitySubType::getSubType).ifPresent(subType -> userFields.put("subType", subType));

    List<AutocompleteDocument> docs = new ArrayList<>();
    String title = type + ": " + label;
    docs.add(new AutocompleteDocument(resource.getCanonicalName(), CANONICAL_TYPE, label, resource.getId(), 0L, title, userFields));
    if (!label.equals(resource.getId())) {
      docs.add(new AutocompleteDocument(resource.getCanonicalName(), CANONICAL_TYPE, label, label, 0L, title, userFields));
    }
    return docs;
  }
}
