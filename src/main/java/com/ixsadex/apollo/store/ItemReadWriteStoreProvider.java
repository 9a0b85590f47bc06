/*
 * Builds an ItemStore for one item class at one store path, with a reader that decrypts and a
 * writer that encrypts that class's properties. The Curator component, metric registry, mapper,
 * decryptor and encryptor are field-injected, so get works only after injection has filled them.
 * The class and the path come from the constructor.
 */
package com.ixsadex.apollo.store;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CuratorComponent;
import com.ixsadex.apollo.security.crypto.StringDecryptor;
import com.ixsadex.apollo.security.crypto.StringEncryptor;

import javax.inject.Inject;
import javax.inject.Provider;

public class ItemReadWriteStoreProvider<T> implements Provider<ItemReadWriteStore<T>>  {

    @Inject
    private CuratorComponent curator;

    @Inject
    private MetricRegistry metricRegistry;

    @Inject
    private ObjectMapper mapper;

    @Inject
    private StringDecryptor decryptor;

    @Inject
    private StringEncryptor encryptor;

    private final Class<T> clazz;

    private final String storePath;

    public ItemReadWriteStoreProvider(Class<T> clazz, String storePath) {
        this.clazz = clazz;
        this.storePath = storePath;
    }

    /**
     * Each call builds a new store, reader and writer; nothing is cached between calls.
     */
    @Override
    public ItemReadWriteStore<T> get() {
        return new com.ixsadex.apollo.component.ItemStore<>(curator,
                               metricRegistry,
                               storePath,
                               DecryptingJacksonItemReader.newDecryptingJacksonReader(mapper, clazz, decryptor),
                               EncryptingJacksonItemWriter.newEncryptingJacksonWriter(mapper, clazz, encryptor));
    }
}
