/*
 * Manages links by writing them to a backing item store. Reads come from either the store or a
 * cache, and listener registration goes to the cache. Each write goes through a link's id.
 * Self-referencing links are refused on write and filtered out on read.
 */
package com.ixsadex.apollo.links;

import com.google.inject.Singleton;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.startup.WhenReady;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.stream.Stream;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class DefaultLinkManager implements LinkManager {

  private static final Logger LOG = LoggerFactory.getLogger(DefaultLinkManager.class);

  private final ItemReadWriteStore<Link> store;
  private final LinkCache cache;

  @Inject
  DefaultLinkManager(ItemReadWriteStore<Link> store, LinkCache cache) {
    this.store = store;
    this.cache = cache;
  }

  @WhenReady
  public void init(CuratorComponent curatorComponent) {
    // intentionally empty
  }

  @Override
  public Stream<Link> getLinks(boolean bypassCache) {
    Stream<Link> result;
    if (bypassCache) {
      result = store.getItems().stream();
    } else {
      result = cache.getItems().stream();
    }
    // Links whose subject equals their object are removed from both the store and cache views.
    return result.filter(link -> !link.getSubject().equals(link.getObject()));
  }

  @Override
  public void addLink(Link link) {
    // Refused links are only logged, not thrown, so callers see no failure.
    if (link.getSubject().equals(link.getObject()) || LinkType.Self == link.getLinkType()) {
      LOG.warn("Link not allowed and not created: " + link);
    } else {
      store.putItem(link.getId(), link);
    }
  }

  @Override
  public boolean hasLink(Link link) {
    // Existence is checked against the store by id, not against the cache.
    return store.hasItem(link.getId());
  }

  @Override
  public boolean addLinkIfNotExists(Link link) {
    // Returns true whenever addLink was reached, including when addLink refused the link as
    // self-referencing.
    if (hasLink(link)) {
      return false;
    } else {
      addLink(link);
      return true;
    }
  }

  @Override
  public boolean deleteLink(Link linkToDelete) {
    // The boolean is whatever the store reports for deleting that id.
    return store.deleteItem(linkToDelete.getId());
  }

  @Override
  public void addLinkChangeListener(LinkCache.LinkChangeAware listener) {
    // Listeners are driven by cache change events, not by the writes made in this class.
    cache.addLinkChangeListener(listener);
  }
}
