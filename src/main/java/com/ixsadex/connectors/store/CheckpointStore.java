/*
 * Stores Checkpoint items through the inherited ItemStore under the "/connectors/checkpoints"
 * path, reading and writing each item as JSON through Jackson readers and writers built from the
 * injected ObjectMapper.
 */
package com.ixsadex.connectors.store;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.component.ItemStore;
import com.ixsadex.apollo.store.ItemReaders;
import com.ixsadex.apollo.store.ItemWriters;
import com.ixsadex.connectors.common.models.Checkpoint;

import javax.inject.Inject;

public class CheckpointStore extends ItemStore<Checkpoint> {

    @Inject
    public CheckpointStore(CuratorComponent curator, MetricRegistry metricRegistry, ObjectMapper mapper) {
        super(curator, metricRegistry, "/connectors/checkpoints",
            ItemReaders.newJacksonReader(mapper, Checkpoint.class),
            ItemWriters.newJacksonWriter(mapper, Checkpoint.class));
    }
}
