/*
 * After a pipeline definition is updated, scans it with a schema-based link extractor and hands
 * every link found, keyed by the pipeline and its id, to the link manager, then passes the item on
 * unchanged.
 */
package com.ixsadex.apollo.pipeline.component;

import com.ixsadex.apollo.component.crud.UpdateFunction;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkExtractor;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.SchemaLinkExtractor;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.pipeline.PipelineDefinition;
import com.ixsadex.apollo.store.ItemReadStore;

import java.util.List;

public class LinkExtractingUpdateStrategy<T extends PipelineDefinition<T>> implements UpdateFunction.PostUpdate<T> {

  private final LinkManager linkManager;

  public LinkExtractingUpdateStrategy(LinkManager linkManager) {
    this.linkManager = linkManager;
  }

  @Override
  public ItemReadStore.ItemAndVersion<T> apply(ItemReadStore.ItemAndVersion<T> entityAndVersion) {
    return entityAndVersion.map((item, version) -> {
      T pipeline = item;

      FusionResource thisResource = FusionResource.of(pipeline, pipeline.getId());
      // A new extractor is built on each call, so no extractor state carries over between updates.
      LinkExtractor linkExtractor = new SchemaLinkExtractor();
      List<Link> foundLinks = linkExtractor.extract(pipeline, pipeline.getId());

      // The whole list found in this version goes to the manager together for this resource.
      linkManager.replaceLinks(thisResource, foundLinks);

      // The lambda returns the same item, so links are the only side effect.
      return pipeline;
    });
  }
}
