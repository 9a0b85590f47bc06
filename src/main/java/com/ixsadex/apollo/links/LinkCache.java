/*
 * Keeps a cache of the items under "/links" through the shared ItemCache base, reading each one as
 * JSON into a Link. It forwards each add, update and removal event to the registered listeners, in
 * the order they were registered.
 */
package com.ixsadex.apollo.links;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemCache;
import com.ixsadex.apollo.store.ItemReadStore;
import com.ixsadex.apollo.store.ItemReaders;

import java.util.LinkedList;

import javax.inject.Inject;

public class LinkCache extends ItemCache<Link> {

  /**
   * A listener only receives events that arrive after it is added; earlier links are not replayed.
   */
  protected LinkedList<LinkChangeAware> linkChangeListeners = new LinkedList<>();

  @Inject
  public LinkCache(CuratorComponent curator,
                   MetricRegistry metricRegistry,
                   ObjectMapper mapper) {

    // Items are read from the "/links" path with a Jackson reader for Link, using the given
    // ObjectMapper.
    super(curator, metricRegistry, "/links", ItemReaders.newJacksonReader(mapper, Link.class));
  }

  @Override
  protected void onItemRemoved(String itemPath, ItemReadStore.ItemAndVersion<Link> item) {
    // A removal event passes each listener the Link value carried in the removed item's record.
    for (LinkChangeAware listener : linkChangeListeners) {
      listener.onLinkRemoved(item.get());
    }
  }

  @Override
  protected void onItemAdded(String itemPath, ItemReadStore.ItemAndVersion<Link> item) {
    for (LinkChangeAware listener : linkChangeListeners) {
      listener.onLinkAdded(item.get());
    }
  }

  @Override
  protected void onItemUpdated(String itemPath, ItemReadStore.ItemAndVersion<Link> item) {
    for (LinkChangeAware listener : linkChangeListeners) {
      listener.onLinkUpdated(item.get());
    }
  }

  public void addLinkChangeListener(LinkChangeAware listener) {
    linkChangeListeners.add(listener);
  }

  /**
   * Callbacks for link changes, one for each kind of cache event.
   */
  public interface LinkChangeAware {
    void onLinkRemoved(Link removed);

    void onLinkAdded(Link added);

    void onLinkUpdated(Link updated);
  }
}
