/*
 * Persists Link items under the "/links" path through the ItemStore base, reading and writing them
 * with Jackson readers and writers built from the injected ObjectMapper.
 */
package com.ixsadex.apollo.links;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;

import javax.inject.Inject;

/**
 * Store class for all Links.
 */
public class LinkStore extends ItemStore<Link> implements ItemReadWriteStore<Link> {
    @Inject
    LinkStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        // The curator and metric registry go unchanged to the base class.
        super(curator, metricRegistry, "/links", ItemReaders.newJacksonReader(mapper, Link.class), ItemWriters.newJacksonWriter(mapper, Link.class));
    }
}
