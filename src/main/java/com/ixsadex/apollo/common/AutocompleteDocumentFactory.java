package com.ixsadex.apollo.common;

import com.ixsadex.apollo.common.models.AutocompleteDocument;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceEntitySubType;

import java.util.List;
import java.util.Optional;

/**
 * Generates the autocomplete documents (the names users may type) for a Fusion object.
 */
public interface AutocompleteDocumentFactory {
  List<AutocompleteDocument> generate(FusionResource resource, Optional<FusionResourceEntitySubType> view);
}
