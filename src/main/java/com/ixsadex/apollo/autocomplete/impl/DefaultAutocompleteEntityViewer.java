package com.ixsadex.apollo.autocomplete.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.AutocompleteEntityViewer;
import com.ixsadex.apollo.common.jackson.ObjectMapperFactory;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceEntitySubType;

import java.util.Map;
import java.util.Optional;

/**
 * The view of an object is its kind within its type (a datasource's "type", a stage's "type") and
 * its readable name ("name", "label" or "title"); objects with neither have no view.
 */
public class DefaultAutocompleteEntityViewer implements AutocompleteEntityViewer {

  private static final ObjectMapper MAPPER = ObjectMapperFactory.create();

  @Override
  public Optional<FusionResourceEntitySubType> createView(Entity entity) {
    Map<?, ?> properties;
    try {
      properties = MAPPER.convertValue(entity, Map.class);
    } catch (IllegalArgumentException e) {
      return Optional.empty();
    }
    String subType = firstString(properties, "type");
    String label = firstString(properties, "name", "label", "title");
    if (subType == null && label == null) {
      return Optional.empty();
    }
    return Optional.of(new FusionResourceEntitySubType(FusionResource.of(entity), subType, label));
  }

  private static String firstString(Map<?, ?> properties, String... keys) {
    for (String key : keys) {
      Object value = properties.get(key);
      if (value instanceof String && !((String) value).isEmpty()) {
        return (String) value;
      }
    }
    return null;
  }
}
