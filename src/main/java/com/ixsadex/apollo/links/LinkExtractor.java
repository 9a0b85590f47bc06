package com.ixsadex.apollo.links;

import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;

import java.util.List;

/**
 * Finds the links that an object implies to other resources.
 */
public interface LinkExtractor {

  /** Links from an entity, which is its own source resource. */
  List<Link> extract(Entity source);

  /** Links from an object whose resource id is given. */
  List<Link> extract(Object source, String sourceId);

  /** Links from an object to be recorded with the given source resource as subject. */
  List<Link> extract(FusionResource sourceResource, Object source);
}
