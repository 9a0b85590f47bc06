package com.ixsadex.apollo.common;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResourceEntitySubType;

import java.util.Optional;

/**
 * Gives the typed view of an entity that autocomplete documents are generated from; empty when
 * the entity has no such view.
 */
public interface AutocompleteEntityViewer {
  Optional<FusionResourceEntitySubType> createView(Entity entity);
}
